/*
 * Binds the lightweight_toolbar layout, whose only bound view is its ViewSwitcher root. bind does
 * no child lookups; it casts the root, so the binding holds one object under two names.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldavia.android.R;

public final class LightweightToolbarBinding implements ViewBinding {
  @NonNull
  private final ViewSwitcher rootView;

  @NonNull
  public final ViewSwitcher richeditorLightweightToolbar;

  private LightweightToolbarBinding(@NonNull ViewSwitcher rootView,
      @NonNull ViewSwitcher richeditorLightweightToolbar) {
    this.rootView = rootView;
    this.richeditorLightweightToolbar = richeditorLightweightToolbar;
  }

  @Override
  @NonNull
  public ViewSwitcher getRoot() {
    return rootView;
  }

  @NonNull
  public static LightweightToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LightweightToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lightweight_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LightweightToolbarBinding bind(@NonNull View rootView) {
    // Rejects a null root up front with a NullPointerException whose message is rootView, because
    // the cast below would let null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ViewSwitcher rootView_ = (ViewSwitcher) rootView;

    // Both arguments are the same cast view, so richeditorLightweightToolbar and getRoot() are one
    // ViewSwitcher. A root of any other type throws ClassCastException.
    return new LightweightToolbarBinding((ViewSwitcher) rootView, rootView_);
  }
}
