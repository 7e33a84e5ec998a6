package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.telmefen.telmefen.R;

/**
 * 主页面 Activity 的 ViewBinding 类
 */
public final class ActivityMainBinding implements ViewBinding {
    
    /**
     * The view this binding was created from. getRoot returns it.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Only bind creates instances.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 activity_main.xml 布局
     * @param inflater LayoutInflater 实例
     * @return ActivityMainBinding 实例
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 activity_main.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return ActivityMainBinding 实例
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null, or addView throws. The inflater still
        // uses parent to build matching layout params.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 ActivityMainBinding 实例
     * @param rootView 根视图
     * @return ActivityMainBinding 实例
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // No child view is required. The root must be a FrameLayout; any other type throws
        // ClassCastException here.
        return new ActivityMainBinding((FrameLayout) rootView);
    }
}
