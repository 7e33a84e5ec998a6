/*
 * Binds the login screen's views to typed fields: two buttons, six code inputs and a loading
 * overlay with its text. No public field exposes the root, so getRoot is the way to reach it. Both
 * inflate methods inflate the layout and pass the result to bind. bind looks up each child in a
 * fixed order; it throws a NullPointerException naming the first missing id, or else builds a
 * binding whose fields never change.
 */
package com.telmefen.telmefen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmefen.telmefen.R;
import com.google.android.material.button.MaterialButton;

/**
 * ViewBinding for activity_login.xml
 */
public final class ActivityLoginBinding implements ViewBinding {
    /**
     * The layout root, reached only through getRoot.
     */
    @NonNull private final FrameLayout rootView;

    @NonNull public final MaterialButton btnCodeLogin;

    @NonNull public final MaterialButton btnDevLogin;

    /**
     * The code inputs are bound as six separate fields with no array, so code that handles all of
     * them must name etCode1 through etCode6 one by one.
     */
    @NonNull public final EditText etCode1;

    @NonNull public final EditText etCode2;

    @NonNull public final EditText etCode3;

    @NonNull public final EditText etCode4;

    @NonNull public final EditText etCode5;

    @NonNull public final EditText etCode6;

    /**
     * Found by id like the other children, so it is a view inside the root rather than the root
     * itself.
     */
    @NonNull public final FrameLayout loadingOverlay;

    @NonNull public final TextView tvLoadingText;

    /**
     * Only bind calls this, after every view has been checked for null; each field is final and
     * assigned once.
     */
    private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnCodeLogin,
                                 @NonNull MaterialButton btnDevLogin, @NonNull EditText etCode1,
                                 @NonNull EditText etCode2, @NonNull EditText etCode3, @NonNull EditText etCode4,
                                 @NonNull EditText etCode5, @NonNull EditText etCode6,
                                 @NonNull FrameLayout loadingOverlay, @NonNull TextView tvLoadingText) {
        this.rootView = rootView;
        this.btnCodeLogin = btnCodeLogin;
        this.btnDevLogin = btnDevLogin;
        this.etCode1 = etCode1;
        this.etCode2 = etCode2;
        this.etCode3 = etCode3;
        this.etCode4 = etCode4;
        this.etCode5 = etCode5;
        this.etCode6 = etCode6;
        this.loadingOverlay = loadingOverlay;
        this.tvLoadingText = tvLoadingText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the stored root, so changes made through it act on the live layout.
        return rootView;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given and nothing is attached; the caller must place getRoot itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent, boolean attachToParent) {
        // False makes the inflater return the layout root rather than the parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        // When this is true, parent must be non-null, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it still holds the id that failed.
        int id;
        // Breaking out of this block skips the return and lands on the throw, so reaching the
        // constructor means all ten lookups succeeded.
        missingId:
        {
            id = R.id.btnCodeLogin;
            // A null result means the inflated layout lacks this id; the order of the lookups
            // below sets which missing view gets reported.
            MaterialButton btnCodeLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnCodeLogin == null) {
                break missingId;
            }

            id = R.id.btnDevLogin;
            MaterialButton btnDevLogin = ViewBindings.findChildViewById(rootView, id);
            if (btnDevLogin == null) {
                break missingId;
            }

            id = R.id.etCode1;
            EditText etCode1 = ViewBindings.findChildViewById(rootView, id);
            if (etCode1 == null) {
                break missingId;
            }

            id = R.id.etCode2;
            EditText etCode2 = ViewBindings.findChildViewById(rootView, id);
            if (etCode2 == null) {
                break missingId;
            }

            id = R.id.etCode3;
            EditText etCode3 = ViewBindings.findChildViewById(rootView, id);
            if (etCode3 == null) {
                break missingId;
            }

            id = R.id.etCode4;
            EditText etCode4 = ViewBindings.findChildViewById(rootView, id);
            if (etCode4 == null) {
                break missingId;
            }

            id = R.id.etCode5;
            EditText etCode5 = ViewBindings.findChildViewById(rootView, id);
            if (etCode5 == null) {
                break missingId;
            }

            id = R.id.etCode6;
            EditText etCode6 = ViewBindings.findChildViewById(rootView, id);
            if (etCode6 == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.tvLoadingText;
            TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
            if (tvLoadingText == null) {
                break missingId;
            }

            // The root is cast rather than looked up; if it is not a FrameLayout, this throws
            // ClassCastException instead of the missing-id error.
            return new ActivityLoginBinding((FrameLayout) rootView, btnCodeLogin, btnDevLogin, etCode1,
                    etCode2, etCode3, etCode4, etCode5, etCode6, loadingOverlay, tvLoadingText);
        }
        // Gives "package:type/entry", for example "com.telmefen.telmefen:id/etCode3" when that
        // field is missing. Only the first missing view is reported.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is unchecked and also escapes from both inflate methods, since they end in
        // bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
