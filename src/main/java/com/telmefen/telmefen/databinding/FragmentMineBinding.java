/*
 * Gives typed access to the views of the fragment_mine layout. Both inflate overloads build that
 * layout and pass its root to bind, which finds each required child by id in a fixed order and
 * only then calls the private constructor, so every public field of a built instance refers to a
 * real view. Binding stops at the first absent id with a NullPointerException naming it, and a
 * root or child of another widget class throws ClassCastException. The root FrameLayout is held
 * twice, as rootView behind getRoot and as the public rootContainer.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * 我的 Fragment 的 ViewBinding 类
 */
public final class FragmentMineBinding implements ViewBinding {
    
    /**
     * The view this binding was created from. getRoot returns it, and it is the same object as the
     * rootContainer field.
     */
    @NonNull
    private final FrameLayout rootView;

    /** 关于 */
    @NonNull
    public final LinearLayout btnAbout;

    /** 返回按钮 */
    @NonNull
    public final TextView btnBack;

    /** 帮助中心 */
    @NonNull
    public final LinearLayout btnHelp;

    /** 退出登录按钮 */
    @NonNull
    public final TextView btnLogout;

    /** 刷新按钮 */
    @NonNull
    public final TextView btnRefresh;

    /** 登录按钮 */
    @NonNull
    public final TextView btnWechatLogin;

    /** 头像 */
    @NonNull
    public final ImageView ivAvatar;

    /** 已登录时的会员信息 */
    @NonNull
    public final LinearLayout layoutLoggedIn;

    /** 未登录时的登录入口 */
    @NonNull
    public final LinearLayout layoutNotLoggedIn;

    /** 加载遮罩 */
    @NonNull
    public final FrameLayout loadingOverlay;

    /** 顶部栏 */
    @NonNull
    public final LinearLayout navBar;

    /** 根布局 FrameLayout */
    @NonNull
    public final FrameLayout rootContainer;

    /** 加载提示文字 */
    @NonNull
    public final TextView tvLoadingText;

    /** 昵称 */
    @NonNull
    public final TextView tvNickname;

    /** 会员编号 */
    @NonNull
    public final TextView tvUserId;

    /** 会员到期时间 */
    @NonNull
    public final TextView tvVipDeadline;

    /** 是否会员 */
    @NonNull
    public final TextView tvVipStatus;

    private FragmentMineBinding(
            @NonNull FrameLayout rootView,
            @NonNull LinearLayout btnAbout,
            @NonNull TextView btnBack,
            @NonNull LinearLayout btnHelp,
            @NonNull TextView btnLogout,
            @NonNull TextView btnRefresh,
            @NonNull TextView btnWechatLogin,
            @NonNull ImageView ivAvatar,
            @NonNull LinearLayout layoutLoggedIn,
            @NonNull LinearLayout layoutNotLoggedIn,
            @NonNull FrameLayout loadingOverlay,
            @NonNull LinearLayout navBar,
            @NonNull FrameLayout rootContainer,
            @NonNull TextView tvLoadingText,
            @NonNull TextView tvNickname,
            @NonNull TextView tvUserId,
            @NonNull TextView tvVipDeadline,
            @NonNull TextView tvVipStatus) {
        // bind passes the same FrameLayout for rootView and rootContainer, so both fields reach
        // the root.
        this.rootView = rootView;
        this.btnAbout = btnAbout;
        this.btnBack = btnBack;
        this.btnHelp = btnHelp;
        this.btnLogout = btnLogout;
        this.btnRefresh = btnRefresh;
        this.btnWechatLogin = btnWechatLogin;
        this.ivAvatar = ivAvatar;
        this.layoutLoggedIn = layoutLoggedIn;
        this.layoutNotLoggedIn = layoutNotLoggedIn;
        this.loadingOverlay = loadingOverlay;
        this.navBar = navBar;
        this.rootContainer = rootContainer;
        this.tvLoadingText = tvLoadingText;
        this.tvNickname = tvNickname;
        this.tvUserId = tvUserId;
        this.tvVipDeadline = tvVipDeadline;
        this.tvVipStatus = tvVipStatus;
    }

    /**
     * Narrows the View return of ViewBinding.getRoot to FrameLayout, so callers get FrameLayout
     * methods without a cast.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 fragment_mine.xml 布局
     * @param inflater LayoutInflater 实例
     * @return FragmentMineBinding 实例
     */
    @NonNull
    public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater builds no layout params for the root; the container that
        // later adds it supplies them.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 fragment_mine.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return FragmentMineBinding 实例
     */
    @NonNull
    public static FragmentMineBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, parent must not be null, or addView throws. The inflater still
        // uses parent to build matching layout params.
        View root = inflater.inflate(R.layout.fragment_mine, parent, false);
        // The inflater above always gets false for attachToRoot, so it returns the layout's own
        // root rather than parent; adding the view by hand here keeps root as the view bind needs.
        if (attachToParent) {
            // The view joins parent before bind runs, so if bind throws, root stays in parent.
            parent.addView(root);
        }
        // Both overloads end here, so a layout lacking a required view fails at inflation instead
        // of at first field use.
        return bind(root);
    }

    /**
     * 从现有视图绑定 FragmentMineBinding 实例
     * @param rootView 根视图
     * @return FragmentMineBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static FragmentMineBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so the id whose lookup failed can still be read after
        // break leaves the block.
        int id;
        // The block either returns a binding from inside or is left by break; the statements after
        // its closing brace run only when a view is missing.
        missingId: {
            // Each step stores the id before looking it up, so at any break id holds exactly the
            // id that was not found.
            id = R.id.btnAbout;
            // findChildViewById searches beneath rootView and returns null when nothing matches;
            // its result is cast to the declared type on assignment, so a view with this id but
            // another class throws ClassCastException instead of breaking.
            LinearLayout btnAbout = ViewBindings.findChildViewById(rootView, id);
            if (btnAbout == null) {
                break missingId;
            }

            id = R.id.btnBack;
            TextView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnHelp;
            LinearLayout btnHelp = ViewBindings.findChildViewById(rootView, id);
            if (btnHelp == null) {
                break missingId;
            }

            id = R.id.btnLogout;
            TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout == null) {
                break missingId;
            }

            id = R.id.btnRefresh;
            TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }

            id = R.id.btnWechatLogin;
            TextView btnWechatLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnWechatLogin == null) {
                break missingId;
            }

            id = R.id.ivAvatar;
            ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
            if (ivAvatar == null) {
                break missingId;
            }

            id = R.id.layoutLoggedIn;
            LinearLayout layoutLoggedIn = ViewBindings.findChildViewById(rootView, id);
            if (layoutLoggedIn == null) {
                break missingId;
            }

            id = R.id.layoutNotLoggedIn;
            LinearLayout layoutNotLoggedIn = ViewBindings.findChildViewById(rootView, id);
            if (layoutNotLoggedIn == null) {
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

            id = R.id.tvLoadingText;
            TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingText == null) {
                break missingId;
            }

            // Example: if tvNickname is absent while every earlier view exists, the break leaves
            // id = R.id.tvNickname, and tvUserId, tvVipDeadline and tvVipStatus are never
            // searched, so only the first missing view is reported.
            id = R.id.tvNickname;
            TextView tvNickname = ViewBindings.findChildViewById(rootView, id);
            if (tvNickname == null) {
                break missingId;
            }

            id = R.id.tvUserId;
            TextView tvUserId = ViewBindings.findChildViewById(rootView, id);
            if (tvUserId == null) {
                break missingId;
            }

            id = R.id.tvVipDeadline;
            TextView tvVipDeadline = ViewBindings.findChildViewById(rootView, id);
            if (tvVipDeadline == null) {
                break missingId;
            }

            id = R.id.tvVipStatus;
            TextView tvVipStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvVipStatus == null) {
                break missingId;
            }

            // rootView is cast again here, and rootContainer holds the same reference, so the
            // first and thirteenth arguments are one object.
            return new FragmentMineBinding((FrameLayout) rootView, btnAbout, btnBack, btnHelp,
                    btnLogout, btnRefresh, btnWechatLogin, ivAvatar, layoutLoggedIn, layoutNotLoggedIn,
                    loadingOverlay, navBar, rootContainer, tvLoadingText, tvNickname, tvUserId,
                    tvVipDeadline, tvVipStatus);
        }

        // getResourceName turns the numeric id into its "package:type/entry" name, ending in
        // id/tvNickname for the case above, so the message names the view rather than a number.
        String missingIdName = rootView.getResources().getResourceName(id);
        // Thrown although bind is @NonNull: on a missing view the method never returns null.
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
