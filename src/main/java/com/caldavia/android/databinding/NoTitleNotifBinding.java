/*
 * Binds the no_title_notif layout: a LinearLayout root and the one TextView inside it. inflate
 * creates the tree and hands it to bind. bind finds the text view by id and throws a
 * NullPointerException naming the id if it is absent.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class NoTitleNotifBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notificationAlert;

  private NoTitleNotifBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationAlert) {
    this.rootView = rootView;
    this.notificationAlert = notificationAlert;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoTitleNotifBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's layout params come from the XML alone and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoTitleNotifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.no_title_notif, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; the inflate call above only
      // borrowed it for layout params.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoTitleNotifBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.notification_alert;
      // A view with this id that is not a TextView throws ClassCastException here, not the
      // missing-view error.
      TextView notificationAlert = ViewBindings.findChildViewById(rootView, id);
      if (notificationAlert == null) {
        break missingId;
      }

      // The root must be a LinearLayout. It is cast only after the child was found.
      return new NoTitleNotifBinding((LinearLayout) rootView, notificationAlert);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
