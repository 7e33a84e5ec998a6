/*
 * Binds dialog_app_update: a LinearLayout root with five TextViews, two used as the later and
 * update controls and three as title, version and log text. inflate builds the tree and hands it
 * to bind. bind checks btnLater, btnUpdate, tvTitle, tvUpdateLog and tvVersion in that order, and
 * the first one missing ends it with a NullPointerException naming that id. An instance is built
 * only when all five are present, and its fields never change.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * 应用更新对话框 ViewBinding 类
 */
public final class DialogAppUpdateBinding implements ViewBinding {
    
    /**
     * Top of the dialog tree, returned by getRoot; the five TextViews are found below it.
     */
    @NonNull
    private final LinearLayout rootView;

    /** 稍后按钮 */
    @NonNull
    public final TextView btnLater;

    /** 更新按钮 */
    @NonNull
    public final TextView btnUpdate;

    /** 标题 */
    @NonNull
    public final TextView tvTitle;

    /** 更新日志 */
    @NonNull
    public final TextView tvUpdateLog;

    /** 版本号 */
    @NonNull
    public final TextView tvVersion;

    /**
     * Private; bind calls it only after all five lookups returned non-null views.
     */
    private DialogAppUpdateBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnLater,
            @NonNull TextView btnUpdate,
            @NonNull TextView tvTitle,
            @NonNull TextView tvUpdateLog,
            @NonNull TextView tvVersion) {
        this.rootView = rootView;
        this.btnLater = btnLater;
        this.btnUpdate = btnUpdate;
        this.tvTitle = tvTitle;
        this.tvUpdateLog = tvUpdateLog;
        this.tvVersion = tvVersion;
    }

    /**
     * Returns the root typed as LinearLayout, narrower than ViewBinding's View.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 dialog_app_update.xml 布局
     * @param inflater LayoutInflater 实例
     * @return DialogAppUpdateBinding 实例
     */
    @NonNull
    public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as passing a null parent and false, so the returned root is detached and the caller
        // must place it.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 dialog_app_update.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return DialogAppUpdateBinding 实例
     */
    @NonNull
    public static DialogAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the returned view the layout root, not the parent; parent only
        // shapes the root's layout params.
        View root = inflater.inflate(R.layout.dialog_app_update, parent, false);
        // Manual attach: with a true flag, parent must not be null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 DialogAppUpdateBinding 实例
     * @param rootView 根视图
     * @return DialogAppUpdateBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static DialogAppUpdateBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup, so on a break it holds the id that was not found.
        int id;
        missingId: {
            // The buttons are typed TextView, so a view of another type under these ids fails with
            // ClassCastException rather than a null check.
            id = R.id.btnLater;
            TextView btnLater = ViewBindings.findChildViewById(rootView, id);
            if (btnLater == null) {
                break missingId;
            }

            id = R.id.btnUpdate;
            TextView btnUpdate = ViewBindings.findChildViewById(rootView, id);
            if (btnUpdate == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.tvUpdateLog;
            TextView tvUpdateLog = ViewBindings.findChildViewById(rootView, id);
            if (tvUpdateLog == null) {
                break missingId;
            }

            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // Throws ClassCastException if the root of the layout is not a LinearLayout.
            return new DialogAppUpdateBinding((LinearLayout) rootView, btnLater, btnUpdate, tvTitle, tvUpdateLog,
                    tvVersion);
        }

        // getResourceName yields a package:type/entry name, for example one ending in
        // id/tvVersion, for the message.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
