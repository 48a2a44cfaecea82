/*
 * Binds the photos_preview_item layout, whose root is a single ShapeableImageView from the
 * Material Components library. photosImage and getRoot both return that root, so bind needs only a
 * null check and a cast.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.caldavia.android.R;

public final class PhotosPreviewItemBinding implements ViewBinding {
  @NonNull
  private final ShapeableImageView rootView;

  @NonNull
  public final ShapeableImageView photosImage;

  private PhotosPreviewItemBinding(@NonNull ShapeableImageView rootView,
      @NonNull ShapeableImageView photosImage) {
    this.rootView = rootView;
    this.photosImage = photosImage;
  }

  @Override
  @NonNull
  public ShapeableImageView getRoot() {
    return rootView;
  }

  /**
   * Creates a detached root with no parent layout params; the caller decides where to attach it.
   */
  @NonNull
  public static PhotosPreviewItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotosPreviewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.photos_preview_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotosPreviewItemBinding bind(@NonNull View rootView) {
    // Fails with a NullPointerException naming rootView before any cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root element is any other view type; a plain ImageView root
    // would not pass.
    ShapeableImageView photosImage = (ShapeableImageView) rootView;

    return new PhotosPreviewItemBinding((ShapeableImageView) rootView, photosImage);
  }
}
