/*
 * Inflates or wraps the dialog_plan_result layout and exposes its nine named child views as typed
 * final fields, with the FrameLayout root returned by getRoot. Both inflate overloads end in bind,
 * which resolves every id and builds the instance through the private constructor, so an instance
 * never holds a null view. A caller can inflate fresh views or pass an already inflated root to
 * bind. Either way, a layout that lacks any expected id fails at once with a NullPointerException
 * naming that id.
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

public final class DialogPlanResultBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; bind fills it by casting the supplied root to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final View divider1;

  @NonNull
  public final ImageView ivStatusIcon;

  @NonNull
  public final LinearLayout layoutDistanceTime;

  @NonNull
  public final LinearLayout layoutSegments;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvFailReason;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  private DialogPlanResultBinding(@NonNull FrameLayout rootView, @NonNull TextView btnConfirm,
      @NonNull View divider1, @NonNull ImageView ivStatusIcon,
      @NonNull LinearLayout layoutDistanceTime, @NonNull LinearLayout layoutSegments,
      @NonNull TextView tvDistance, @NonNull TextView tvFailReason, @NonNull TextView tvTime,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.divider1 = divider1;
    this.ivStatusIcon = ivStatusIcon;
    this.layoutDistanceTime = layoutDistanceTime;
    this.layoutSegments = layoutSegments;
    this.tvDistance = tvDistance;
    this.tvFailReason = tvFailReason;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlanResultBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is inflated detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlanResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the new root rather than the
    // parent, and that root is what bind needs; the parent is still passed so it can supply layout
    // params.
    View root = inflater.inflate(R.layout.dialog_plan_result, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlanResultBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found, which the error message relies on.
    int id;
    // Lookups run in declaration order and the first null breaks out of this block, skipping the
    // return; e.g. if btnConfirm and divider1 are found but ivStatusIcon is not, id is
    // R.id.ivStatusIcon at the break and the later six lookups never run.
    missingId: {
      id = R.id.btnConfirm;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.ivStatusIcon;
      ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusIcon == null) {
        break missingId;
      }

      id = R.id.layoutDistanceTime;
      LinearLayout layoutDistanceTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutDistanceTime == null) {
        break missingId;
      }

      id = R.id.layoutSegments;
      LinearLayout layoutSegments = ViewBindings.findChildViewById(rootView, id);
      if (layoutSegments == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvFailReason;
      TextView tvFailReason = ViewBindings.findChildViewById(rootView, id);
      if (tvFailReason == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeed; the cast throws ClassCastException if rootView
      // is not a FrameLayout.
      return new DialogPlanResultBinding((FrameLayout) rootView, btnConfirm, divider1, ivStatusIcon,
          layoutDistanceTime, layoutSegments, tvDistance, tvFailReason, tvTime, tvTitle);
    }
    // Runs only after a break and turns the numeric id into its resource name for a readable
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
