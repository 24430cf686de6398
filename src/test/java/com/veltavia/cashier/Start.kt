package com.veltavia.cashier

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric is the app's host here. Not a test (surefire's default pattern skips it):
 * mvn -B test -Dtest=Start -Dphone=01000000001 -Dpassword=cashier123
 * It starts the stand-in server, signs in on the launcher's screens, runs the services the app
 * starts and saves the screen as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land-mdpi")
class Start {
    @Test
    fun run() {
        Stage.freshHub()   // starts the stand-in and points Endpoints at it
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen = launch(launcher)
        // Signed out, the launcher hands over to the sign-in screen.
        app.startedActivity()?.let { screen = launch(it) }
        if (screen.findViewById<View>(R.id.submit) != null) {
            screen.findViewById<EditText>(R.id.phone).setText(System.getProperty("phone", ""))
            screen.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
            screen.findViewById<Button>(R.id.submit).performClick()
            val error = screen.findViewById<TextView>(R.id.error)
            Stage.waitFor("sign-in") { screen.isFinishing || error.text.isNotEmpty() }
            if (!screen.isFinishing) println("sign-in refused: ${error.text}")
            app.startedActivity()?.let { screen = launch(it) }
        }
        // Robolectric only records started services; creating them is the host's part.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        // Let the first poll, the realtime connection and the clock reach the screen.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        val root = screen.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${out.absolutePath}")
    }

    private fun android.app.Application.startedActivity() = shadowOf(this).nextStartedActivity

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        // Like Android, a screen that finishes in onCreate goes no further.
        if (!c.get().isFinishing) c.start().postCreate(null).resume().visible()
        return c.get()
    }
}
