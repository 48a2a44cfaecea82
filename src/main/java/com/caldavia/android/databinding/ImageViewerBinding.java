/*
 * Binds the image_viewer layout: its RelativeLayout root, also exposed as imageViewer, and the
 * ImageView child found by id. inflate builds the tree and delegates to bind. bind checks the
 * single required child and throws a NullPointerException naming its id when it is absent.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class ImageViewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout imageViewer;

  @NonNull
  public final ImageView imageViewerImage;

  private ImageViewerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout imageViewer, @NonNull ImageView imageViewerImage) {
    this.rootView = rootView;
    this.imageViewer = imageViewer;
    this.imageViewerImage = imageViewerImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_viewer, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageViewerBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
    // even when the image child exists.
    RelativeLayout rootView_ = (RelativeLayout) rootView;

    int id;
    missingId: {
      id = R.id.image_viewer_image;
      ImageView imageViewerImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewerImage == null) {
        break missingId;
      }

      // The same root object fills both rootView and imageViewer, so getRoot() and imageViewer
      // always refer to one view.
      return new ImageViewerBinding(rootView_, rootView_, imageViewerImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
