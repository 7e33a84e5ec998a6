/*
 * Binds the dialog_vip_purchase layout, whose LinearLayout root holds two MaterialButtons, two
 * MaterialCardViews and two TextViews, each exposed as a non-null final field. The inflate
 * overloads create the tree and delegate to bind. bind looks up the six ids in a fixed order and
 * either builds the binding through the private constructor or throws a NullPointerException
 * naming the first id not found.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class DialogVipPurchaseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnPurchase;

  @NonNull
  public final MaterialCardView cardMonthly;

  @NonNull
  public final MaterialCardView cardYearly;

  @NonNull
  public final TextView tvMonthlyPrice;

  @NonNull
  public final TextView tvYearlyPrice;

  private DialogVipPurchaseBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnPurchase,
      @NonNull MaterialCardView cardMonthly, @NonNull MaterialCardView cardYearly,
      @NonNull TextView tvMonthlyPrice, @NonNull TextView tvYearlyPrice) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnPurchase = btnPurchase;
    this.cardMonthly = cardMonthly;
    this.cardYearly = cardYearly;
    this.tvMonthlyPrice = tvMonthlyPrice;
    this.tvYearlyPrice = tvYearlyPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVipPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given layout params generated by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVipPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here so inflate returns the new root rather than the parent; attaching
    // happens below only when requested, and it then requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_vip_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVipPurchaseBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup jumps past the return to the throw below, with id still set to that view's id.
    // For example, when cardYearly is absent, btnCancel, btnPurchase and cardMonthly have been
    // found, id equals R.id.cardYearly, and tvMonthlyPrice and tvYearlyPrice are never looked up.
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnPurchase;
      MaterialButton btnPurchase = ViewBindings.findChildViewById(rootView, id);
      if (btnPurchase == null) {
        break missingId;
      }

      id = R.id.cardMonthly;
      MaterialCardView cardMonthly = ViewBindings.findChildViewById(rootView, id);
      if (cardMonthly == null) {
        break missingId;
      }

      id = R.id.cardYearly;
      MaterialCardView cardYearly = ViewBindings.findChildViewById(rootView, id);
      if (cardYearly == null) {
        break missingId;
      }

      id = R.id.tvMonthlyPrice;
      TextView tvMonthlyPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthlyPrice == null) {
        break missingId;
      }

      id = R.id.tvYearlyPrice;
      TextView tvYearlyPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvYearlyPrice == null) {
        break missingId;
      }

      // Reached only when all six views exist; throws ClassCastException if the root is not a
      // LinearLayout.
      return new DialogVipPurchaseBinding((LinearLayout) rootView, btnCancel, btnPurchase,
          cardMonthly, cardYearly, tvMonthlyPrice, tvYearlyPrice);
    }
    // getResourceName turns the failing id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
