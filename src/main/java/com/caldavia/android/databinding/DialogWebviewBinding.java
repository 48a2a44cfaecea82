/*
 * Binds the dialog_webview layout, whose root LinearLayout is also exposed as
 * dialogFragmentContainer, so both fields hold the same object. bind does no id lookups: it
 * rejects null and casts the root.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldavia.android.R;

public final class DialogWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dialogFragmentContainer;

  private DialogWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dialogFragmentContainer) {
    this.rootView = rootView;
    this.dialogFragmentContainer = dialogFragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching happens after inflation via addView, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static DialogWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWebviewBinding bind(@NonNull View rootView) {
    // Without this check, the cast below would accept null and both fields would hold null despite
    // @NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    LinearLayout dialogFragmentContainer = (LinearLayout) rootView;

    return new DialogWebviewBinding((LinearLayout) rootView, dialogFragmentContainer);
  }
}
