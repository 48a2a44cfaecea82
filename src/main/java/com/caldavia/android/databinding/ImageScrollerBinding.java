/*
 * Binds the image_scroller layout, whose root is a RecyclerView. photoSelectorPreview and getRoot
 * return that same root, so bind does a null check and a cast and no id search.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.caldavia.android.R;

public final class ImageScrollerBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView photoSelectorPreview;

  private ImageScrollerBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView photoSelectorPreview) {
    this.rootView = rootView;
    this.photoSelectorPreview = photoSelectorPreview;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageScrollerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageScrollerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is kept out of inflation so the parent, when given, only sets layout params. A
    // true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.image_scroller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageScrollerBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast assumes the layout's root element is a RecyclerView; any other root throws
    // ClassCastException here.
    RecyclerView photoSelectorPreview = (RecyclerView) rootView;

    return new ImageScrollerBinding((RecyclerView) rootView, photoSelectorPreview);
  }
}
