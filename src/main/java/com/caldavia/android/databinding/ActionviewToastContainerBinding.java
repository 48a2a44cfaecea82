/*
 * Binds the actionview_toast_container layout, whose only required child is the root of a nested
 * layout with its own binding class. inflate inflates without attaching, attaches on request, and
 * then delegates to bind. bind finds that child by id, binds it through
 * ToastContainerBinding.bind, and stores the result next to the root.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class ActionviewToastContainerBinding implements ViewBinding {
    /**
     * Holds a binding rather than a view, because the child found by id is handed to
     * ToastContainerBinding.bind.
     */
    public final ToastContainerBinding actionviewToastContainer;
    private final RelativeLayout rootView;

    private ActionviewToastContainerBinding(RelativeLayout rootView, ToastContainerBinding actionviewToastContainer) {
        this.rootView = rootView;
        this.actionviewToastContainer = actionviewToastContainer;
    }

    public static ActionviewToastContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws a
     * NullPointerException.
     */
    public static ActionviewToastContainerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.actionview_toast_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActionviewToastContainerBinding bind(View rootView) {
        int id = R.id.actionview_toast_container;
        View actionviewToastContainer = ViewBindings.findChildViewById(rootView, R.id.actionview_toast_container);
        if (actionviewToastContainer != null) {
            // Any failure inside the nested bind is raised from ToastContainerBinding, not by the
            // message below.
            ToastContainerBinding actionviewToastContainerBinding = ToastContainerBinding.bind(actionviewToastContainer);
            // The cast throws ClassCastException if the inflated root is not a RelativeLayout.
            return new ActionviewToastContainerBinding((RelativeLayout) rootView, actionviewToastContainerBinding);
        }
        // With a single lookup, the only id this message can name is the toast container's.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
