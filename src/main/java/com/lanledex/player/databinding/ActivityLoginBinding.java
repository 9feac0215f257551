/*
 * Wraps the inflated login layout so callers reach its two buttons, two text fields and two labels
 * through typed fields instead of repeated lookups. Either inflate overload builds the view tree
 * and hands it to bind, which resolves every child by ID. Bind fails fast if any child is absent,
 * so a returned binding is complete and none of its fields is null.
 */
package com.lanledex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanledex.player.R;

public final class ActivityLoginBinding implements ViewBinding {
    public final Button btnLogin;
    public final Button btnRegister;
    public final EditText etPassword;
    public final EditText etUsername;
    private final ScrollView rootView;
    public final TextView tvDeviceCode;
    public final TextView tvStatus;

    private ActivityLoginBinding(ScrollView rootView, Button btnLogin, Button btnRegister, EditText etPassword, EditText etUsername, TextView tvDeviceCode, TextView tvStatus) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.btnRegister = btnRegister;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.tvDeviceCode = tvDeviceCode;
        this.tvStatus = tvStatus;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, and addView attaches the root afterwards only
     * when asked. Parent must therefore be non-null when attachToParent is true, but may be null
     * otherwise, as in the one-argument overload.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in a fixed order and stop at the first missing view. Because id always holds the
     * ID last looked up, the exception names exactly that view: if etPassword is absent the
     * message reports it, and etUsername and the later IDs are never checked.
     */
    public static ActivityLoginBinding bind(View rootView) {
        int id = R.id.btnLogin;
        Button btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin != null) {
            id = R.id.btnRegister;
            Button btnRegister = ViewBindings.findChildViewById(rootView, id);
            if (btnRegister != null) {
                id = R.id.etPassword;
                EditText etPassword = ViewBindings.findChildViewById(rootView, id);
                if (etPassword != null) {
                    id = R.id.etUsername;
                    EditText etUsername = ViewBindings.findChildViewById(rootView, id);
                    if (etUsername != null) {
                        id = R.id.tvDeviceCode;
                        TextView tvDeviceCode = ViewBindings.findChildViewById(rootView, id);
                        if (tvDeviceCode != null) {
                            id = R.id.tvStatus;
                            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
                            if (tvStatus != null) {
                                // The cast requires the root to be a ScrollView; any other root
                                // type raises ClassCastException here rather than the missing-view
                                // error.
                                return new ActivityLoginBinding((ScrollView) rootView, btnLogin, btnRegister, etPassword, etUsername, tvDeviceCode, tvStatus);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
