/*
 * Binds the error_view layout: a LinearLayout root, also exposed as errorView, that holds an
 * image, title and subtitle text views, and the reset_instance_button and retry_button buttons.
 * inflate creates the tree and passes it to bind. bind finds each child by id in field order and
 * throws a NullPointerException naming the first one absent. The private constructor only stores
 * the references it is given.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class ErrorViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView errorImage;

  @NonNull
  public final TextView errorSubtitle;

  @NonNull
  public final TextView errorTitle;

  /**
   * Same object as getRoot(); bind takes it by cast, not by id.
   */
  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final Button resetInstanceButton;

  @NonNull
  public final Button retryButton;

  private ErrorViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView errorImage,
      @NonNull TextView errorSubtitle, @NonNull TextView errorTitle,
      @NonNull LinearLayout errorView, @NonNull Button resetInstanceButton,
      @NonNull Button retryButton) {
    this.rootView = rootView;
    this.errorImage = errorImage;
    this.errorSubtitle = errorSubtitle;
    this.errorTitle = errorTitle;
    this.errorView = errorView;
    this.resetInstanceButton = resetInstanceButton;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent for layout params only and attaches by hand; attachToParent true needs
   * a non-null parent.
   */
  @NonNull
  public static ErrorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.error_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in this order: error_image, error_subtitle, error_title, reset_instance_button,
   * retry_button. For example, if only retry_button is absent, the first four lookups succeed and
   * the message names retry_button.
   */
  @NonNull
  public static ErrorViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.error_image;
      ImageView errorImage = ViewBindings.findChildViewById(rootView, id);
      if (errorImage == null) {
        break missingId;
      }

      id = R.id.error_subtitle;
      TextView errorSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (errorSubtitle == null) {
        break missingId;
      }

      id = R.id.error_title;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException once the first
      // three lookups have passed. id still holds error_title here, but the next lookup reassigns
      // it.
      LinearLayout errorView = (LinearLayout) rootView;

      id = R.id.reset_instance_button;
      Button resetInstanceButton = ViewBindings.findChildViewById(rootView, id);
      if (resetInstanceButton == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      return new ErrorViewBinding((LinearLayout) rootView, errorImage, errorSubtitle, errorTitle,
          errorView, resetInstanceButton, retryButton);
    }
    // Shared error path reached only by a break; id is the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
