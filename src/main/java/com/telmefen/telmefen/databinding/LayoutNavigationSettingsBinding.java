/*
 * Binds the views of the navigation settings layout (map orientation buttons, day and night mode
 * buttons and four simulator speed choices) to typed fields, so callers can reach them without
 * their own lookups. Both inflate methods end in bind, which looks up each required child by id in
 * a fixed order and passes the results to the private constructor. The object keeps no state
 * beyond these final view references, all taken from one inflated tree. If any required id is
 * absent, bind throws instead of returning a partial binding.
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
 * Instances come only from bind, so every public field holds a non-null view from the same tree as
 * getRoot.
 */
public final class LayoutNavigationSettingsBinding implements ViewBinding {
  /**
   * Top view of the bound tree; bind stores the same cast object here and in settingsOverlay.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The nine FrameLayout fields from here to btnSpeedVeryFast are the tappable containers; each
   * has an icon in the matching ic field and a label in the matching tv field or title and value
   * pair.
   */
  @NonNull
  public final FrameLayout btnCarUp;

  @NonNull
  public final FrameLayout btnDayAuto;

  @NonNull
  public final FrameLayout btnDayMode;

  @NonNull
  public final FrameLayout btnNightMode;

  @NonNull
  public final FrameLayout btnNorthUp;

  @NonNull
  public final FrameLayout btnSpeedFast;

  @NonNull
  public final FrameLayout btnSpeedNormal;

  @NonNull
  public final FrameLayout btnSpeedSlow;

  @NonNull
  public final FrameLayout btnSpeedVeryFast;

  /**
   * Icon views, one per button container above, matched by the suffix after the prefix.
   */
  @NonNull
  public final ImageView icCarUp;

  @NonNull
  public final ImageView icDayAuto;

  @NonNull
  public final ImageView icDayMode;

  @NonNull
  public final ImageView icNightMode;

  @NonNull
  public final ImageView icNorthUp;

  @NonNull
  public final ImageView icSpeedFast;

  @NonNull
  public final ImageView icSpeedNormal;

  @NonNull
  public final ImageView icSpeedSlow;

  @NonNull
  public final ImageView icSpeedVeryFast;

  /**
   * Same object as rootView, since bind assigns the cast root view rather than looking up a child;
   * changes to either reference act on one view.
   */
  @NonNull
  public final FrameLayout settingsOverlay;

  /**
   * LinearLayout grouping the speed choices; hiding it through this field affects all four speed
   * buttons together.
   */
  @NonNull
  public final LinearLayout simulatorSpeedSection;

  /**
   * Single labels for the orientation and day or night buttons; the speed buttons use separate
   * title and value fields instead.
   */
  @NonNull
  public final TextView tvCarUp;

  @NonNull
  public final TextView tvDayAuto;

  @NonNull
  public final TextView tvDayMode;

  @NonNull
  public final TextView tvNightMode;

  @NonNull
  public final TextView tvNorthUp;

  /**
   * Each speed option has two text views, a title and a value, so the four options take eight
   * fields from here to tvSpeedVeryFastValue.
   */
  @NonNull
  public final TextView tvSpeedFastTitle;

  @NonNull
  public final TextView tvSpeedFastValue;

  @NonNull
  public final TextView tvSpeedNormalTitle;

  @NonNull
  public final TextView tvSpeedNormalValue;

  @NonNull
  public final TextView tvSpeedSlowTitle;

  @NonNull
  public final TextView tvSpeedSlowValue;

  @NonNull
  public final TextView tvSpeedVeryFastTitle;

  @NonNull
  public final TextView tvSpeedVeryFastValue;

  /**
   * Private so that only bind, after checking every lookup, can build an instance; arguments are
   * stored without further checks.
   */
  private LayoutNavigationSettingsBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnCarUp, @NonNull FrameLayout btnDayAuto,
      @NonNull FrameLayout btnDayMode, @NonNull FrameLayout btnNightMode,
      @NonNull FrameLayout btnNorthUp, @NonNull FrameLayout btnSpeedFast,
      @NonNull FrameLayout btnSpeedNormal, @NonNull FrameLayout btnSpeedSlow,
      @NonNull FrameLayout btnSpeedVeryFast, @NonNull ImageView icCarUp,
      @NonNull ImageView icDayAuto, @NonNull ImageView icDayMode,
      @NonNull ImageView icNightMode, @NonNull ImageView icNorthUp,
      @NonNull ImageView icSpeedFast, @NonNull ImageView icSpeedNormal,
      @NonNull ImageView icSpeedSlow, @NonNull ImageView icSpeedVeryFast,
      @NonNull FrameLayout settingsOverlay, @NonNull LinearLayout simulatorSpeedSection,
      @NonNull TextView tvCarUp, @NonNull TextView tvDayAuto, @NonNull TextView tvDayMode,
      @NonNull TextView tvNightMode, @NonNull TextView tvNorthUp,
      @NonNull TextView tvSpeedFastTitle, @NonNull TextView tvSpeedFastValue,
      @NonNull TextView tvSpeedNormalTitle, @NonNull TextView tvSpeedNormalValue,
      @NonNull TextView tvSpeedSlowTitle, @NonNull TextView tvSpeedSlowValue,
      @NonNull TextView tvSpeedVeryFastTitle, @NonNull TextView tvSpeedVeryFastValue) {
    // Each argument goes straight into its field with no copying or wrapping.
    this.rootView = rootView;
    this.btnCarUp = btnCarUp;
    this.btnDayAuto = btnDayAuto;
    this.btnDayMode = btnDayMode;
    this.btnNightMode = btnNightMode;
    this.btnNorthUp = btnNorthUp;
    this.btnSpeedFast = btnSpeedFast;
    this.btnSpeedNormal = btnSpeedNormal;
    this.btnSpeedSlow = btnSpeedSlow;
    this.btnSpeedVeryFast = btnSpeedVeryFast;
    this.icCarUp = icCarUp;
    this.icDayAuto = icDayAuto;
    this.icDayMode = icDayMode;
    this.icNightMode = icNightMode;
    this.icNorthUp = icNorthUp;
    this.icSpeedFast = icSpeedFast;
    this.icSpeedNormal = icSpeedNormal;
    this.icSpeedSlow = icSpeedSlow;
    this.icSpeedVeryFast = icSpeedVeryFast;
    this.settingsOverlay = settingsOverlay;
    this.simulatorSpeedSection = simulatorSpeedSection;
    this.tvCarUp = tvCarUp;
    this.tvDayAuto = tvDayAuto;
    this.tvDayMode = tvDayMode;
    this.tvNightMode = tvNightMode;
    this.tvNorthUp = tvNorthUp;
    this.tvSpeedFastTitle = tvSpeedFastTitle;
    this.tvSpeedFastValue = tvSpeedFastValue;
    this.tvSpeedNormalTitle = tvSpeedNormalTitle;
    this.tvSpeedNormalValue = tvSpeedNormalValue;
    this.tvSpeedSlowTitle = tvSpeedSlowTitle;
    this.tvSpeedSlowValue = tvSpeedSlowValue;
    this.tvSpeedVeryFastTitle = tvSpeedVeryFastTitle;
    this.tvSpeedVeryFastValue = tvSpeedVeryFastValue;
  }

  /**
   * Returns the FrameLayout root that bind was given, narrowed from View by the cast in bind.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the tree is inflated detached and the caller must add getRoot
   * to a container itself.
   */
  @NonNull
  public static LayoutNavigationSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it receives the root through
   * addView.
   */
  @NonNull
  public static LayoutNavigationSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent without
    // attaching; the attach step is done separately afterwards so that it happens just once.
    View root = inflater.inflate(R.layout.layout_navigation_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing id can throw after the view has already
    // been added to parent.
    return bind(root);
  }

  /**
   * Works on any already-inflated view, but it succeeds only if rootView is a FrameLayout and
   * contains every id below among its descendants.
   */
  @NonNull
  public static LayoutNavigationSettingsBinding bind(@NonNull View rootView) {
    // The first missing child view breaks out with its id for the error message.
    int id;
    missingId: {
      // id is reassigned before each lookup so that, at a break, it names the view just looked
      // for; for example, if both btnDayMode and tvCarUp are absent, btnDayMode is checked first
      // and is the one reported.
      id = R.id.btnCarUp;
      // findChildViewById searches the children of rootView for the id and gives null when none
      // matches, which the check below turns into the error path.
      FrameLayout btnCarUp = ViewBindings.findChildViewById(rootView, id);
      if (btnCarUp == null) {
        break missingId;
      }

      id = R.id.btnDayAuto;
      FrameLayout btnDayAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnDayAuto == null) {
        break missingId;
      }

      id = R.id.btnDayMode;
      FrameLayout btnDayMode = ViewBindings.findChildViewById(rootView, id);
      if (btnDayMode == null) {
        break missingId;
      }

      id = R.id.btnNightMode;
      FrameLayout btnNightMode = ViewBindings.findChildViewById(rootView, id);
      if (btnNightMode == null) {
        break missingId;
      }

      id = R.id.btnNorthUp;
      FrameLayout btnNorthUp = ViewBindings.findChildViewById(rootView, id);
      if (btnNorthUp == null) {
        break missingId;
      }

      id = R.id.btnSpeedFast;
      FrameLayout btnSpeedFast = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedFast == null) {
        break missingId;
      }

      id = R.id.btnSpeedNormal;
      FrameLayout btnSpeedNormal = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedNormal == null) {
        break missingId;
      }

      id = R.id.btnSpeedSlow;
      FrameLayout btnSpeedSlow = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedSlow == null) {
        break missingId;
      }

      id = R.id.btnSpeedVeryFast;
      FrameLayout btnSpeedVeryFast = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedVeryFast == null) {
        break missingId;
      }

      // The icon lookups follow the same order as the buttons, so a layout missing only icNorthUp
      // reports that id after all nine buttons have been found.
      id = R.id.icCarUp;
      ImageView icCarUp = ViewBindings.findChildViewById(rootView, id);
      if (icCarUp == null) {
        break missingId;
      }

      id = R.id.icDayAuto;
      ImageView icDayAuto = ViewBindings.findChildViewById(rootView, id);
      if (icDayAuto == null) {
        break missingId;
      }

      id = R.id.icDayMode;
      ImageView icDayMode = ViewBindings.findChildViewById(rootView, id);
      if (icDayMode == null) {
        break missingId;
      }

      id = R.id.icNightMode;
      ImageView icNightMode = ViewBindings.findChildViewById(rootView, id);
      if (icNightMode == null) {
        break missingId;
      }

      id = R.id.icNorthUp;
      ImageView icNorthUp = ViewBindings.findChildViewById(rootView, id);
      if (icNorthUp == null) {
        break missingId;
      }

      id = R.id.icSpeedFast;
      ImageView icSpeedFast = ViewBindings.findChildViewById(rootView, id);
      if (icSpeedFast == null) {
        break missingId;
      }

      id = R.id.icSpeedNormal;
      ImageView icSpeedNormal = ViewBindings.findChildViewById(rootView, id);
      if (icSpeedNormal == null) {
        break missingId;
      }

      id = R.id.icSpeedSlow;
      ImageView icSpeedSlow = ViewBindings.findChildViewById(rootView, id);
      if (icSpeedSlow == null) {
        break missingId;
      }

      id = R.id.icSpeedVeryFast;
      ImageView icSpeedVeryFast = ViewBindings.findChildViewById(rootView, id);
      if (icSpeedVeryFast == null) {
        break missingId;
      }

      // No lookup here: the root itself is the overlay, and this cast throws ClassCastException if
      // the inflated root is not a FrameLayout, before any later id is checked.
      FrameLayout settingsOverlay = (FrameLayout) rootView;

      // The speed section is checked before the text views, so a layout that lacks both this
      // section and its labels reports simulatorSpeedSection.
      id = R.id.simulatorSpeedSection;
      LinearLayout simulatorSpeedSection = ViewBindings.findChildViewById(rootView, id);
      if (simulatorSpeedSection == null) {
        break missingId;
      }

      id = R.id.tvCarUp;
      TextView tvCarUp = ViewBindings.findChildViewById(rootView, id);
      if (tvCarUp == null) {
        break missingId;
      }

      id = R.id.tvDayAuto;
      TextView tvDayAuto = ViewBindings.findChildViewById(rootView, id);
      if (tvDayAuto == null) {
        break missingId;
      }

      id = R.id.tvDayMode;
      TextView tvDayMode = ViewBindings.findChildViewById(rootView, id);
      if (tvDayMode == null) {
        break missingId;
      }

      id = R.id.tvNightMode;
      TextView tvNightMode = ViewBindings.findChildViewById(rootView, id);
      if (tvNightMode == null) {
        break missingId;
      }

      id = R.id.tvNorthUp;
      TextView tvNorthUp = ViewBindings.findChildViewById(rootView, id);
      if (tvNorthUp == null) {
        break missingId;
      }

      // Title and value lookups alternate per speed option, fast, normal, slow and very fast, so
      // the first gap in that sequence decides the reported id.
      id = R.id.tvSpeedFastTitle;
      TextView tvSpeedFastTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedFastTitle == null) {
        break missingId;
      }

      id = R.id.tvSpeedFastValue;
      TextView tvSpeedFastValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedFastValue == null) {
        break missingId;
      }

      id = R.id.tvSpeedNormalTitle;
      TextView tvSpeedNormalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedNormalTitle == null) {
        break missingId;
      }

      id = R.id.tvSpeedNormalValue;
      TextView tvSpeedNormalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedNormalValue == null) {
        break missingId;
      }

      id = R.id.tvSpeedSlowTitle;
      TextView tvSpeedSlowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedSlowTitle == null) {
        break missingId;
      }

      id = R.id.tvSpeedSlowValue;
      TextView tvSpeedSlowValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedSlowValue == null) {
        break missingId;
      }

      id = R.id.tvSpeedVeryFastTitle;
      TextView tvSpeedVeryFastTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedVeryFastTitle == null) {
        break missingId;
      }

      id = R.id.tvSpeedVeryFastValue;
      TextView tvSpeedVeryFastValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeedVeryFastValue == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view; rootView is cast again for the root field,
      // giving the same object as settingsOverlay.
      return new LayoutNavigationSettingsBinding((FrameLayout) rootView, btnCarUp, btnDayAuto,
          btnDayMode, btnNightMode, btnNorthUp, btnSpeedFast, btnSpeedNormal, btnSpeedSlow,
          btnSpeedVeryFast, icCarUp, icDayAuto, icDayMode, icNightMode, icNorthUp, icSpeedFast,
          icSpeedNormal, icSpeedSlow, icSpeedVeryFast, settingsOverlay, simulatorSpeedSection,
          tvCarUp, tvDayAuto, tvDayMode, tvNightMode, tvNorthUp, tvSpeedFastTitle,
          tvSpeedFastValue, tvSpeedNormalTitle, tvSpeedNormalValue, tvSpeedSlowTitle,
          tvSpeedSlowValue, tvSpeedVeryFastTitle, tvSpeedVeryFastValue);
    }
    // Reached only through a break, with id still holding the failed lookup; getResourceName turns
    // it into the full resource name with package, type and entry, so the message shows a readable
    // name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown because the fields are declared non-null; callers get no
    // partial binding and should treat it as a mismatch between this class and the layout file.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
