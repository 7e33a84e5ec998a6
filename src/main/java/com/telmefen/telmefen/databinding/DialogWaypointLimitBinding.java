/*
 * Binds the dialog_waypoint_limit layout, whose CardView root contains four TextViews exposed as
 * non-null final fields. Both inflate overloads produce the view tree and pass it to bind. bind
 * resolves all four ids before calling the private constructor, so every public field is set once
 * an instance exists.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

public final class DialogWaypointLimitBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnRealtimeNavi;

  @NonNull
  public final TextView btnSimulatorNavi;

  @NonNull
  public final TextView tvSegmentCount;

  private DialogWaypointLimitBinding(@NonNull CardView rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnRealtimeNavi, @NonNull TextView btnSimulatorNavi,
      @NonNull TextView tvSegmentCount) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnRealtimeNavi = btnRealtimeNavi;
    this.btnSimulatorNavi = btnSimulatorNavi;
    this.tvSegmentCount = tvSegmentCount;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWaypointLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWaypointLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new CardView root instead of the parent, which is
    // what bind needs. addView below attaches it only when asked, and then parent must be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_waypoint_limit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWaypointLimitBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go btnCancel, btnRealtimeNavi, btnSimulatorNavi, tvSegmentCount, and the first null
    // breaks here with id still holding that view's id. For example, a missing btnSimulatorNavi
    // leaves tvSegmentCount unchecked and puts btnSimulatorNavi's name in the message.
    missingId: {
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

      id = R.id.tvSegmentCount;
      TextView tvSegmentCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSegmentCount == null) {
        break missingId;
      }

      // Reached only when all four views were found; the cast requires the layout root to be a
      // CardView.
      return new DialogWaypointLimitBinding((CardView) rootView, btnCancel, btnRealtimeNavi,
          btnSimulatorNavi, tvSegmentCount);
    }
    // Runs only after a break, using the id the failed lookup left behind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
