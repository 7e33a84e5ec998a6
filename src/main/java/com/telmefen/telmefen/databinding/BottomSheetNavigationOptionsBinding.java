/*
 * Binds bottom_sheet_navigation_options, a FrameLayout root with four TextView controls. Either
 * inflate overload builds the tree and passes it on to bind. bind looks up btnAmapAppNavi,
 * btnCancel, btnRealtimeNavi and btnSimulatorNavi in that order, and the first one that is absent
 * stops it with a NullPointerException naming the id. Only a complete lookup produces an instance,
 * and its final fields never change afterwards.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * 导航选项底部弹窗 ViewBinding 类
 * 显示导航模式选项：实时导航、模拟导航、高德地图 App 导航
 */
public final class BottomSheetNavigationOptionsBinding implements ViewBinding {
    
    /**
     * Layout root handed back by getRoot; all four TextView fields are found below it.
     */
    @NonNull
    private final FrameLayout rootView;

    /** 高德地图 App 导航按钮 */
    @NonNull
    public final TextView btnAmapAppNavi;

    /** 取消按钮 */
    @NonNull
    public final TextView btnCancel;

    /** 实时导航按钮 */
    @NonNull
    public final TextView btnRealtimeNavi;

    /** 模拟导航按钮 */
    @NonNull
    public final TextView btnSimulatorNavi;

    /**
     * Private; bind is the only caller, after all four lookups succeed.
     */
    private BottomSheetNavigationOptionsBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView btnAmapAppNavi,
            @NonNull TextView btnCancel,
            @NonNull TextView btnRealtimeNavi,
            @NonNull TextView btnSimulatorNavi) {
        this.rootView = rootView;
        this.btnAmapAppNavi = btnAmapAppNavi;
        this.btnCancel = btnCancel;
        this.btnRealtimeNavi = btnRealtimeNavi;
        this.btnSimulatorNavi = btnSimulatorNavi;
    }

    /**
     * Covariant override returning FrameLayout, so callers need no cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 bottom_sheet_navigation_options.xml 布局
     * @param inflater LayoutInflater 实例
     * @return BottomSheetNavigationOptionsBinding 实例
     */
    @NonNull
    public static BottomSheetNavigationOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to inflate(inflater, null, false): the result is detached and its root gets
        // no layout params from a parent.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 bottom_sheet_navigation_options.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return BottomSheetNavigationOptionsBinding 实例
     */
    @NonNull
    public static BottomSheetNavigationOptionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is passed so LayoutInflater returns the layout root and not parent; parent still
        // shapes the root's layout params.
        View root = inflater.inflate(R.layout.bottom_sheet_navigation_options, parent, false);
        // Attaching here instead of in inflate keeps the returned root the same view bind works
        // on; parent must be non-null when this is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 BottomSheetNavigationOptionsBinding 实例
     * @param rootView 根视图
     * @return BottomSheetNavigationOptionsBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static BottomSheetNavigationOptionsBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it holds the id that failed, and the message
        // names that id.
        int id;
        missingId: {
            // The lookup's generic return type is inferred from the assignment; a view under this
            // id that is not a TextView fails with ClassCastException.
            id = R.id.btnAmapAppNavi;
            TextView btnAmapAppNavi = ViewBindings.findChildViewById(rootView, id);
            if (btnAmapAppNavi == null) {
                break missingId;
            }

            id = R.id.btnCancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btnRealtimeNavi;
            TextView btnRealtimeNavi = ViewBindings.findChildViewById(rootView, id);
            if (btnRealtimeNavi == null) {
                break missingId;
            }

            id = R.id.btnSimulatorNavi;
            TextView btnSimulatorNavi = ViewBindings.findChildViewById(rootView, id);
            if (btnSimulatorNavi == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the layout root is not a FrameLayout.
            return new BottomSheetNavigationOptionsBinding((FrameLayout) rootView, btnAmapAppNavi, btnCancel,
                    btnRealtimeNavi, btnSimulatorNavi);
        }

        // Maps the int id to its package:type/entry resource name, for example a name ending in
        // id/btnCancel.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
