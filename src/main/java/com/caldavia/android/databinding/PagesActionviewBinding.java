/*
 * Binds the pages_actionview layout: a FrameLayout root containing a LinearLayout wrapper and a
 * FrameLayout content area, both required. inflate creates the tree and delegates to bind. bind
 * finds actionview_content first and actionview_wrapper second, and throws a NullPointerException
 * naming the first id it could not find.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class PagesActionviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout actionviewContent;

  @NonNull
  public final LinearLayout actionviewWrapper;

  private PagesActionviewBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout actionviewContent, @NonNull LinearLayout actionviewWrapper) {
    this.rootView = rootView;
    this.actionviewContent = actionviewContent;
    this.actionviewWrapper = actionviewWrapper;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagesActionviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagesActionviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here. The manual addView after it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pages_actionview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagesActionviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionview_content;
      FrameLayout actionviewContent = ViewBindings.findChildViewById(rootView, id);
      if (actionviewContent == null) {
        break missingId;
      }

      id = R.id.actionview_wrapper;
      LinearLayout actionviewWrapper = ViewBindings.findChildViewById(rootView, id);
      if (actionviewWrapper == null) {
        break missingId;
      }

      // Casting the root to FrameLayout happens last, so a wrong root type is reported only when
      // both children exist.
      return new PagesActionviewBinding((FrameLayout) rootView, actionviewContent,
          actionviewWrapper);
    }
    // id points at whichever lookup failed. For example, it is actionview_wrapper when only the
    // wrapper is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
