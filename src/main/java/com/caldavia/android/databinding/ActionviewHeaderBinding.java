/*
 * Binds the views of the actionview_header layout to typed public fields, so callers reach each
 * one without repeated lookups. Callers can use inflate, which inflates the layout without
 * attaching it, adds it to the parent only on request, and then hands the root to bind. They can
 * also call bind directly on a view they already hold. bind checks each required child in a fixed
 * order and throws with the resource name of the first one it cannot find. If every child is
 * found, it builds a holder whose root is the header RelativeLayout itself.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class ActionviewHeaderBinding implements ViewBinding {
    public final TextView actionViewTitle;
    public final RelativeLayout actionViewTitleContainer;
    public final Button actionviewCloseButtonArrow;
    public final FrameLayout actionviewCloseButtonContainer;
    public final Button actionviewCloseButtonX;
    /**
     * Refers to the same object as rootView, because the header is the layout's root rather than a
     * child found by id.
     */
    public final RelativeLayout actionviewHeader;
    public final TextView actionviewRightButton0;
    public final TextView actionviewRightButton1;
    public final LinearLayout actionviewRightButtons;
    /**
     * Kept private and exposed only through getRoot, which returns it with the RelativeLayout type
     * instead of a plain View.
     */
    private final RelativeLayout rootView;

    private ActionviewHeaderBinding(RelativeLayout rootView, TextView actionViewTitle, RelativeLayout actionViewTitleContainer, Button actionviewCloseButtonArrow, FrameLayout actionviewCloseButtonContainer, Button actionviewCloseButtonX, RelativeLayout actionviewHeader, TextView actionviewRightButton0, TextView actionviewRightButton1, LinearLayout actionviewRightButtons) {
        this.rootView = rootView;
        this.actionViewTitle = actionViewTitle;
        this.actionViewTitleContainer = actionViewTitleContainer;
        this.actionviewCloseButtonArrow = actionviewCloseButtonArrow;
        this.actionviewCloseButtonContainer = actionviewCloseButtonContainer;
        this.actionviewCloseButtonX = actionviewCloseButtonX;
        this.actionviewHeader = actionviewHeader;
        this.actionviewRightButton0 = actionviewRightButton0;
        this.actionviewRightButton1 = actionviewRightButton1;
        this.actionviewRightButtons = actionviewRightButtons;
    }

    /**
     * Inflates with no parent, so the view is never attached and its root layout parameters are
     * not resolved against any container.
     */
    public static ActionviewHeaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, or addView throws a
     * NullPointerException. Inflating with attachToRoot false and then calling addView makes
     * inflate return the header itself rather than the parent, so bind receives the view it
     * expects.
     */
    public static ActionviewHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.actionview_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActionviewHeaderBinding bind(View rootView) {
        // id is overwritten just before each lookup, so when the chain falls through it names the
        // first view not found. For example, if the title and its container are found but the
        // arrow button is missing, id still holds actionview_close_button_arrow when the exception
        // is built.
        int id = R.id.action_view_title;
        TextView actionViewTitle = (TextView) ViewBindings.findChildViewById(rootView, R.id.action_view_title);
        if (actionViewTitle != null) {
            id = R.id.action_view_title_container;
            RelativeLayout actionViewTitleContainer = (RelativeLayout) ViewBindings.findChildViewById(rootView, R.id.action_view_title_container);
            if (actionViewTitleContainer != null) {
                id = R.id.actionview_close_button_arrow;
                Button actionviewCloseButtonArrow = (Button) ViewBindings.findChildViewById(rootView, R.id.actionview_close_button_arrow);
                if (actionviewCloseButtonArrow != null) {
                    id = R.id.actionview_close_button_container;
                    FrameLayout actionviewCloseButtonContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.actionview_close_button_container);
                    if (actionviewCloseButtonContainer != null) {
                        id = R.id.actionview_close_button_x;
                        Button actionviewCloseButtonX = (Button) ViewBindings.findChildViewById(rootView, R.id.actionview_close_button_x);
                        if (actionviewCloseButtonX != null) {
                            // Needs no lookup or null check because it is the root itself; the
                            // cast throws ClassCastException if the root is not a RelativeLayout.
                            RelativeLayout actionviewHeader = (RelativeLayout) rootView;
                            id = R.id.actionview_right_button_0;
                            TextView actionviewRightButton0 = (TextView) ViewBindings.findChildViewById(rootView, R.id.actionview_right_button_0);
                            if (actionviewRightButton0 != null) {
                                id = R.id.actionview_right_button_1;
                                TextView actionviewRightButton1 = (TextView) ViewBindings.findChildViewById(rootView, R.id.actionview_right_button_1);
                                if (actionviewRightButton1 != null) {
                                    id = R.id.actionview_right_buttons;
                                    LinearLayout actionviewRightButtons = (LinearLayout) ViewBindings.findChildViewById(rootView, R.id.actionview_right_buttons);
                                    if (actionviewRightButtons != null) {
                                        // The root is passed twice, once as rootView and once as
                                        // actionviewHeader.
                                        return new ActionviewHeaderBinding(actionviewHeader, actionViewTitle, actionViewTitleContainer, actionviewCloseButtonArrow, actionviewCloseButtonContainer, actionviewCloseButtonX, actionviewHeader, actionviewRightButton0, actionviewRightButton1, actionviewRightButtons);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // message is readable.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here makes a layout that lacks a required id fail at bind time, instead of
        // returning a holder with null fields.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override // androidx.viewbinding.ViewBinding
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
