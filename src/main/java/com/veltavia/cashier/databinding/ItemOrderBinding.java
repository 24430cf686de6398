/*
 * Inflates and binds one order row, keeping typed references to its six TextViews under a
 * LinearLayout root. Either inflate overload leads to bind. bind resolves the ids in a fixed
 * order: customer, summary, table, time, total, view. It throws NullPointerException naming the
 * first id it cannot find, so a binding exists only when every view is present. After construction
 * the references never change.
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
 * Meant to be created once per row and kept, so later updates write to fields without searching
 * the view tree again.
 */
public final class ItemOrderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView customer;
    public final TextView summary;
    public final TextView table;
    public final TextView time;
    public final TextView total;
    /**
     * Despite its name, this is a TextView looked up by the id view, not the row's root.
     */
    public final TextView view;

    /**
     * Private, so only bind, after checking every view, can create an instance.
     */
    private ItemOrderBinding(LinearLayout root, TextView customer, TextView summary, TextView table, TextView time, TextView total, TextView view) {
        this.rootView = root;
        this.customer = customer;
        this.summary = summary;
        this.table = table;
        this.time = time;
        this.total = total;
        this.view = view;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ItemOrderBinding inflate(LayoutInflater inflater) {
        // With a null parent the root is returned unattached, and layout parameters from its XML
        // root element are not resolved against a parent.
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true a non-null parent is required, since addView is then called on
     * it.
     */
    public static ItemOrderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_order, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Each lookup searches below root, and the variable's declared type decides the cast, so a
     * view with the right id but the wrong class throws ClassCastException rather than reaching
     * the null check.
     */
    public static ItemOrderBinding bind(View root) {
        int id;

        id = R.id.customer;
        TextView customer = ViewBindings.findChildViewById(root, id);
        if (customer == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.summary;
        TextView summary = ViewBindings.findChildViewById(root, id);
        if (summary == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.table;
        TextView table = ViewBindings.findChildViewById(root, id);
        if (table == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.time;
        TextView time = ViewBindings.findChildViewById(root, id);
        if (time == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.total;
        TextView total = ViewBindings.findChildViewById(root, id);
        if (total == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = R.id.view;
        TextView view = ViewBindings.findChildViewById(root, id);
        if (view == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // Reached only after all six lookups succeed; a root that is not a LinearLayout throws
        // ClassCastException here.
        return new ItemOrderBinding((LinearLayout) root, customer, summary, table, time, total, view);
    }
}
