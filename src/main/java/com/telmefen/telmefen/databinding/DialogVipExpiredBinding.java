/*
 * Binds the dialog_vip_expired layout, whose LinearLayout root must contain a Button with id
 * btnConfirm. The inflate overloads create that view tree and hand it to bind, which resolves the
 * one child and builds the instance.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

public final class DialogVipExpiredBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  private DialogVipExpiredBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVipExpiredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVipExpiredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so inflate returns the new root, not the parent, and that root is what gets
    // bound. Passing a true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_vip_expired, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVipExpiredBinding bind(@NonNull View rootView) {
    int id = R.id.btnConfirm;
    Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
    // With only one view to find, the failure path sits inline rather than in a labeled block, and
    // the message carries btnConfirm's resource name.
    if (btnConfirm == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException unless the root is a LinearLayout.
    return new DialogVipExpiredBinding((LinearLayout) rootView, btnConfirm);
  }
}
