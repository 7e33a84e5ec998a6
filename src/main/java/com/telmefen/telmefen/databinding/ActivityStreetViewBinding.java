/*
 * Gives typed access to the activity_street_view layout: a LinearLayout root that holds a back
 * control, a toolbar, a progress bar and a WebView. inflate builds the tree, and bind checks four
 * child ids in order before building an immutable instance. The first id not found ends the checks
 * with a NullPointerException that names it. The public root field is the layout root itself, the
 * same object getRoot returns.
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
 * 街景 Activity 的 ViewBinding 类
 */
public final class ActivityStreetViewBinding implements ViewBinding {
    
    /**
     * Same instance as the public root field; bind casts the view it is given instead of looking
     * it up.
     */
    @NonNull
    private final LinearLayout rootView;

    /** 返回按钮 */
    @NonNull
    public final LinearLayout btnBack;

    /** 进度指示器 */
    @NonNull
    public final ProgressBar progressBar;

    /** 根布局 */
    @NonNull
    public final LinearLayout root;

    /** 标题栏 */
    @NonNull
    public final LinearLayout toolbar;

    /** 网页视图 */
    @NonNull
    public final WebView webView;

    /**
     * Private, so the only way in is bind, which guarantees that every argument is non-null.
     */
    private ActivityStreetViewBinding(
            @NonNull LinearLayout rootView,
            @NonNull LinearLayout btnBack,
            @NonNull ProgressBar progressBar,
            @NonNull LinearLayout root,
            @NonNull LinearLayout toolbar,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.progressBar = progressBar;
        this.root = root;
        this.toolbar = toolbar;
        this.webView = webView;
    }

    /**
     * Returns the LinearLayout the binding was built on, typed narrower than ViewBinding requires.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 activity_street_view.xml 布局
     * @param inflater LayoutInflater 实例
     * @return ActivityStreetViewBinding 实例
     */
    @NonNull
    public static ActivityStreetViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attach, so the caller attaches the returned root later,
        // for example with setContentView.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 activity_street_view.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return ActivityStreetViewBinding 实例
     */
    @NonNull
    public static ActivityStreetViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false in the call itself; passing parent only shapes the root's layout params.
        // Attaching by hand below keeps the returned view the layout root, which bind needs.
        View root = inflater.inflate(R.layout.activity_street_view, parent, false);
        // Requires a non-null parent when true, because addView is called on it without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 ActivityStreetViewBinding 实例
     * @param rootView 根视图
     * @return ActivityStreetViewBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static ActivityStreetViewBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup, so after a break it names the lookup that failed.
        int id;
        missingId: {
            // btnBack is looked up as a LinearLayout; a view of another type under this id fails
            // with ClassCastException.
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

            // The root is cast rather than found; any root that is not a LinearLayout throws
            // ClassCastException here, before the toolbar and webView checks.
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

            // Reached only after all four lookups returned non-null views.
            return new ActivityStreetViewBinding((LinearLayout) rootView, btnBack, progressBar, root, toolbar, webView);
        }

        // Converts the failed int id into its resource name, so the exception shows a name ending
        // in something like id/webView.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
