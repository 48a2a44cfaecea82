/*
 * Binds toast_container: a RelativeLayout root exposed both by getRoot and as toastContainer, plus
 * the action frame, button and text it requires. It is used on its own through inflate, which
 * builds the tree detached and adds it to a parent if asked. It is also used nested:
 * QwvfLayoutBinding passes the included subtree straight to bind. bind checks the children in a
 * fixed order and reports the first missing id.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class ToastContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout toastActions;

  @NonNull
  public final Button toastButton;

  /**
   * The same object as rootView; both names refer to the layout's root.
   */
  @NonNull
  public final RelativeLayout toastContainer;

  @NonNull
  public final TextView toastText;

  private ToastContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout toastActions, @NonNull Button toastButton,
      @NonNull RelativeLayout toastContainer, @NonNull TextView toastText) {
    this.rootView = rootView;
    this.toastActions = toastActions;
    this.toastButton = toastButton;
    this.toastContainer = toastContainer;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toast_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastContainerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.toast_actions;
      FrameLayout toastActions = ViewBindings.findChildViewById(rootView, id);
      if (toastActions == null) {
        break missingId;
      }

      id = R.id.toast_button;
      Button toastButton = ViewBindings.findChildViewById(rootView, id);
      if (toastButton == null) {
        break missingId;
      }

      // The root cast sits between two lookups. A root that is not a RelativeLayout throws
      // ClassCastException before toast_text is checked, while a missing toast_actions or
      // toast_button is reported first.
      RelativeLayout toastContainer = (RelativeLayout) rootView;

      id = R.id.toast_text;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      return new ToastContainerBinding((RelativeLayout) rootView, toastActions, toastButton,
          toastContainer, toastText);
    }
    // Reached only through a break. getResourceName gives the full name of the id assigned last,
    // which is the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
