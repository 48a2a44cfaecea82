/*
 * Gives typed access to the gallery_spinner_item layout, a single TextView that is both the root
 * and spinnerItemText. bind needs no id search, and both references point to one view.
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

public final class GallerySpinnerItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView spinnerItemText;

  private GallerySpinnerItemBinding(@NonNull TextView rootView,
      @NonNull TextView spinnerItemText) {
    this.rootView = rootView;
    this.spinnerItemText = spinnerItemText;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and without a parent, leaving the caller to add the returned root to a
   * container.
   */
  @NonNull
  public static GallerySpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GallerySpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.gallery_spinner_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GallerySpinnerItemBinding bind(@NonNull View rootView) {
    // The null check fails fast with a message naming the argument. The casts below then assume
    // the layout root is a TextView and throw ClassCastException otherwise.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView spinnerItemText = (TextView) rootView;

    return new GallerySpinnerItemBinding((TextView) rootView, spinnerItemText);
  }
}
