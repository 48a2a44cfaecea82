/*
 * Binds tabbed_toolbar_popup: a FrameLayout root holding a keyboard-pane TextView and an included
 * formatting section, which gets its own ToolbarSectionFormattingBinding. inflate builds the tree
 * detached, adds it to a parent if asked, and hands the root to bind. bind resolves both children
 * in order and throws with the first missing id.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class TabbedToolbarPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView paneKeyboard;

  /**
   * A nested binding rather than a view. The formatting pane's views are reached through its
   * fields, and its root through its getRoot.
   */
  @NonNull
  public final ToolbarSectionFormattingBinding paneSectionFormatting;

  private TabbedToolbarPopupBinding(@NonNull FrameLayout rootView, @NonNull TextView paneKeyboard,
      @NonNull ToolbarSectionFormattingBinding paneSectionFormatting) {
    this.rootView = rootView;
    this.paneKeyboard = paneKeyboard;
    this.paneSectionFormatting = paneSectionFormatting;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbedToolbarPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabbedToolbarPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.tabbed_toolbar_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabbedToolbarPopupBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pane_keyboard;
      TextView paneKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (paneKeyboard == null) {
        break missingId;
      }

      id = R.id.pane_section_formatting;
      // Found as a plain View and then handed to ToolbarSectionFormattingBinding.bind. An error
      // for a view inside that include comes from that call, not from this method's break.
      View paneSectionFormatting = ViewBindings.findChildViewById(rootView, id);
      if (paneSectionFormatting == null) {
        break missingId;
      }
      ToolbarSectionFormattingBinding binding_paneSectionFormatting = ToolbarSectionFormattingBinding.bind(paneSectionFormatting);

      // The root is cast to FrameLayout as the last step, so a root of another type raises
      // ClassCastException only after both children are found.
      return new TabbedToolbarPopupBinding((FrameLayout) rootView, paneKeyboard,
          binding_paneSectionFormatting);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
