/*
 * Gives typed references to the views of the activity_map_point_picker layout, so callers do not
 * repeat id lookups. Either inflate overload builds the view tree and passes it to bind, and bind
 * can also be called directly on a tree inflated elsewhere. bind looks up eight child ids in a
 * fixed order and stops at the first one that is absent. When every lookup succeeds it builds one
 * immutable instance whose fields all point into that same tree, with the root FrameLayout kept
 * twice, as rootView and as root. A missing id makes bind throw a NullPointerException naming that
 * id, so a partly filled binding never exists.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;
import com.telmefen.telmefen.R;
import com.google.android.material.button.MaterialButton;

/**
 * 地图选点 Activity 的 ViewBinding 类
 */
public final class ActivityMapPointPickerBinding implements ViewBinding {
    
    /**
     * Same object as the public root field; getRoot hands it to callers as the top of the inflated
     * tree.
     */
    @NonNull
    private final FrameLayout rootView;

    /** 底部卡片 */
    @NonNull
    public final LinearLayout bottomCard;

    /** 取消按钮 */
    @NonNull
    public final TextView btnCancel;

    /** 确定按钮 */
    @NonNull
    public final MaterialButton btnConfirm;

    /** 中心标记点 */
    @NonNull
    public final LinearLayout centerMarker;

    /** 地图视图 */
    @NonNull
    public final MapView mapView;

    /** 根布局 FrameLayout */
    @NonNull
    public final FrameLayout root;

    /** 顶部工具栏 */
    @NonNull
    public final LinearLayout toolbar;

    /** 地址文本 */
    @NonNull
    public final TextView tvLocationAddress;

    /** 位置名称 */
    @NonNull
    public final TextView tvLocationName;

    /**
     * Private, so instances come only from bind, and only after every view has been found
     * non-null.
     */
    private ActivityMapPointPickerBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearLayout bottomCard,
            @NonNull TextView btnCancel,
            @NonNull MaterialButton btnConfirm,
            @NonNull LinearLayout centerMarker,
            @NonNull MapView mapView,
            @NonNull FrameLayout root,
            @NonNull LinearLayout toolbar,
            @NonNull TextView tvLocationAddress,
            @NonNull TextView tvLocationName) {
        this.rootView = rootView;
        this.bottomCard = bottomCard;
        this.btnCancel = btnCancel;
        this.btnConfirm = btnConfirm;
        this.centerMarker = centerMarker;
        this.mapView = mapView;
        this.root = root;
        this.toolbar = toolbar;
        this.tvLocationAddress = tvLocationAddress;
        this.tvLocationName = tvLocationName;
    }

    /**
     * Narrows ViewBinding's return type to FrameLayout, so callers need no cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 activity_map_point_picker.xml 布局
     * @param inflater LayoutInflater 实例
     * @return ActivityMapPointPickerBinding 实例
     */
    @NonNull
    public static ActivityMapPointPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent and false attach: the tree comes back detached, and the root's XML layout
        // params are not built for any parent.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 activity_map_point_picker.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return ActivityMapPointPickerBinding 实例
     */
    @NonNull
    public static ActivityMapPointPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is always false here, and parent is passed only so the root's XML layout params
        // are built for that parent type. Attaching is done by hand below, so bind always receives
        // the layout's own root and not the parent.
        View root = inflater.inflate(R.layout.activity_map_point_picker, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 ActivityMapPointPickerBinding 实例
     * @param rootView 根视图
     * @return ActivityMapPointPickerBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static ActivityMapPointPickerBinding bind(@NonNull View rootView) {
        // Set before every lookup, so after a break it still holds the id that failed, and the
        // message below names that id.
        int id;
        // Labeled block: any failed lookup breaks out to the throw, and leaving the block any
        // other way happens only through the return inside it.
        missingId: {
            id = R.id.bottomCard;
            LinearLayout bottomCard = ViewBindings.findChildViewById(rootView, id);
            if (bottomCard == null) {
                break missingId;
            }

            id = R.id.btnCancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.centerMarker;
            LinearLayout centerMarker = ViewBindings.findChildViewById(rootView, id);
            if (centerMarker == null) {
                break missingId;
            }

            id = R.id.mapView;
            MapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            // The root is cast, not looked up; a root that is not a FrameLayout throws
            // ClassCastException here, before the remaining checks run.
            FrameLayout root = (FrameLayout) rootView;

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvLocationAddress;
            TextView tvLocationAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvLocationAddress == null) {
                break missingId;
            }

            id = R.id.tvLocationName;
            TextView tvLocationName = ViewBindings.findChildViewById(rootView, id);
            if (tvLocationName == null) {
                break missingId;
            }

            // Reached only when all eight lookups succeeded; rootView is passed twice, once as the
            // private rootView and once as the public root.
            return new ActivityMapPointPickerBinding((FrameLayout) rootView, bottomCard, btnCancel, btnConfirm,
                    centerMarker, mapView, root, toolbar, tvLocationAddress, tvLocationName);
        }

        // Turns the failing int id into its package:type/entry form, for example a name ending in
        // id/toolbar, so the message is readable.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
