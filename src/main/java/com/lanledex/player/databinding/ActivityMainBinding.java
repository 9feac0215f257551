/*
 * Binds the main layout, exposing its floating action button, toolbar and coordinator root through
 * typed fields once inflate or bind has checked that both children exist.
 */
package com.lanledex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanledex.player.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityMainBinding implements ViewBinding {
    public final FloatingActionButton fab;
    public final CoordinatorLayout main;
    private final CoordinatorLayout rootView;
    public final MaterialToolbar toolbar;

    private ActivityMainBinding(CoordinatorLayout rootView, FloatingActionButton fab, CoordinatorLayout main, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.fab = fab;
        this.main = main;
        this.toolbar = toolbar;
    }

    @Override
    public CoordinatorLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches directly; addView runs afterwards only when attachToParent is true,
     * which then requires a non-null parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The fab is looked up first, so if both children are missing the exception names the fab. The
     * root is cast to CoordinatorLayout only after the fab is found.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.fab;
        FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
        if (fab != null) {
            CoordinatorLayout main = (CoordinatorLayout) rootView;
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                // The same root object is passed twice, so the main field and getRoot refer to one
                // view.
                return new ActivityMainBinding(main, fab, main, toolbar);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
