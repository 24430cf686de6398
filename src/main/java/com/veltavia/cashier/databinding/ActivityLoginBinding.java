/*
 * Inflates the login screen layout and keeps direct, typed references to its scroll-view root and
 * its five child views, so callers read fields instead of calling findViewById. Both inflate
 * overloads end in bind, which looks up each child by id, stops at the first one that is absent,
 * and only then builds the holder.
 */
package com.veltavia.cashier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * View binding for activity_login.xml.
 */
public final class ActivityLoginBinding implements ViewBinding {
    private final ScrollView rootView;
    /**
     * Public and final, so every reference is set once in the constructor, and bind never passes a
     * null one.
     */
    public final TextView error;
    public final TextView forgot;
    public final EditText password;
    public final EditText phone;
    public final Button submit;

    /**
     * Private, so an instance can only come from bind, which checks every view before calling
     * this.
     */
    private ActivityLoginBinding(ScrollView rootView, TextView error, TextView forgot, EditText password, EditText phone,Button submit) {
        this.rootView = rootView;
        this.error = error;
        this.forgot = forgot;
        this.password = password;
        this.phone = phone;
        this.submit = submit;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * Uses a null parent, so the inflated root is left unattached and gets no layout parameters
     * derived from a parent.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates without attaching and then adds the root itself, so here the parent only
        // supplies layout parameters.
        View root = inflater.inflate(com.veltavia.cashier.R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityLoginBinding bind(View root) {
        int id;

        id = com.veltavia.cashier.R.id.error;
        TextView error = ViewBindings.findChildViewById(root, id);
        // A missing id stops the lookup at once with its resource name. For example, a layout
        // without the forgot view fails at the next check, after error has been found, and
        // password, phone and submit are never looked up.
        if (error == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.forgot;
        TextView forgot = ViewBindings.findChildViewById(root, id);
        if (forgot == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.password;
        EditText password = ViewBindings.findChildViewById(root, id);
        if (password == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.phone;
        EditText phone = ViewBindings.findChildViewById(root, id);
        if (phone == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        id = com.veltavia.cashier.R.id.submit;
        Button submit = ViewBindings.findChildViewById(root, id);
        if (submit == null) throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));

        // The cast assumes the layout's root is a ScrollView; any other root type throws
        // ClassCastException here.
        return new ActivityLoginBinding((ScrollView) root, error, forgot, password, phone, submit);
    }
}
