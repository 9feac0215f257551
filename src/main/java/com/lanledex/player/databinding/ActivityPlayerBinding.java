/*
 * Binds the player layout, whose frame root holds an image view, a video view, a web view and a
 * status label, so callers reach each one through a typed field without their own lookups. The
 * inflate overloads create the tree and pass it to bind, which returns a binding only when all
 * four children resolve.
 */
package com.lanledex.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanledex.player.R;

public final class ActivityPlayerBinding implements ViewBinding {
    public final ImageView playerImage;
    public final TextView playerStatus;
    public final VideoView playerVideo;
    public final WebView playerWeb;
    private final FrameLayout rootView;

    private ActivityPlayerBinding(FrameLayout rootView, ImageView playerImage, TextView playerStatus, VideoView playerVideo, WebView playerWeb) {
        this.rootView = rootView;
        this.playerImage = playerImage;
        this.playerStatus = playerStatus;
        this.playerVideo = playerVideo;
        this.playerWeb = playerWeb;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attachment is done by addView after inflation and only when requested, so parent may be null
     * only when attachToParent is false.
     */
    public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Children are checked in the order image, status, video, web. Since id tracks the current
     * lookup, the thrown message names the first absent view and the remaining ones are skipped.
     */
    public static ActivityPlayerBinding bind(View rootView) {
        int id = R.id.playerImage;
        ImageView playerImage = ViewBindings.findChildViewById(rootView, id);
        if (playerImage != null) {
            id = R.id.playerStatus;
            TextView playerStatus = ViewBindings.findChildViewById(rootView, id);
            if (playerStatus != null) {
                id = R.id.playerVideo;
                VideoView playerVideo = ViewBindings.findChildViewById(rootView, id);
                if (playerVideo != null) {
                    id = R.id.playerWeb;
                    WebView playerWeb = ViewBindings.findChildViewById(rootView, id);
                    if (playerWeb != null) {
                        // The root must be a FrameLayout; otherwise the cast throws
                        // ClassCastException instead of the missing-view exception.
                        return new ActivityPlayerBinding((FrameLayout) rootView, playerImage, playerStatus, playerVideo, playerWeb);
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
