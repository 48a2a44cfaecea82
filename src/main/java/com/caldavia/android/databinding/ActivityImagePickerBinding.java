/*
 * Holds typed references to the views of the activity_image_picker layout so callers can reach
 * them without their own lookups. Either inflate overload builds the view tree and hands its root
 * to bind. bind finds each required child by id and stops at the first one that is absent;
 * otherwise it passes all of them to the private constructor. The resulting object never changes:
 * every field is set once in the constructor. getRoot returns the same FrameLayout that
 * quoraContent points to.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.view.PhotoGalleryView;

public final class ActivityImagePickerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout imageUploadingView;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final FrameLayout pagesHook;

  @NonNull
  public final PhotoGalleryView panePhotos;

  @NonNull
  public final ProgressBar progressView;

  /**
   * Refers to the root view itself, not to a child. bind casts the root rather than looking up an
   * id for it, so this is the same object getRoot returns.
   */
  @NonNull
  public final FrameLayout quoraContent;

  @NonNull
  public final FrameLayout rootHook;

  @NonNull
  public final TextView toastText;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private ActivityImagePickerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout imageUploadingView, @NonNull FrameLayout mainContent,
      @NonNull FrameLayout pagesHook, @NonNull PhotoGalleryView panePhotos,
      @NonNull ProgressBar progressView, @NonNull FrameLayout quoraContent,
      @NonNull FrameLayout rootHook, @NonNull TextView toastText) {
    this.rootView = rootView;
    this.imageUploadingView = imageUploadingView;
    this.mainContent = mainContent;
    this.pagesHook = pagesHook;
    this.panePhotos = panePhotos;
    this.progressView = progressView;
    this.quoraContent = quoraContent;
    this.rootHook = rootHook;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityImagePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImagePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand below, so the parent only supplies layout params
    // during inflation. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_image_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImagePickerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A lookup that returns null breaks out of this block with id still holding that lookup's id,
    // so control lands on the throw below. Only a full set of views reaches the return.
    missingId: {
      id = R.id.image_uploading_view;
      FrameLayout imageUploadingView = ViewBindings.findChildViewById(rootView, id);
      if (imageUploadingView == null) {
        break missingId;
      }

      id = R.id.main_content;
      FrameLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.pages_hook;
      FrameLayout pagesHook = ViewBindings.findChildViewById(rootView, id);
      if (pagesHook == null) {
        break missingId;
      }

      id = R.id.pane_photos;
      PhotoGalleryView panePhotos = ViewBindings.findChildViewById(rootView, id);
      if (panePhotos == null) {
        break missingId;
      }

      id = R.id.progress_view;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // No lookup here: the root view is cast directly, which throws ClassCastException if the
      // inflated root is not a FrameLayout.
      FrameLayout quoraContent = (FrameLayout) rootView;

      id = R.id.root_hook;
      FrameLayout rootHook = ViewBindings.findChildViewById(rootView, id);
      if (rootHook == null) {
        break missingId;
      }

      id = R.id.toast_text;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order. Several share the FrameLayout type, so
      // a swap would still compile but bind the wrong view.
      return new ActivityImagePickerBinding((FrameLayout) rootView, imageUploadingView, mainContent,
          pagesHook, panePhotos, progressView, quoraContent, rootHook, toastText);
    }
    // Example: if no child carries R.id.main_content, id still holds that value here.
    // getResourceName turns it into the full name ending in id/main_content, which the exception
    // message then shows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
