/*
 * Binds dialog_about: a LinearLayout root holding a close MaterialButton and an ImageView. inflate
 * builds the tree and bind looks up btnClose and then ivQrCode, throwing a NullPointerException
 * naming the first one absent.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;
import com.google.android.material.button.MaterialButton;

/**
 * 关于对话框 ViewBinding 类
 */
public final class DialogAboutBinding implements ViewBinding {
    
    /**
     * Root view returned by getRoot; both public fields are found below it.
     */
    @NonNull
    private final LinearLayout rootView;

    /** 关闭按钮 */
    @NonNull
    public final MaterialButton btnClose;

    /** 二维码图片 */
    @NonNull
    public final ImageView ivQrCode;

    /**
     * Private; reached only from bind after both lookups succeed.
     */
    private DialogAboutBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnClose,
            @NonNull ImageView ivQrCode) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.ivQrCode = ivQrCode;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 dialog_about.xml 布局
     * @param inflater LayoutInflater 实例
     * @return DialogAboutBinding 实例
     */
    @NonNull
    public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // Gives a detached tree with no parent, so the root's layout params are not built for a
        // container.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 dialog_about.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return DialogAboutBinding 实例
     */
    @NonNull
    public static DialogAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so the call returns the layout root; parent only supplies its layout
        // params.
        View root = inflater.inflate(R.layout.dialog_about, parent, false);
        // Parent must be non-null when this is true, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 DialogAboutBinding 实例
     * @param rootView 根视图
     * @return DialogAboutBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static DialogAboutBinding bind(@NonNull View rootView) {
        // Holds whichever id is being checked, so the message can name the one that failed.
        int id;
        missingId: {
            id = R.id.btnClose;
            MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.ivQrCode;
            ImageView ivQrCode = ViewBindings.findChildViewById(rootView, id);
            if (ivQrCode == null) {
                break missingId;
            }

            // Throws ClassCastException if the dialog layout's root is not a LinearLayout.
            return new DialogAboutBinding((LinearLayout) rootView, btnClose, ivQrCode);
        }

        // Resolves the failed int id to its resource name for the exception message.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
