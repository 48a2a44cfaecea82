/*
 * Binds the dialog_custom_list layout: a LinearLayout root with a message TextView and a ListView
 * named multiSelect. bind looks up both by id, message first, and throws a NullPointerException
 * naming whichever is missing first. inflate creates the views and then routes them through bind.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class DialogCustomListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView message;

  @NonNull
  public final ListView multiSelect;

  private DialogCustomListBinding(@NonNull LinearLayout rootView, @NonNull TextView message,
      @NonNull ListView multiSelect) {
    this.rootView = rootView;
    this.message = message;
    this.multiSelect = multiSelect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCustomListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by hand after inflation, so parent must be non-null whenever attachToParent
   * is true.
   */
  @NonNull
  public static DialogCustomListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_custom_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCustomListBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    // If both views are absent, only message is reported, since its check runs first and breaks
    // out.
    missingId: {
      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.multi_select;
      ListView multiSelect = ViewBindings.findChildViewById(rootView, id);
      if (multiSelect == null) {
        break missingId;
      }

      // The root cast comes last, so a root of the wrong type with both children present throws
      // ClassCastException here.
      return new DialogCustomListBinding((LinearLayout) rootView, message, multiSelect);
    }
    // The resource name carries both package and entry, so the message identifies exactly which id
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
