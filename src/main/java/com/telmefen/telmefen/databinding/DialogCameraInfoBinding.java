/*
 * Gives typed access to the dialog_camera_info layout, whose root is a MaterialCardView. The card
 * holds two MaterialButtons, three TextViews for name, type and discovery time, and a plain View
 * used as a type indicator. inflate builds the tree and bind checks the six child ids in order.
 * The first one absent stops bind with a NullPointerException naming that id. Only when all six
 * are found does bind build an instance, and its fields stay fixed to that one view tree.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * 摄像头信息弹窗视图绑定类
 * 与 dialog_camera_info.xml 布局文件对应
 * 用于显示摄像头详细信息
 */
public final class DialogCameraInfoBinding implements ViewBinding {

    /**
     * Card root returned by getRoot; the six public fields are found below it.
     */
    @NonNull
    private final MaterialCardView rootView;

    /** 关闭按钮 */
    @NonNull
    public final MaterialButton btnClose;

    /** 查看详情按钮 */
    @NonNull
    public final MaterialButton btnViewDetail;

    /** 摄像头名称 */
    @NonNull
    public final TextView tvCameraName;

    /** 摄像头类型 */
    @NonNull
    public final TextView tvCameraType;

    /** 摄像头发现时间 */
    @NonNull
    public final TextView tvDiscoveryTime;
    
    /** 类型指示器 */
    @NonNull
    public final View viewTypeIndicator;

    /**
     * Private; the only caller is bind, after every lookup has returned a non-null view.
     */
    private DialogCameraInfoBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialButton btnClose,
            @NonNull MaterialButton btnViewDetail,
            @NonNull TextView tvCameraName,
            @NonNull TextView tvCameraType,
            @NonNull TextView tvDiscoveryTime,
            @NonNull View viewTypeIndicator) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.btnViewDetail = btnViewDetail;
        this.tvCameraName = tvCameraName;
        this.tvCameraType = tvCameraType;
        this.tvDiscoveryTime = tvDiscoveryTime;
        this.viewTypeIndicator = viewTypeIndicator;
    }

    /**
     * Returns the root typed as MaterialCardView, so callers can use card methods without a cast.
     */
    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * 膨胀 dialog_camera_info.xml 布局
     * @param inflater LayoutInflater 实例
     * @return DialogCameraInfoBinding 实例
     */
    @NonNull
    public static DialogCameraInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached result: no parent, so the card's XML layout params are not built for any
        // container.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 dialog_camera_info.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return DialogCameraInfoBinding 实例
     */
    @NonNull
    public static DialogCameraInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is false so the result is the card root; parent, if given, only supplies its
        // layout params.
        View root = inflater.inflate(R.layout.dialog_camera_info, parent, false);
        // Adds the card to parent by hand; true with a null parent fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 DialogCameraInfoBinding 实例
     * @param rootView 根视图
     * @return DialogCameraInfoBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static DialogCameraInfoBinding bind(@NonNull View rootView) {
        // Holds the id of the current lookup, so after a break it names the view that was missing.
        int id;
        missingId: {
            // Both buttons must be MaterialButtons; another view type under these ids fails with
            // ClassCastException, not the missing-id path.
            id = R.id.btnClose;
            MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.btnViewDetail;
            MaterialButton btnViewDetail = ViewBindings.findChildViewById(rootView, id);
            if (btnViewDetail == null) {
                break missingId;
            }

            id = R.id.tvCameraName;
            TextView tvCameraName = ViewBindings.findChildViewById(rootView, id);
            if (tvCameraName == null) {
                break missingId;
            }

            id = R.id.tvCameraType;
            TextView tvCameraType = ViewBindings.findChildViewById(rootView, id);
            if (tvCameraType == null) {
                break missingId;
            }

            id = R.id.tvDiscoveryTime;
            TextView tvDiscoveryTime = ViewBindings.findChildViewById(rootView, id);
            if (tvDiscoveryTime == null) {
                break missingId;
            }
            
            // Typed as plain View, so any view under this id passes; only its absence triggers the
            // throw.
            id = R.id.viewTypeIndicator;
            View viewTypeIndicator = ViewBindings.findChildViewById(rootView, id);
            if (viewTypeIndicator == null) {
                break missingId;
            }

            // Reached only when all six lookups succeed; the cast throws ClassCastException if the
            // root is not a MaterialCardView.
            return new DialogCameraInfoBinding((MaterialCardView) rootView, btnClose, btnViewDetail,
                    tvCameraName, tvCameraType, tvDiscoveryTime, viewTypeIndicator);
        }

        // Resolves the failed int id to a resource name, for example one ending in
        // id/viewTypeIndicator, so the message shows which view was missing.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
