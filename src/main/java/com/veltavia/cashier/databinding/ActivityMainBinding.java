/*
 * Inflates the main screen layout and keeps typed references to seventeen child views: order and
 * notification lists, counters, clock and header labels. Both inflate overloads lead to bind. bind
 * resolves each id in a fixed order and throws on the first view it cannot find, so a half-built
 * binding never escapes. The instance is immutable after construction, and it stays valid only as
 * long as the view tree it was bound to.
 */
package com.veltavia.cashier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot; it is the inflated layout's top view, which bind casts to LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * Every public view field is final and non-null once construction succeeds, so callers can use
     * it without checks.
     */
    public final TextView category;
    public final TextView clearNotifs;
    public final TextView clockDate;
    public final TextView clockTime;
    public final TextView connDot;
    public final TextView notifEmpty;
    /**
     * notifList, pendingList and preparingList are RecyclerViews; the rest are TextViews.
     */
    public final RecyclerView notifList;
    public final TextView pendingCount;
    public final RecyclerView pendingList;
    public final TextView placeName;
    public final TextView preparingCount;
    public final RecyclerView preparingList;
    public final TextView signOut;
    public final TextView todayCount;
    public final TextView todayRevenue;
    public final TextView userName;
    public final TextView viewAll;

    /**
     * Takes the root plus seventeen views, most of them TextViews. The call in bind must pass them
     * in exactly this order, because swapping two TextView arguments would still compile but bind
     * the wrong widgets.
     */
    private ActivityMainBinding(
        LinearLayout root,
        TextView category,
        TextView clearNotifs,
        TextView clockDate,
        TextView clockTime,
        TextView connDot,
        TextView notifEmpty,
        RecyclerView notifList,
        TextView pendingCount,
        RecyclerView pendingList,
        TextView placeName,
        TextView preparingCount,
        RecyclerView preparingList,
        TextView signOut,
        TextView todayCount,
        TextView todayRevenue,
        TextView userName,
        TextView viewAll
    ) {
        // Each assignment only stores the reference; no view is changed or configured here.
        this.rootView = root;
        this.category = category;
        this.clearNotifs = clearNotifs;
        this.clockDate = clockDate;
        this.clockTime = clockTime;
        this.connDot = connDot;
        this.notifEmpty = notifEmpty;
        this.notifList = notifList;
        this.pendingCount = pendingCount;
        this.pendingList = pendingList;
        this.placeName = placeName;
        this.preparingCount = preparingCount;
        this.preparingList = preparingList;
        this.signOut = signOut;
        this.todayCount = todayCount;
        this.todayRevenue = todayRevenue;
        this.userName = userName;
        this.viewAll = viewAll;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * Passes a null parent and false, so the root is neither attached nor given parent-derived
     * layout parameters.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false even when attachToParent is true, then attaches below,
        // so the parent is always used for layout parameters. A true flag with a null parent fails
        // at parent.addView.
        View root = inflater.inflate(com.veltavia.cashier.R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks each of the seventeen ids in the same order as the fields. The first one missing
     * throws NullPointerException naming that id, and later ids are not checked.
     */
    public static ActivityMainBinding bind(View root) {
        int id;

        id = com.veltavia.cashier.R.id.category;
        TextView category = ViewBindings.findChildViewById(root, id);
        if (category == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.clearNotifs;
        TextView clearNotifs = ViewBindings.findChildViewById(root, id);
        if (clearNotifs == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.clockDate;
        TextView clockDate = ViewBindings.findChildViewById(root, id);
        if (clockDate == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.clockTime;
        TextView clockTime = ViewBindings.findChildViewById(root, id);
        if (clockTime == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.connDot;
        TextView connDot = ViewBindings.findChildViewById(root, id);
        if (connDot == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.notifEmpty;
        TextView notifEmpty = ViewBindings.findChildViewById(root, id);
        if (notifEmpty == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.notifList;
        // The lookup infers its return type from the variable, so a view with this id that is not
        // a RecyclerView fails with ClassCastException instead of the null check.
        RecyclerView notifList = ViewBindings.findChildViewById(root, id);
        if (notifList == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.pendingCount;
        TextView pendingCount = ViewBindings.findChildViewById(root, id);
        if (pendingCount == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.pendingList;
        RecyclerView pendingList = ViewBindings.findChildViewById(root, id);
        if (pendingList == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.placeName;
        TextView placeName = ViewBindings.findChildViewById(root, id);
        if (placeName == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.preparingCount;
        TextView preparingCount = ViewBindings.findChildViewById(root, id);
        if (preparingCount == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.preparingList;
        RecyclerView preparingList = ViewBindings.findChildViewById(root, id);
        if (preparingList == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.signOut;
        TextView signOut = ViewBindings.findChildViewById(root, id);
        if (signOut == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.todayCount;
        TextView todayCount = ViewBindings.findChildViewById(root, id);
        if (todayCount == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.todayRevenue;
        TextView todayRevenue = ViewBindings.findChildViewById(root, id);
        if (todayRevenue == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.userName;
        TextView userName = ViewBindings.findChildViewById(root, id);
        if (userName == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.viewAll;
        TextView viewAll = ViewBindings.findChildViewById(root, id);
        // Last check; reaching the line below means all seventeen views were found.
        if (viewAll == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast requires the layout's root to be a LinearLayout, otherwise ClassCastException
        // is thrown after all lookups have succeeded.
        return new ActivityMainBinding(
            (LinearLayout) root,
            category,
            clearNotifs,
            clockDate,
            clockTime,
            connDot,
            notifEmpty,
            notifList,
            pendingCount,
            pendingList,
            placeName,
            preparingCount,
            preparingList,
            signOut,
            todayCount,
            todayRevenue,
            userName,
            viewAll
        );
    }
}
