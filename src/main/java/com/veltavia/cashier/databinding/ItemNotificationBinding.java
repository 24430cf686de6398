/*
 * Inflates and binds one notification row and keeps typed references to its four child views under
 * a LinearLayout root. inflate leads to bind, which looks up each id in turn and throws on the
 * first one missing. Only then does it build the holder, whose fields never change afterwards.
 */
package com.veltavia.cashier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltavia.cashier.R;

/**
 * Public final fields let a list adapter set message and timer text directly on each row.
 */
public final class ItemNotificationBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView done;
    public final TextView message;
    /**
     * Typed as a plain View, so any widget with this id passes the lookup.
     */
    public final View stripe;
    public final TextView timer;

    private ItemNotificationBinding(LinearLayout root, TextView done, TextView message, View stripe, TextView timer) {
        this.rootView = root;
        this.done = done;
        this.message = message;
        this.stripe = stripe;
        this.timer = timer;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ItemNotificationBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemNotificationBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.item_notification, parent, false);
        // The parent passed to the inflater only gives layout parameters; attaching happens here,
        // and only when attach is true.
        if (attach) parent.addView(root);
        return bind(root);
    }

    public static ItemNotificationBinding bind(View root) {
        int id;
        id = R.id.done;
        TextView done = ViewBindings.findChildViewById(root, id);
        // The first missing id aborts binding with its resource name; message, stripe and timer
        // are not checked after a missing done.
        if (done == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.message;
        TextView message = ViewBindings.findChildViewById(root, id);
        if (message == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.stripe;
        View stripe = ViewBindings.findChildViewById(root, id);
        if (stripe == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.timer;
        TextView timer = ViewBindings.findChildViewById(root, id);
        if (timer == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // Casts the root to LinearLayout, which throws if the row layout has a different root
        // type.
        return new ItemNotificationBinding((LinearLayout) root, done, message, stripe, timer);
    }
}
