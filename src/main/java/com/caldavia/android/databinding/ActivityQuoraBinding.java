/*
 * Holds typed references to the views of the activity_quora layout so callers reach them without
 * repeated lookups. inflate builds the view tree from that layout and hands it to bind. bind finds
 * each required child by id below the root, takes the root FrameLayout itself as quoraContent, and
 * passes everything to the private constructor. A missing child stops bind with a
 * NullPointerException naming its id, so a binding either has every field set or is never created.
 * The object only holds these references and keeps no other state.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.caldavia.android.R;
import com.caldavia.android.view.CustomInsetsFrameLayout;

public final class ActivityQuoraBinding implements ViewBinding {
  /**
   * The inflated root; quoraContent holds the same FrameLayout, since bind passes the root for
   * both.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each ViewStub field refers to the stub placeholder, and inflating a stub replaces it in the
   * hierarchy, so this reference does not point at the view the stub later inflates.
   */
  @NonNull
  public final ViewStub actionviewToastStub;

  @NonNull
  public final ViewStub ageRequirementScreenStub;

  @NonNull
  public final FrameLayout contentWrapper;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final CustomInsetsFrameLayout fragmentContainerNoTabs;

  @NonNull
  public final ViewStub fullScreenImageViewerStub;

  @NonNull
  public final ViewStub fullscreenToastStub;

  @NonNull
  public final FrameLayout mainContent;

  @NonNull
  public final FrameLayout pagesHook;

  @NonNull
  public final ViewStub pagesMenusheetStub;

  @NonNull
  public final View qNavbarPadding;

  @NonNull
  public final ViewStub qNavbarStub;

  /**
   * Same object as getRoot(); bind gets it by casting the root, not by an id lookup.
   */
  @NonNull
  public final FrameLayout quoraContent;

  @NonNull
  public final FrameLayout rootHook;

  @NonNull
  public final ViewStub sidebarStub;

  @NonNull
  public final TabLayout tabBarTabs;

  @NonNull
  public final LinearLayout tabContainer;

  /**
   * Private, so instances come only from bind, which has already rejected any null child before
   * calling this.
   */
  private ActivityQuoraBinding(@NonNull FrameLayout rootView,
      @NonNull ViewStub actionviewToastStub, @NonNull ViewStub ageRequirementScreenStub,
      @NonNull FrameLayout contentWrapper, @NonNull FrameLayout fragmentContainer,
      @NonNull CustomInsetsFrameLayout fragmentContainerNoTabs,
      @NonNull ViewStub fullScreenImageViewerStub, @NonNull ViewStub fullscreenToastStub,
      @NonNull FrameLayout mainContent, @NonNull FrameLayout pagesHook,
      @NonNull ViewStub pagesMenusheetStub, @NonNull View qNavbarPadding,
      @NonNull ViewStub qNavbarStub, @NonNull FrameLayout quoraContent,
      @NonNull FrameLayout rootHook, @NonNull ViewStub sidebarStub, @NonNull TabLayout tabBarTabs,
      @NonNull LinearLayout tabContainer) {
    this.rootView = rootView;
    this.actionviewToastStub = actionviewToastStub;
    this.ageRequirementScreenStub = ageRequirementScreenStub;
    this.contentWrapper = contentWrapper;
    this.fragmentContainer = fragmentContainer;
    this.fragmentContainerNoTabs = fragmentContainerNoTabs;
    this.fullScreenImageViewerStub = fullScreenImageViewerStub;
    this.fullscreenToastStub = fullscreenToastStub;
    this.mainContent = mainContent;
    this.pagesHook = pagesHook;
    this.pagesMenusheetStub = pagesMenusheetStub;
    this.qNavbarPadding = qNavbarPadding;
    this.qNavbarStub = qNavbarStub;
    this.quoraContent = quoraContent;
    this.rootHook = rootHook;
    this.sidebarStub = sidebarStub;
    this.tabBarTabs = tabBarTabs;
    this.tabContainer = tabContainer;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, the type bind casts the root to.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is neither attached nor given layout params from a container.
   */
  @NonNull
  public static ActivityQuoraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is passed to inflate only so the root's layout params are built for it, while attaching
   * is always deferred. The root is then added by hand when attachToParent is true, which requires
   * a non-null parent because addView is called on it.
   */
  @NonNull
  public static ActivityQuoraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_quora, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects a FrameLayout root with every listed id below it. Lookups run in field order, so if
   * content_wrapper and tab_container are both absent, only content_wrapper is reported.
   */
  @NonNull
  public static ActivityQuoraBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path; only the return at
    // its end leaves it normally.
    missingId: {
      id = R.id.actionview_toast_stub;
      ViewStub actionviewToastStub = ViewBindings.findChildViewById(rootView, id);
      if (actionviewToastStub == null) {
        break missingId;
      }

      id = R.id.age_requirement_screen_stub;
      ViewStub ageRequirementScreenStub = ViewBindings.findChildViewById(rootView, id);
      if (ageRequirementScreenStub == null) {
        break missingId;
      }

      id = R.id.content_wrapper;
      FrameLayout contentWrapper = ViewBindings.findChildViewById(rootView, id);
      if (contentWrapper == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.fragment_container_no_tabs;
      CustomInsetsFrameLayout fragmentContainerNoTabs = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerNoTabs == null) {
        break missingId;
      }

      id = R.id.full_screen_image_viewer_stub;
      ViewStub fullScreenImageViewerStub = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenImageViewerStub == null) {
        break missingId;
      }

      id = R.id.fullscreen_toast_stub;
      ViewStub fullscreenToastStub = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenToastStub == null) {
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

      id = R.id.pages_menusheet_stub;
      ViewStub pagesMenusheetStub = ViewBindings.findChildViewById(rootView, id);
      if (pagesMenusheetStub == null) {
        break missingId;
      }

      id = R.id.q_navbar_padding;
      View qNavbarPadding = ViewBindings.findChildViewById(rootView, id);
      if (qNavbarPadding == null) {
        break missingId;
      }

      id = R.id.q_navbar_stub;
      ViewStub qNavbarStub = ViewBindings.findChildViewById(rootView, id);
      if (qNavbarStub == null) {
        break missingId;
      }

      // No lookup happens here, so id still holds q_navbar_stub. A root that is not a FrameLayout
      // passes the twelve lookups above and then fails this cast with ClassCastException rather
      // than the missing-view error.
      FrameLayout quoraContent = (FrameLayout) rootView;

      id = R.id.root_hook;
      FrameLayout rootHook = ViewBindings.findChildViewById(rootView, id);
      if (rootHook == null) {
        break missingId;
      }

      id = R.id.sidebar_stub;
      ViewStub sidebarStub = ViewBindings.findChildViewById(rootView, id);
      if (sidebarStub == null) {
        break missingId;
      }

      id = R.id.tab_bar_tabs;
      TabLayout tabBarTabs = ViewBindings.findChildViewById(rootView, id);
      if (tabBarTabs == null) {
        break missingId;
      }

      id = R.id.tab_container;
      LinearLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      return new ActivityQuoraBinding((FrameLayout) rootView, actionviewToastStub,
          ageRequirementScreenStub, contentWrapper, fragmentContainer, fragmentContainerNoTabs,
          fullScreenImageViewerStub, fullscreenToastStub, mainContent, pagesHook,
          pagesMenusheetStub, qNavbarPadding, qNavbarStub, quoraContent, rootHook, sidebarStub,
          tabBarTabs, tabContainer);
    }
    // Reached only through a break, when id holds the lookup that returned null. getResourceName
    // turns it into a full package:type/entry name, for example one ending in id/sidebar_stub,
    // which the exception message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
