/*
 * Binds the help screen's views to typed fields, and root is the layout's own root rather than a
 * child view. Both inflate methods inflate the layout and pass the result to bind. bind checks
 * each required view in turn and throws, naming the first missing id, or else builds the immutable
 * binding.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * ViewBinding for activity_help.xml
 */
public final class ActivityHelpBinding implements ViewBinding {
    @NonNull private final LinearLayout rootView;

    @NonNull public final LinearLayout btnBack;

    @NonNull public final ProgressBar progressBar;

    @NonNull public final LinearLayout root;

    @NonNull public final LinearLayout toolbar;

    /**
     * Held as found; no WebView settings are applied here, so callers configure it themselves.
     */
    @NonNull public final WebView webView;

    private ActivityHelpBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnBack,
                                @NonNull ProgressBar progressBar, @NonNull LinearLayout root,
                                @NonNull LinearLayout toolbar, @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.progressBar = progressBar;
        this.root = root;
        this.toolbar = toolbar;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so nothing is attached and the caller must place getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes the inflater return the layout root; attaching is done by hand
        // below, which requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_help, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityHelpBinding bind(@NonNull View rootView) {
        // id keeps the lookup in progress, so a break leaves it naming the view that was not
        // found.
        int id;
        missingId:
        {
            id = R.id.btnBack;
            LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            // Taken by a cast instead of a lookup; if the root is not a LinearLayout, this throws
            // ClassCastException.
            LinearLayout root = (LinearLayout) rootView;

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // rootView and root receive the same object.
            return new ActivityHelpBinding((LinearLayout) rootView, btnBack, progressBar, root, toolbar,
                    webView);
        }
        // For a missing web view, for example, the name reads "com.telmefen.telmefen:id/webView".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
