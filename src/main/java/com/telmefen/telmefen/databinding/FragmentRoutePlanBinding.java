/*
 * Gives typed access to the views of the fragment_route_plan layout. Both inflate overloads create
 * that layout and end in bind, which looks up each required id beneath the root in declaration
 * order and builds an instance only once every lookup has found a view. The first absent id ends
 * binding with a NullPointerException carrying its resource name, while a found view of the wrong
 * class, or a root that is not a FrameLayout, throws ClassCastException. getRoot and the public
 * rootContainer return the same FrameLayout.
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

import com.telmefen.telmefen.R;

/**
 * 路线规划 Fragment 的 ViewBinding 类
 */
public final class FragmentRoutePlanBinding implements ViewBinding {
    
    /**
     * The view this binding was created from. getRoot returns it, and it is the same object as the
     * rootContainer field.
     */
    @NonNull
    private final FrameLayout rootView;

    /** 添加途经点按钮 */
    @NonNull
    public final TextView btnAddWaypoint;

    /** 返回按钮 */
    @NonNull
    public final TextView btnBack;

    /** 规划路线按钮 */
    @NonNull
    public final TextView btnPlanRoute;

    /** 交换起点终点按钮 */
    @NonNull
    public final TextView btnSwap;

    /** 提示卡片 */
    @NonNull
    public final LinearLayout cardTips;

    /** 持有证件下方分割线 */
    @NonNull
    public final View dividerLicence;

    /** 终点行 */
    @NonNull
    public final LinearLayout layoutEndPoint;

    /** 持有证件行 */
    @NonNull
    public final LinearLayout layoutLicence;

    /** 路线偏好行 */
    @NonNull
    public final LinearLayout layoutPreference;

    /** 起点行 */
    @NonNull
    public final LinearLayout layoutStartPoint;

    /** 规划中遮罩 */
    @NonNull
    public final FrameLayout loadingOverlay;

    /** 顶部栏 */
    @NonNull
    public final LinearLayout navBar;

    /** 根布局 FrameLayout */
    @NonNull
    public final FrameLayout rootContainer;

    /** 终点名称 */
    @NonNull
    public final TextView tvEndPoint;

    /** 当前持有证件 */
    @NonNull
    public final TextView tvLicence;

    /** 当前路线偏好 */
    @NonNull
    public final TextView tvPreference;

    /** 起点名称 */
    @NonNull
    public final TextView tvStartPoint;

    /** 途经点剩余数量提示 */
    @NonNull
    public final TextView tvWaypointHint;

    /** 途经点圆点和连线 */
    @NonNull
    public final LinearLayout waypointDotsContainer;

    /** 途经点列表 */
    @NonNull
    public final LinearLayout waypointsContainer;

    private FragmentRoutePlanBinding(
            @NonNull FrameLayout rootView,
            @NonNull TextView btnAddWaypoint,
            @NonNull TextView btnBack,
            @NonNull TextView btnPlanRoute,
            @NonNull TextView btnSwap,
            @NonNull LinearLayout cardTips,
            @NonNull View dividerLicence,
            @NonNull LinearLayout layoutEndPoint,
            @NonNull LinearLayout layoutLicence,
            @NonNull LinearLayout layoutPreference,
            @NonNull LinearLayout layoutStartPoint,
            @NonNull FrameLayout loadingOverlay,
            @NonNull LinearLayout navBar,
            @NonNull FrameLayout rootContainer,
            @NonNull TextView tvEndPoint,
            @NonNull TextView tvLicence,
            @NonNull TextView tvPreference,
            @NonNull TextView tvStartPoint,
            @NonNull TextView tvWaypointHint,
            @NonNull LinearLayout waypointDotsContainer,
            @NonNull LinearLayout waypointsContainer) {
        // rootView and rootContainer receive one FrameLayout from bind, so they are
        // interchangeable.
        this.rootView = rootView;
        this.btnAddWaypoint = btnAddWaypoint;
        this.btnBack = btnBack;
        this.btnPlanRoute = btnPlanRoute;
        this.btnSwap = btnSwap;
        this.cardTips = cardTips;
        this.dividerLicence = dividerLicence;
        this.layoutEndPoint = layoutEndPoint;
        this.layoutLicence = layoutLicence;
        this.layoutPreference = layoutPreference;
        this.layoutStartPoint = layoutStartPoint;
        this.loadingOverlay = loadingOverlay;
        this.navBar = navBar;
        this.rootContainer = rootContainer;
        this.tvEndPoint = tvEndPoint;
        this.tvLicence = tvLicence;
        this.tvPreference = tvPreference;
        this.tvStartPoint = tvStartPoint;
        this.tvWaypointHint = tvWaypointHint;
        this.waypointDotsContainer = waypointDotsContainer;
        this.waypointsContainer = waypointsContainer;
    }

    /**
     * Narrows ViewBinding's View return type to FrameLayout, so callers need no cast for
     * FrameLayout methods.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 fragment_route_plan.xml 布局
     * @param inflater LayoutInflater 实例
     * @return FragmentRoutePlanBinding 实例
     */
    @NonNull
    public static FragmentRoutePlanBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means the inflater creates no layout params for the root; whoever adds the
        // view later must provide them.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 fragment_route_plan.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return FragmentRoutePlanBinding 实例
     */
    @NonNull
    public static FragmentRoutePlanBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null, or addView throws. The inflater still
        // uses parent to build matching layout params.
        View root = inflater.inflate(R.layout.fragment_route_plan, parent, false);
        // attachToRoot is always false in the inflate call, which makes the inflater return the
        // layout root instead of parent; attaching manually here keeps root pointing at the view
        // bind expects.
        if (attachToParent) {
            // Attachment happens before bind, so a bind failure leaves root already inside parent.
            parent.addView(root);
        }
        // Both overloads finish through bind, so a layout without a required view fails here
        // rather than when a field is first used.
        return bind(root);
    }

    /**
     * 从现有视图绑定 FragmentRoutePlanBinding 实例
     * @param rootView 根视图
     * @return FragmentRoutePlanBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static FragmentRoutePlanBinding bind(@NonNull View rootView) {
        // Lives outside the labeled block so the failing id survives the break and can name the
        // missing view.
        int id;
        // Success returns from inside this block; break jumps past it, so the code after the
        // closing brace runs only for a missing view.
        missingId: {
            // Every step writes id before searching, so whichever lookup breaks, id names exactly
            // that view.
            id = R.id.btnAddWaypoint;
            // findChildViewById returns null when no view beneath rootView has the id; the result
            // is cast to the declared type on assignment, so a match of another class throws
            // ClassCastException rather than breaking.
            TextView btnAddWaypoint = ViewBindings.findChildViewById(rootView, id);
            if (btnAddWaypoint == null) {
                break missingId;
            }

            id = R.id.btnBack;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnPlanRoute;
            TextView btnPlanRoute = ViewBindings.findChildViewById(rootView, id);
            if (btnPlanRoute == null) {
                break missingId;
            }

            id = R.id.btnSwap;
            TextView btnSwap = ViewBindings.findChildViewById(rootView, id);
            if (btnSwap == null) {
                break missingId;
            }

            id = R.id.cardTips;
            LinearLayout cardTips = ViewBindings.findChildViewById(rootView, id);
            if (cardTips == null) {
                break missingId;
            }

            id = R.id.dividerLicence;
            // Assigned to plain View, so any widget with this id is accepted and this step can
            // fail only when the id is absent, never by class.
            View dividerLicence = ViewBindings.findChildViewById(rootView, id);
            if (dividerLicence == null) {
                break missingId;
            }

            id = R.id.layoutEndPoint;
            LinearLayout layoutEndPoint = ViewBindings.findChildViewById(rootView, id);
            if (layoutEndPoint == null) {
                break missingId;
            }

            // Example: if layoutLicence is absent but every earlier view is present, the break
            // leaves id = R.id.layoutLicence, and layoutPreference through waypointsContainer are
            // never searched; only that first gap is reported.
            id = R.id.layoutLicence;
            LinearLayout layoutLicence = ViewBindings.findChildViewById(rootView, id);
            if (layoutLicence == null) {
                break missingId;
            }

            id = R.id.layoutPreference;
            LinearLayout layoutPreference = ViewBindings.findChildViewById(rootView, id);
            if (layoutPreference == null) {
                break missingId;
            }

            id = R.id.layoutStartPoint;
            LinearLayout layoutStartPoint = ViewBindings.findChildViewById(rootView, id);
            if (layoutStartPoint == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.navBar;
            LinearLayout navBar = ViewBindings.findChildViewById(rootView, id);
            if (navBar == null) {
                break missingId;
            }

            // The root is the bound view itself, not a child, so it is cast instead of looked up.
            // A root that is not a FrameLayout throws ClassCastException here.
            FrameLayout rootContainer = (FrameLayout) rootView;

            id = R.id.tvEndPoint;
            TextView tvEndPoint = ViewBindings.findChildViewById(rootView, id);
            if (tvEndPoint == null) {
                break missingId;
            }

            id = R.id.tvLicence;
            TextView tvLicence = ViewBindings.findChildViewById(rootView, id);
            if (tvLicence == null) {
                break missingId;
            }

            id = R.id.tvPreference;
            TextView tvPreference = ViewBindings.findChildViewById(rootView, id);
            if (tvPreference == null) {
                break missingId;
            }

            id = R.id.tvStartPoint;
            TextView tvStartPoint = ViewBindings.findChildViewById(rootView, id);
            if (tvStartPoint == null) {
                break missingId;
            }

            id = R.id.tvWaypointHint;
            TextView tvWaypointHint = ViewBindings.findChildViewById(rootView, id);
            if (tvWaypointHint == null) {
                break missingId;
            }

            id = R.id.waypointDotsContainer;
            LinearLayout waypointDotsContainer = ViewBindings.findChildViewById(rootView, id);
            if (waypointDotsContainer == null) {
                break missingId;
            }

            // The last lookup; once it returns a view, all nineteen children exist and the
            // constructor call below is reached.
            id = R.id.waypointsContainer;
            LinearLayout waypointsContainer = ViewBindings.findChildViewById(rootView, id);
            if (waypointsContainer == null) {
                break missingId;
            }

            // The same root is cast again for rootView and also passed as rootContainer, so the
            // first and thirteenth arguments are one object.
            return new FragmentRoutePlanBinding((FrameLayout) rootView, btnAddWaypoint, btnBack,
                    btnPlanRoute, btnSwap, cardTips, dividerLicence, layoutEndPoint, layoutLicence,
                    layoutPreference, layoutStartPoint, loadingOverlay, navBar, rootContainer,
                    tvEndPoint, tvLicence, tvPreference, tvStartPoint, tvWaypointHint,
                    waypointDotsContainer, waypointsContainer);
        }

        // getResourceName gives the "package:type/entry" form, so in the example above the message
        // ends in id/layoutLicence instead of a raw number.
        String missingIdName = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown even though bind is @NonNull: a missing view ends the
        // call and null is never returned.
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
