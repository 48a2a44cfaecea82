/*
 * Binds the dialog_share_item layout, whose root is itself the single TextView, so rootView and
 * shareOptionText hold the same object. bind does no id lookups, so it can fail only on a null
 * root or on a root that is not a TextView.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.caldavia.android.R;

public final class DialogShareItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView shareOptionText;

  private DialogShareItemBinding(@NonNull TextView rootView, @NonNull TextView shareOptionText) {
    this.rootView = rootView;
    this.shareOptionText = shareOptionText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogShareItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogShareItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_share_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogShareItemBinding bind(@NonNull View rootView) {
    // The null check is explicit because no lookup touches rootView before the cast, and casting
    // null would succeed and store null. The message is only the parameter name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView shareOptionText = (TextView) rootView;

    return new DialogShareItemBinding((TextView) rootView, shareOptionText);
  }
}
