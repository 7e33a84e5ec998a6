/*
 * Binds bottom_sheet_picker: a LinearLayout root with a title, a cancel TextView and two
 * LinearLayouts named optionsContainer and optionsList. inflate builds the tree and bind looks up
 * the four ids in order. A missing id throws a NullPointerException naming it, and only a full
 * lookup builds an instance. The two option layouts are separate lookups, each checked on its own.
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
 * 选择器底部弹窗 ViewBinding 类
 */
public final class BottomSheetPickerBinding implements ViewBinding {
    
    /**
     * Returned by getRoot; every public field is found below this view.
     */
    @NonNull
    private final LinearLayout rootView;

    /** 取消按钮 */
    @NonNull
    public final TextView btnCancel;

    /** 选项容器 */
    @NonNull
    public final LinearLayout optionsContainer;

    /** 选项列表 */
    @NonNull
    public final LinearLayout optionsList;

    /** 标题 */
    @NonNull
    public final TextView tvTitle;

    /**
     * Private; instances exist only after bind has checked all four views.
     */
    private BottomSheetPickerBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView btnCancel,
            @NonNull LinearLayout optionsContainer,
            @NonNull LinearLayout optionsList,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.optionsContainer = optionsContainer;
        this.optionsList = optionsList;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the root typed as LinearLayout rather than View.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * 膨胀 bottom_sheet_picker.xml 布局
     * @param inflater LayoutInflater 实例
     * @return BottomSheetPickerBinding 实例
     */
    @NonNull
    public static BottomSheetPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attach, so the returned root is detached and its XML layout params are
        // not built for any parent.
        return inflate(inflater, null, false);
    }

    /**
     * 膨胀 bottom_sheet_picker.xml 布局
     * @param inflater LayoutInflater 实例
     * @param parent 父视图，可为 null
     * @param attachToParent 是否附加到父视图
     * @return BottomSheetPickerBinding 实例
     */
    @NonNull
    public static BottomSheetPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false so the result is the layout root; parent, when given, only
        // shapes that root's layout params.
        View root = inflater.inflate(R.layout.bottom_sheet_picker, parent, false);
        // Adds the root to parent by hand; a true flag with a null parent fails here.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * 从现有视图绑定 BottomSheetPickerBinding 实例
     * @param rootView 根视图
     * @return BottomSheetPickerBinding 实例，如果无法绑定则抛出 NullPointerException
     */
    @NonNull
    public static BottomSheetPickerBinding bind(@NonNull View rootView) {
        // Tracks the id being looked up, so the throw below can report which one was missing.
        int id;
        missingId: {
            id = R.id.btnCancel;
            TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            // optionsContainer and optionsList are both LinearLayouts under different ids; if
            // either is absent, no binding is built.
            id = R.id.optionsContainer;
            LinearLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
            if (optionsContainer == null) {
                break missingId;
            }

            id = R.id.optionsList;
            LinearLayout optionsList = ViewBindings.findChildViewById(rootView, id);
            if (optionsList == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout root is not a LinearLayout.
            return new BottomSheetPickerBinding((LinearLayout) rootView, btnCancel, optionsContainer, optionsList,
                    tvTitle);
        }

        // getResourceName turns the failing id into a readable name such as one ending in
        // id/tvTitle.
        String missingIdName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingIdName);
    }
}
