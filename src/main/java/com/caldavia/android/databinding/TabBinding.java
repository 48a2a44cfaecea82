/*
 * Binds the tab layout, which has no root of its own here. inflate writes the layout's views
 * directly into a parent the caller must supply, and bind treats that parent as the root. bind
 * then requires the badge, the badge dot, the badge wrapper and the icon, checked in that order,
 * and throws with the first id not found.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class TabBinding implements ViewBinding {
  /**
   * Typed as a plain View because the root is whatever parent the caller supplied, not a view
   * defined by the layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final View badgeDot;

  @NonNull
  public final RelativeLayout badgeWrapper;

  @NonNull
  public final ImageView icon;

  private TabBinding(@NonNull View rootView, @NonNull TextView badge, @NonNull View badgeDot,
      @NonNull RelativeLayout badgeWrapper, @NonNull ImageView icon) {
    this.rootView = rootView;
    this.badge = badge;
    this.badgeDot = badgeDot;
    this.badgeWrapper = badgeWrapper;
    this.icon = icon;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TabBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // There is no parent-less inflate overload because the views must be attached when inflated,
    // so a null parent is rejected up front.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent. bind then searches parent itself, not
    // the value inflate returns.
    inflater.inflate(R.layout.tab, parent);
    return bind(parent);
  }

  @NonNull
  public static TabBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.badge_dot;
      View badgeDot = ViewBindings.findChildViewById(rootView, id);
      if (badgeDot == null) {
        break missingId;
      }

      id = R.id.badge_wrapper;
      RelativeLayout badgeWrapper = ViewBindings.findChildViewById(rootView, id);
      if (badgeWrapper == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      // rootView is passed without a cast, since any View can serve as this binding's root.
      return new TabBinding(rootView, badge, badgeDot, badgeWrapper, icon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
