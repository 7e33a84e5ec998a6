/*
 * Binds the fragment_map_main layout: a FrameLayout root whose fifteen named descendants,
 * including an AMap MapView, a RecyclerView, an EditText, a FloatingActionButton and two
 * FrameLayout overlays, are exposed as non-null final fields. The inflate overloads create the
 * tree and pass it to bind, and bind can also be called on a root the caller already inflated.
 * bind resolves the ids one by one in a fixed order and calls the private constructor only after
 * all fifteen succeed, so it never returns a partly filled binding. A layout lacking any of these
 * ids makes bind throw a NullPointerException naming the first missing one.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;
import com.telmefen.telmefen.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentMapMainBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; bind casts the supplied root to FrameLayout to fill
   * it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomButtonsContainer;

  @NonNull
  public final FloatingActionButton btnLocation;

  @NonNull
  public final LinearLayout btnMine;

  @NonNull
  public final LinearLayout btnRoutePlan;

  @NonNull
  public final LinearLayout btnStartNavi;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ImageView ivClearSearch;

  @NonNull
  public final ImageView ivNaviIcon;

  @NonNull
  public final FrameLayout loadingOverlay;

  /**
   * Held as a plain reference; this class makes no calls on the MapView, so any lifecycle handling
   * falls to whoever owns the binding.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final LinearLayout searchContainer;

  @NonNull
  public final TextView tvCancelSearch;

  @NonNull
  public final TextView tvNaviText;

  @NonNull
  public final FrameLayout verifyRouteOverlay;

  private FragmentMapMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomButtonsContainer, @NonNull FloatingActionButton btnLocation,
      @NonNull LinearLayout btnMine, @NonNull LinearLayout btnRoutePlan,
      @NonNull LinearLayout btnStartNavi, @NonNull EditText etSearch,
      @NonNull ImageView ivClearSearch, @NonNull ImageView ivNaviIcon,
      @NonNull FrameLayout loadingOverlay, @NonNull MapView mapView,
      @NonNull RecyclerView rvSearchResults, @NonNull LinearLayout searchContainer,
      @NonNull TextView tvCancelSearch, @NonNull TextView tvNaviText,
      @NonNull FrameLayout verifyRouteOverlay) {
    this.rootView = rootView;
    this.bottomButtonsContainer = bottomButtonsContainer;
    this.btnLocation = btnLocation;
    this.btnMine = btnMine;
    this.btnRoutePlan = btnRoutePlan;
    this.btnStartNavi = btnStartNavi;
    this.etSearch = etSearch;
    this.ivClearSearch = ivClearSearch;
    this.ivNaviIcon = ivNaviIcon;
    this.loadingOverlay = loadingOverlay;
    this.mapView = mapView;
    this.rvSearchResults = rvSearchResults;
    this.searchContainer = searchContainer;
    this.tvCancelSearch = tvCancelSearch;
    this.tvNaviText = tvNaviText;
    this.verifyRouteOverlay = verifyRouteOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMapMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is used, so the root is inflated detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMapMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the root of fragment_map_main itself rather than the
    // parent, which bind needs; a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_map_main, parent, false);
    // A true attachToParent with a null parent throws at addView, so the two arguments must be
    // paired.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMapMainBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so after a break it identifies the view that
    // was not found.
    int id;
    // Order matters for error reporting: lookups run from bottomButtonsContainer to
    // verifyRouteOverlay and stop at the first null. For example, if only mapView is absent, the
    // first nine lookups succeed, id becomes R.id.mapView, and rvSearchResults through
    // verifyRouteOverlay are never searched.
    missingId: {
      id = R.id.bottomButtonsContainer;
      LinearLayout bottomButtonsContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomButtonsContainer == null) {
        break missingId;
      }

      id = R.id.btnLocation;
      FloatingActionButton btnLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnLocation == null) {
        break missingId;
      }

      id = R.id.btnMine;
      LinearLayout btnMine = ViewBindings.findChildViewById(rootView, id);
      if (btnMine == null) {
        break missingId;
      }

      id = R.id.btnRoutePlan;
      LinearLayout btnRoutePlan = ViewBindings.findChildViewById(rootView, id);
      if (btnRoutePlan == null) {
        break missingId;
      }

      id = R.id.btnStartNavi;
      LinearLayout btnStartNavi = ViewBindings.findChildViewById(rootView, id);
      if (btnStartNavi == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.ivClearSearch;
      ImageView ivClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivClearSearch == null) {
        break missingId;
      }

      id = R.id.ivNaviIcon;
      ImageView ivNaviIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNaviIcon == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.rvSearchResults;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.searchContainer;
      LinearLayout searchContainer = ViewBindings.findChildViewById(rootView, id);
      if (searchContainer == null) {
        break missingId;
      }

      id = R.id.tvCancelSearch;
      TextView tvCancelSearch = ViewBindings.findChildViewById(rootView, id);
      if (tvCancelSearch == null) {
        break missingId;
      }

      id = R.id.tvNaviText;
      TextView tvNaviText = ViewBindings.findChildViewById(rootView, id);
      if (tvNaviText == null) {
        break missingId;
      }

      id = R.id.verifyRouteOverlay;
      FrameLayout verifyRouteOverlay = ViewBindings.findChildViewById(rootView, id);
      if (verifyRouteOverlay == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; throws ClassCastException if the root is not
      // a FrameLayout.
      return new FragmentMapMainBinding((FrameLayout) rootView, bottomButtonsContainer, btnLocation,
          btnMine, btnRoutePlan, btnStartNavi, etSearch, ivClearSearch, ivNaviIcon, loadingOverlay,
          mapView, rvSearchResults, searchContainer, tvCancelSearch, tvNaviText,
          verifyRouteOverlay);
    }
    // Runs only after a break. The local missingId string shares the label's name without
    // conflict, since Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
