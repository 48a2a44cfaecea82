/*
 * Binds the pages_root layout, which has no required children. The RelativeLayout root is the only
 * view and is held both as rootView and as quoraContent. inflate creates it detached, adds it to a
 * parent if asked, and then bind wraps it.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldavia.android.R;

public final class PagesRootBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout quoraContent;

  private PagesRootBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout quoraContent) {
    this.rootView = rootView;
    this.quoraContent = quoraContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagesRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagesRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pages_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagesRootBinding bind(@NonNull View rootView) {
    // There are no child lookups to produce a missing-view error, so this explicit check makes a
    // null root fail here instead of at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    RelativeLayout quoraContent = (RelativeLayout) rootView;

    return new PagesRootBinding((RelativeLayout) rootView, quoraContent);
  }
}
