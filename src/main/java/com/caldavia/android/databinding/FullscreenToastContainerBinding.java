/*
 * Binds the fullscreen_toast_container layout. inflate builds the view tree and hands its root to
 * bind. bind finds the one required child by id, wraps it in its own ToastContainerBinding, and
 * returns a holder that exposes the RelativeLayout root and that nested binding. If the child is
 * absent, bind throws a NullPointerException naming its id.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class FullscreenToastContainerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ToastContainerBinding fullscreenToastContainer;

  private FullscreenToastContainerBinding(@NonNull RelativeLayout rootView,
      @NonNull ToastContainerBinding fullscreenToastContainer) {
    this.rootView = rootView;
    this.fullscreenToastContainer = fullscreenToastContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullscreenToastContainerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout params come from the XML alone and the root
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullscreenToastContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params. Attachment is
    // done by hand below, so a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fullscreen_toast_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FullscreenToastContainerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fullscreen_toast_container;
      View fullscreenToastContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenToastContainer == null) {
        break missingId;
      }
      ToastContainerBinding binding_fullscreenToastContainer = ToastContainerBinding.bind(fullscreenToastContainer);

      // The cast requires the layout's root to be a RelativeLayout. Any other type throws
      // ClassCastException rather than the missing-view error.
      return new FullscreenToastContainerBinding((RelativeLayout) rootView,
          binding_fullscreenToastContainer);
    }
    // Reached only when the lookup broke out of the block. id still holds the id that was not
    // found, and getResourceName expands it into package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
