/*
 * Binds the photos_grid_app_chooser layout: a SquareRelativeLayout root holding a checkmark icon,
 * an image and a plain View. bind looks up these three children by id in that order and throws on
 * the first one it cannot find. Only then does it cast the root and build the binding. The inflate
 * overloads just create the tree and delegate to bind.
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

public final class PhotosGridAppChooserBinding implements ViewBinding {
  @NonNull
  private final SquareRelativeLayout rootView;

  @NonNull
  public final ImageView checkmarkIcon;

  @NonNull
  public final ImageView photosGridImage;

  /**
   * Declared as plain View, so the lookup accepts a child of any view type with this id.
   */
  @NonNull
  public final View photosGridImageOverlay;

  private PhotosGridAppChooserBinding(@NonNull SquareRelativeLayout rootView,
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
  public static PhotosGridAppChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhotosGridAppChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here. Attaching is a separate step, so bind always
    // receives the new item root rather than the parent.
    View root = inflater.inflate(R.layout.photos_grid_app_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhotosGridAppChooserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Control falls through to the throw as soon as one lookup is null, and id then holds that
    // lookup's id. For example, it holds R.id.photos_grid_image when the checkmark was found but
    // the image was not.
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

      // The cast comes after the lookups, so a root that is not a SquareRelativeLayout throws
      // ClassCastException only once all three children were found.
      return new PhotosGridAppChooserBinding((SquareRelativeLayout) rootView, checkmarkIcon,
          photosGridImage, photosGridImageOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
