/*
 * Binds the sidebar layout, whose root is a custom QSideBar exposed both by getRoot and as
 * sidebar. bind requires two children, a container and touchView. inflate creates the tree
 * detached, adds it to the parent if asked, and then delegates to bind.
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
import com.caldavia.android.controls.QSideBar;

public final class SidebarBinding implements ViewBinding {
  @NonNull
  private final QSideBar rootView;

  @NonNull
  public final QSideBar sidebar;

  @NonNull
  public final RelativeLayout sidebarContainer;

  /**
   * Typed only as View, so any widget carrying the touchView id satisfies the lookup.
   */
  @NonNull
  public final View touchView;

  private SidebarBinding(@NonNull QSideBar rootView, @NonNull QSideBar sidebar,
      @NonNull RelativeLayout sidebarContainer, @NonNull View touchView) {
    this.rootView = rootView;
    this.sidebar = sidebar;
    this.sidebarContainer = sidebarContainer;
    this.touchView = touchView;
  }

  @Override
  @NonNull
  public QSideBar getRoot() {
    return rootView;
  }

  @NonNull
  public static SidebarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SidebarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sidebar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SidebarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root is cast rather than looked up. Inflating a layout whose root is not a QSideBar
      // throws ClassCastException before any id is checked.
      QSideBar sidebar = (QSideBar) rootView;

      id = R.id.sidebar_container;
      RelativeLayout sidebarContainer = ViewBindings.findChildViewById(rootView, id);
      if (sidebarContainer == null) {
        break missingId;
      }

      // Checked after sidebar_container. If both views are missing, the exception names
      // sidebar_container.
      id = R.id.touchView;
      View touchView = ViewBindings.findChildViewById(rootView, id);
      if (touchView == null) {
        break missingId;
      }

      return new SidebarBinding((QSideBar) rootView, sidebar, sidebarContainer, touchView);
    }
    // Reached only via a break; getResourceName converts the id left from the failed lookup into a
    // readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
