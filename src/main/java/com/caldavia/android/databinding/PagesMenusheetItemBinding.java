/*
 * Binds the pages_menusheet_item layout, whose LinearLayout root is exposed both by getRoot and as
 * menusheetItem, with one required TextView child. inflate creates the tree unattached, adds it to
 * the given parent if asked, and passes the root to bind. bind throws with the title's resource
 * name if that view is missing.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class PagesMenusheetItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menusheetItem;

  @NonNull
  public final TextView popoverMenuItemTitle;

  private PagesMenusheetItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menusheetItem, @NonNull TextView popoverMenuItemTitle) {
    this.rootView = rootView;
    this.menusheetItem = menusheetItem;
    this.popoverMenuItemTitle = popoverMenuItemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagesMenusheetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagesMenusheetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pages_menusheet_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagesMenusheetItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // menusheetItem comes from a cast of the root, not from a search, so no id is set before it.
      // A root of another type throws ClassCastException instead of the missing-view error.
      LinearLayout menusheetItem = (LinearLayout) rootView;

      id = R.id.popover_menu_item_title;
      TextView popoverMenuItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (popoverMenuItemTitle == null) {
        break missingId;
      }

      return new PagesMenusheetItemBinding((LinearLayout) rootView, menusheetItem,
          popoverMenuItemTitle);
    }
    // Reached only through the break, which happens only when popover_menu_item_title was not
    // found under the root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
