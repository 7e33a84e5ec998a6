/*
 * Binds the image viewer screen's views to typed fields, with root standing for the layout's own
 * root. Both inflate paths end in bind. bind checks the required children in a fixed order and
 * throws, naming the first missing id, before it builds the binding.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * ViewBinding for activity_image_viewer.xml
 */
public final class ActivityImageViewerBinding implements ViewBinding {
    /**
     * Reached through getRoot; the public root field points at the same object.
     */
    @NonNull private final FrameLayout rootView;

    @NonNull public final LinearLayout btnBack;

    @NonNull public final LinearLayout layoutError;

    @NonNull public final ImageView photoView;

    @NonNull public final ProgressBar progressBar;

    /**
     * Filled by casting the root in bind, not by an id lookup.
     */
    @NonNull public final FrameLayout root;

    private ActivityImageViewerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnBack,
                                       @NonNull LinearLayout layoutError, @NonNull ImageView photoView,
                                       @NonNull ProgressBar progressBar, @NonNull FrameLayout root) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.layoutError = layoutError;
        this.photoView = photoView;
        this.progressBar = progressBar;
        this.root = root;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and attaches nothing; the caller adds getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // False keeps the returned view the layout root; when attachToParent is true, parent must
        // be non-null for the addView below.
        View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityImageViewerBinding bind(@NonNull View rootView) {
        // Records the id being looked up, so after a break the code below knows which view was
        // missing.
        int id;
        // A break from this block skips the return and lands on the throw; only a run with no
        // missing view reaches the constructor.
        missingId:
        {
            id = R.id.btnBack;
            LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.layoutError;
            LinearLayout layoutError = ViewBindings.findChildViewById(rootView, id);
            if (layoutError == null) {
                break missingId;
            }

            id = R.id.photoView;
            ImageView photoView = ViewBindings.findChildViewById(rootView, id);
            if (photoView == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Unlike the children, the root needs no lookup; if it is not a FrameLayout, this cast
            // throws ClassCastException.
            FrameLayout root = (FrameLayout) rootView;

            // The root is passed twice, once as the private rootView and once as the public root.
            return new ActivityImageViewerBinding((FrameLayout) rootView, btnBack, layoutError, photoView,
                    progressBar, root);
        }
        // A missing photoView, for instance, yields "com.telmefen.telmefen:id/photoView" in the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
