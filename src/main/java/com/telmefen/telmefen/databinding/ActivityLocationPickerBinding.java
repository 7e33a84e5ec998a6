/*
 * Binds the location picker screen's views to typed fields: search input, history and
 * search-result lists, and the panels shown for empty, history and searching states. The binding
 * only holds these views; it sets no adapters, listeners or visibility, so the owning screen
 * drives all of that. Either inflate method inflates the layout and passes the root to bind. bind
 * looks up each required child in a fixed order and throws a NullPointerException naming the first
 * missing id, or else builds an instance whose fields never change.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;

/**
 * ViewBinding for activity_location_picker.xml
 */
public final class ActivityLocationPickerBinding implements ViewBinding {
    /**
     * Private and reached through getRoot; the public root field is the same object.
     */
    @NonNull private final LinearLayout rootView;

    @NonNull public final LinearLayout btnBack;

    @NonNull public final LinearLayout btnMapPicker;

    @NonNull public final LinearLayout btnMyLocation;

    @NonNull public final EditText etSearch;

    @NonNull public final ImageView ivClearSearch;

    @NonNull public final LinearLayout layoutEmpty;

    @NonNull public final LinearLayout layoutHistory;

    @NonNull public final LinearLayout layoutSearching;

    /**
     * Set in bind by casting the root, not by an id lookup.
     */
    @NonNull public final LinearLayout root;

    /**
     * Only the view is held; adapter and layout manager are left for the caller to set.
     */
    @NonNull public final RecyclerView rvHistory;

    @NonNull public final RecyclerView rvSearchResults;

    @NonNull public final LinearLayout toolbar;

    @NonNull public final TextView tvClearHistory;

    @NonNull public final TextView tvSearchingHint;

    @NonNull public final TextView tvTitle;

    /**
     * Only bind calls this, after checking every view for null; each field is final and assigned
     * once.
     */
    private ActivityLocationPickerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnBack,
                                          @NonNull LinearLayout btnMapPicker,
                                          @NonNull LinearLayout btnMyLocation, @NonNull EditText etSearch,
                                          @NonNull ImageView ivClearSearch, @NonNull LinearLayout layoutEmpty,
                                          @NonNull LinearLayout layoutHistory,
                                          @NonNull LinearLayout layoutSearching, @NonNull LinearLayout root,
                                          @NonNull RecyclerView rvHistory, @NonNull RecyclerView rvSearchResults,
                                          @NonNull LinearLayout toolbar, @NonNull TextView tvClearHistory,
                                          @NonNull TextView tvSearchingHint, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnMapPicker = btnMapPicker;
        this.btnMyLocation = btnMyLocation;
        this.etSearch = etSearch;
        this.ivClearSearch = ivClearSearch;
        this.layoutEmpty = layoutEmpty;
        this.layoutHistory = layoutHistory;
        this.layoutSearching = layoutSearching;
        this.root = root;
        this.rvHistory = rvHistory;
        this.rvSearchResults = rvSearchResults;
        this.toolbar = toolbar;
        this.tvClearHistory = tvClearHistory;
        this.tvSearchingHint = tvSearchingHint;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the root given to bind, not a new view.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent nothing is attached, so the caller must add getRoot to a window or
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
                                                        @Nullable ViewGroup parent, boolean attachToParent) {
        // False makes the inflater return the layout root rather than the parent, which is what
        // bind expects; the optional parent still supplies layout params.
        View root = inflater.inflate(R.layout.activity_location_picker, parent, false);
        // Requires a non-null parent, since addView is called on it without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLocationPickerBinding bind(@NonNull View rootView) {
        // Tracks the id of the current lookup so the throw after the block can name the view that
        // failed.
        int id;
        // Any break jumps past the return to the throw, so the constructor runs only when all
        // fifteen child lookups succeed.
        missingId:
        {
            id = R.id.btnBack;
            // A null here means the layout has no view with this id; the lookup order below fixes
            // which id is reported when more than one is absent.
            LinearLayout btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnMapPicker;
            LinearLayout btnMapPicker = ViewBindings.findChildViewById(rootView, id);
            if (btnMapPicker == null) {
                break missingId;
            }

            id = R.id.btnMyLocation;
            LinearLayout btnMyLocation = ViewBindings.findChildViewById(rootView, id);
            if (btnMyLocation == null) {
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

            id = R.id.layoutEmpty;
            LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
            if (layoutEmpty == null) {
                break missingId;
            }

            id = R.id.layoutHistory;
            LinearLayout layoutHistory = ViewBindings.findChildViewById(rootView, id);
            if (layoutHistory == null) {
                break missingId;
            }

            id = R.id.layoutSearching;
            LinearLayout layoutSearching = ViewBindings.findChildViewById(rootView, id);
            if (layoutSearching == null) {
                break missingId;
            }

            // The root is cast, not searched for; a root that is not a LinearLayout throws
            // ClassCastException here instead of reaching the missing-id error.
            LinearLayout root = (LinearLayout) rootView;

            id = R.id.rvHistory;
            RecyclerView rvHistory = ViewBindings.findChildViewById(rootView, id);
            if (rvHistory == null) {
                break missingId;
            }

            id = R.id.rvSearchResults;
            RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
            if (rvSearchResults == null) {
                break missingId;
            }

            id = R.id.toolbar;
            LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvClearHistory;
            TextView tvClearHistory = ViewBindings.findChildViewById(rootView, id);
            if (tvClearHistory == null) {
                break missingId;
            }

            id = R.id.tvSearchingHint;
            TextView tvSearchingHint = ViewBindings.findChildViewById(rootView, id);
            if (tvSearchingHint == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root is passed both as rootView and as root, so the two fields share one
            // reference.
            return new ActivityLocationPickerBinding((LinearLayout) rootView, btnBack, btnMapPicker,
                    btnMyLocation, etSearch, ivClearSearch, layoutEmpty, layoutHistory, layoutSearching, root,
                    rvHistory, rvSearchResults, toolbar, tvClearHistory, tvSearchingHint, tvTitle);
        }
        // getResourceName gives "package:type/entry", for example
        // "com.telmefen.telmefen:id/etSearch" if that view were missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Unchecked, so it propagates out of both inflate methods unless a caller catches it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
