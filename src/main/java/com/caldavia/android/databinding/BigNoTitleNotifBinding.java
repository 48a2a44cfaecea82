/*
 * Wraps the big_no_title_notif layout, a LinearLayout root holding one required TextView,
 * notificationBigText. inflate builds the tree and hands it to bind. bind finds the text view by
 * id, or throws a NullPointerException naming notification_big_text.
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

public final class BigNoTitleNotifBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView notificationBigText;

  private BigNoTitleNotifBinding(@NonNull LinearLayout rootView,
      @NonNull TextView notificationBigText) {
    this.rootView = rootView;
    this.notificationBigText = notificationBigText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BigNoTitleNotifBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout params during inflation. The root is added to it afterwards when
   * attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static BigNoTitleNotifBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.big_no_title_notif, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BigNoTitleNotifBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.notification_big_text;
      TextView notificationBigText = ViewBindings.findChildViewById(rootView, id);
      if (notificationBigText == null) {
        break missingId;
      }

      // The root is cast only after the lookup succeeds. A root that is not a LinearLayout but
      // does contain the text view fails here with ClassCastException.
      return new BigNoTitleNotifBinding((LinearLayout) rootView, notificationBigText);
    }
    // getResourceName expands the id into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
