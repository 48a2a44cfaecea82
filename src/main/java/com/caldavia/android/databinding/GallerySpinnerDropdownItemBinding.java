/*
 * Wraps the gallery_spinner_dropdown_item layout, whose root is itself a TextView, so the binding
 * has no child lookups. bind only checks for null and casts the root, and spinnerItemText and
 * getRoot give back the same view.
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

public final class GallerySpinnerDropdownItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView spinnerItemText;

  private GallerySpinnerDropdownItemBinding(@NonNull TextView rootView,
      @NonNull TextView spinnerItemText) {
    this.rootView = rootView;
    this.spinnerItemText = spinnerItemText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static GallerySpinnerDropdownItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GallerySpinnerDropdownItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params; attachment happens on
    // the next line only when asked.
    View root = inflater.inflate(R.layout.gallery_spinner_dropdown_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GallerySpinnerDropdownItemBinding bind(@NonNull View rootView) {
    // The explicit check gives a NullPointerException naming rootView before the cast below. A
    // root that is not a TextView fails the cast with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView spinnerItemText = (TextView) rootView;

    return new GallerySpinnerDropdownItemBinding((TextView) rootView, spinnerItemText);
  }
}
