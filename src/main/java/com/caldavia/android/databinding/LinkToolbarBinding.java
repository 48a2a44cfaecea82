/*
 * Binds the link_toolbar layout: a RelativeLayout root holding an ImageView and an EditText found
 * by id. inflate creates the tree and passes its root to bind. LightweightToolbarViewBinding also
 * calls bind directly, on a nested view that is already inflated. bind checks the two children in
 * order and throws a NullPointerException naming the first one missing.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class LinkToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView linkButtonImage;

  @NonNull
  public final EditText linkInputText;

  private LinkToolbarBinding(@NonNull RelativeLayout rootView, @NonNull ImageView linkButtonImage,
      @NonNull EditText linkInputText) {
    this.rootView = rootView;
    this.linkButtonImage = linkButtonImage;
    this.linkInputText = linkInputText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then calling addView by hand has the effect of attachToParent,
    // while still letting parent supply the layout params.
    View root = inflater.inflate(R.layout.link_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run image first, then text. If both are absent, the error names link_button_image.
      id = R.id.link_button_image;
      ImageView linkButtonImage = ViewBindings.findChildViewById(rootView, id);
      if (linkButtonImage == null) {
        break missingId;
      }

      id = R.id.link_input_text;
      EditText linkInputText = ViewBindings.findChildViewById(rootView, id);
      if (linkInputText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout. It is cast only after both children were found.
      return new LinkToolbarBinding((RelativeLayout) rootView, linkButtonImage, linkInputText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
