/*
 * Binds the camera detail screen's views to typed, non-null fields so callers can reach each one
 * without looking it up by id. A caller can use either inflate method, which inflates the layout
 * and hands the new root to bind. A caller can also pass a root it has already inflated straight
 * to bind. bind looks up every required view once and throws a NullPointerException naming the
 * first id it cannot find; otherwise it builds the binding through the private constructor. After
 * that, every field stays fixed for the life of the binding, and getRoot hands back the same root
 * view that bind received.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amap.api.maps.MapView;
import com.telmefen.telmefen.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * ViewBinding for activity_camera_detail.xml
 */
public final class ActivityCameraDetailBinding implements ViewBinding {
    /**
     * Kept private so getRoot is the interface's way to reach it; rootLayout exposes the very same
     * object publicly.
     */
    @NonNull private final CoordinatorLayout rootView;

    @NonNull public final LinearLayout btnBack;

    @NonNull public final MaterialButton btnViewStreet;

    @NonNull public final MaterialCardView cardImage;

    @NonNull public final LinearLayout commentsContainer;

    @NonNull public final LinearLayout emptyComments;

    @NonNull public final LinearLayout fabComment;

    @NonNull public final ImageView ivCameraPhoto;

    @NonNull public final LinearLayout loadingComments;

    /**
     * Held exactly as found; the binding forwards no lifecycle calls to this map view, so the
     * owning screen has to drive it.
     */
    @NonNull public final MapView mapView;

    /**
     * Not found by id: bind fills it by casting the root itself, so it is the same reference as
     * rootView.
     */
    @NonNull public final CoordinatorLayout rootLayout;

    @NonNull public final NestedScrollView scrollView;

    @NonNull public final LinearLayout toolbar;

    @NonNull public final TextView tvCameraName;

    @NonNull public final TextView tvDiscoveryTime;

    /**
     * Private, so the only way to get an instance is bind, which has already rejected any null
     * view; every field is final and set once here.
     */
    private ActivityCameraDetailBinding(@NonNull CoordinatorLayout rootView,
                                         @NonNull LinearLayout btnBack,
                                         @NonNull MaterialButton btnViewStreet,
                                         @NonNull MaterialCardView cardImage,
                                         @NonNull LinearLayout commentsContainer,
                                         @NonNull LinearLayout emptyComments,
                                         @NonNull LinearLayout fabComment,
                                         @NonNull ImageView ivCameraPhoto,
                                         @NonNull LinearLayout loadingComments,
                                         @NonNull MapView mapView,
                                         @NonNull CoordinatorLayout rootLayout,
                                         @NonNull NestedScrollView scrollView,
                                         @NonNull LinearLayout toolbar,
                                         @NonNull TextView tvCameraName,
                                         @NonNull TextView tvDiscoveryTime) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnViewStreet = btnViewStreet;
        this.cardImage = cardImage;
        this.commentsContainer = commentsContainer;
        this.emptyComments = emptyComments;
        this.fabComment = fabComment;
        this.ivCameraPhoto = ivCameraPhoto;
        this.loadingComments = loadingComments;
        this.mapView = mapView;
        this.rootLayout = rootLayout;
        this.scrollView = scrollView;
        this.toolbar = toolbar;
        this.tvCameraName = tvCameraName;
        this.tvDiscoveryTime = tvDiscoveryTime;
    }

    /**
     * Returns the field itself, so changes made through it act on the live layout rather than on a
     * separate view.
     */
    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and attaches nothing, so the caller must put getRoot into a window
     * or container itself.
     */
    @NonNull
    public static ActivityCameraDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because addView is
     * called on it directly.
     */
    @NonNull
    public static ActivityCameraDetailBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false so the inflater returns the layout's own root rather than the
        // parent; the parent, if given, still supplies layout params, and attaching is done by
        // hand just below.
        View root = inflater.inflate(R.layout.activity_camera_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCameraDetailBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so when a break leaves the block it still names
        // the view that failed.
        int id;
        // Any break skips the return at the end of the block and falls through to the throw, so
        // reaching the return means every lookup succeeded.
        missingId:
        {
            id = R.id.btnBack;
            // A null result means the inflated layout has no view with this id; when several are
            // absent, the order of these lookups decides which id gets reported.
            LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnViewStreet;
            MaterialButton btnViewStreet = ViewBindings.findChildViewById(rootView, id);
            if (btnViewStreet == null) {
                break missingId;
            }

            id = R.id.cardImage;
            MaterialCardView cardImage = ViewBindings.findChildViewById(rootView, id);
            if (cardImage == null) {
                break missingId;
            }

            id = R.id.commentsContainer;
            LinearLayout commentsContainer = ViewBindings.findChildViewById(rootView, id);
            if (commentsContainer == null) {
                break missingId;
            }

            id = R.id.emptyComments;
            LinearLayout emptyComments = ViewBindings.findChildViewById(rootView, id);
            if (emptyComments == null) {
                break missingId;
            }

            id = R.id.fabComment;
            LinearLayout fabComment = ViewBindings.findChildViewById(rootView, id);
            if (fabComment == null) {
                break missingId;
            }

            id = R.id.ivCameraPhoto;
            ImageView ivCameraPhoto = ViewBindings.findChildViewById(rootView, id);
            if (ivCameraPhoto == null) {
                break missingId;
            }

            id = R.id.loadingComments;
            LinearLayout loadingComments = ViewBindings.findChildViewById(rootView, id);
            if (loadingComments == null) {
                break missingId;
            }

            id = R.id.mapView;
            MapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            // No lookup is needed because this is the root itself; a root of any other type fails
            // here with ClassCastException instead of the NullPointerException below.
            CoordinatorLayout rootLayout = (CoordinatorLayout) rootView;

            id = R.id.scrollView;
            NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvCameraName;
            TextView tvCameraName = ViewBindings.findChildViewById(rootView, id);
            if (tvCameraName == null) {
                break missingId;
            }

            id = R.id.tvDiscoveryTime;
            TextView tvDiscoveryTime = ViewBindings.findChildViewById(rootView, id);
            if (tvDiscoveryTime == null) {
                break missingId;
            }

            // The root is cast again for the private rootView field, so rootView and rootLayout
            // end up as one object.
            return new ActivityCameraDetailBinding((CoordinatorLayout) rootView, btnBack, btnViewStreet,
                    cardImage, commentsContainer, emptyComments, fabComment, ivCameraPhoto, loadingComments,
                    mapView, rootLayout, scrollView, toolbar, tvCameraName, tvDiscoveryTime);
        }
        // getResourceName returns "package:type/entry". A missing btnBack, for example, reports
        // "com.telmefen.telmefen:id/btnBack".
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is unchecked and also escapes from both inflate methods, since they end by
        // calling bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
