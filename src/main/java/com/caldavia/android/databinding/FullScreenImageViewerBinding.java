/*
 * Binds the full_screen_image_viewer layout: a FrameLayout root holding a plain View named
 * imageBlocker, a LoadingDotsView, a RelativeLayout and an ImageView. inflate builds the tree and
 * passes it to bind. bind finds all four children by id and throws a NullPointerException naming
 * the first missing one. Only when all four are found does it cast the root and build the binding,
 * and no field here aliases the root.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.view.loading.LoadingDotsView;

public final class FullScreenImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed only as View, so the binding offers no widget-specific methods for it.
   */
  @NonNull
  public final View imageBlocker;

  @NonNull
  public final LoadingDotsView imageLoadingIndicator;

  /**
   * imageViewer and imageViewerImage come from separate lookups under the root; bind does not
   * check how they nest.
   */
  @NonNull
  public final RelativeLayout imageViewer;

  @NonNull
  public final ImageView imageViewerImage;

  private FullScreenImageViewerBinding(@NonNull FrameLayout rootView, @NonNull View imageBlocker,
      @NonNull LoadingDotsView imageLoadingIndicator, @NonNull RelativeLayout imageViewer,
      @NonNull ImageView imageViewerImage) {
    this.rootView = rootView;
    this.imageBlocker = imageBlocker;
    this.imageLoadingIndicator = imageLoadingIndicator;
    this.imageViewer = imageViewer;
    this.imageViewerImage = imageViewerImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent for layout params only, then adds the root by hand when attachToParent
   * is true; parent must then be non-null.
   */
  @NonNull
  public static FullScreenImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.full_screen_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in this order: image_blocker, image_loading_indicator, image_viewer,
   * image_viewer_image. A root that is not a FrameLayout passes all four and fails at the final
   * cast with ClassCastException.
   */
  @NonNull
  public static FullScreenImageViewerBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.image_blocker;
      View imageBlocker = ViewBindings.findChildViewById(rootView, id);
      if (imageBlocker == null) {
        break missingId;
      }

      id = R.id.image_loading_indicator;
      LoadingDotsView imageLoadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (imageLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.image_viewer;
      RelativeLayout imageViewer = ViewBindings.findChildViewById(rootView, id);
      if (imageViewer == null) {
        break missingId;
      }

      id = R.id.image_viewer_image;
      ImageView imageViewerImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerImage == null) {
        break missingId;
      }

      return new FullScreenImageViewerBinding((FrameLayout) rootView, imageBlocker,
          imageLoadingIndicator, imageViewer, imageViewerImage);
    }
    // Reached only by a break, with id set to the lookup that returned null, so the message names
    // the first missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
