/*
 * Gives typed access to the photos_grid_item layout. Its SquareRelativeLayout root contains a
 * checkmark ImageView, an image ImageView and a plain View. inflate builds a detached tree and
 * optionally adds it to parent. bind checks the three ids before casting the root and returning a
 * binding whose fields never change.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.toolbar.gallery.SquareRelativeLayout;

public final class PhotosGridItemBinding implements ViewBinding {
  @NonNull
  private final SquareRelativeLayout rootView;

  @NonNull
  public final ImageView checkmarkIcon;

  @NonNull
  public final ImageView photosGridImage;

  /**
   * Typed as View, so the lookup puts no type requirement on this child beyond being a View.
   */
  @NonNull
  public final View photosGridImageOverlay;

  private PhotosGridItemBinding(@NonNull SquareRelativeLayout rootView,
      @NonNull ImageView checkmarkIcon, @NonNull ImageView photosGridImage,
      @NonNull View photosGridImageOverlay) {
    this.rootView = rootView;
    this.checkmarkIcon = checkmarkIcon;
    this.photosGridImage = photosGridImage;
    this.photosGridImageOverlay = photosGridImageOverlay;
  }

  @Override
  @NonNull
  public SquareRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PhotosGridItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotosGridItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the item root. With true the inflater would hand back
    // parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.photos_grid_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotosGridItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump straight past the constructor call; reaching
    // the return means all three views were found.
    missingId: {
      id = R.id.checkmark_icon;
      ImageView checkmarkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkmarkIcon == null) {
        break missingId;
      }

      id = R.id.photos_grid_image;
      ImageView photosGridImage = ViewBindings.findChildViewById(rootView, id);
      if (photosGridImage == null) {
        break missingId;
      }

      id = R.id.photos_grid_image_overlay;
      View photosGridImageOverlay = ViewBindings.findChildViewById(rootView, id);
      if (photosGridImageOverlay == null) {
        break missingId;
      }

      return new PhotosGridItemBinding((SquareRelativeLayout) rootView, checkmarkIcon,
          photosGridImage, photosGridImageOverlay);
    }
    // Example: a layout lacking photos_grid_image_overlay leaves id set to that id. The message
    // then reads "Missing required view with ID:" followed by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
