/*
 * Binds the activity_navigation layout, whose FrameLayout root holds a navigation map view and a
 * settings FrameLayout. The inflate overloads create the tree and pass it to bind. bind looks up
 * the two ids in order and throws a NullPointerException naming the first one that is absent.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.navi.AMapNaviView;
import com.telmefen.telmefen.R;

/**
 * Final and built only by bind, so every instance holds both child views non-null.
 */
public final class ActivityNavigationBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found by R.id.naviView below the root; the lookup's generic return is cast to AMapNaviView
     * by assignment.
     */
    @NonNull
    public final AMapNaviView naviView;

    /**
     * FrameLayout found by R.id.settingsContainer; it is a separate field from rootView.
     */
    @NonNull
    public final FrameLayout settingsContainer;

    private ActivityNavigationBinding(@NonNull FrameLayout rootView, @NonNull AMapNaviView naviView,
            @NonNull FrameLayout settingsContainer) {
        this.rootView = rootView;
        this.naviView = naviView;
        this.settingsContainer = settingsContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNavigationBinding inflate(@NonNull LayoutInflater inflater) {
        // Returns a detached tree: with no parent, the root's layout params are not built for any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNavigationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent only supplies the root's layout params; attaching happens below, so bind always
        // gets the layout root. A true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.activity_navigation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityNavigationBinding bind(@NonNull View rootView) {
        // Holds the id being checked, so the throw can name whichever lookup failed.
        int id;
        missingId: {
            id = R.id.naviView;
            AMapNaviView naviView = ViewBindings.findChildViewById(rootView, id);
            if (naviView == null) {
                break missingId;
            }

            id = R.id.settingsContainer;
            FrameLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
            if (settingsContainer == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a FrameLayout.
            return new ActivityNavigationBinding((FrameLayout) rootView, naviView, settingsContainer);
        }

        // getResourceName gives a readable package:type/entry string for the failed id.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
