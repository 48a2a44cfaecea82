/*
 * Binds the navbars_container layout: a QNavBar root holding a title, a back button, two text
 * buttons, ask and search icons with their wrappers, a profile button with image and badge views,
 * a border and two LinearLayout containers. bind looks up each child by id in a fixed order and
 * stops at the first one absent, throwing a NullPointerException that names it. It then casts the
 * root and passes it as both the root and the qNavbar field. inflate builds the tree and delegates
 * to bind.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;
import com.caldavia.android.controls.QNavBar;

public final class NavbarsContainerBinding implements ViewBinding {
  /**
   * Returned by getRoot(). bind stores the same QNavBar here and in qNavbar.
   */
  @NonNull
  private final QNavBar rootView;

  @NonNull
  public final LinearLayout actionButtonsWrapper;

  @NonNull
  public final ImageView askButtonIcon;

  @NonNull
  public final FrameLayout askButtonWrapper;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final TextView jsButton0;

  @NonNull
  public final TextView jsButton1;

  /**
   * Bound as a plain View, so this child needs only the id, not any particular widget class; the
   * same holds for profileBadgeDot.
   */
  @NonNull
  public final View navBarBorder;

  @NonNull
  public final RelativeLayout navBarProfileButton;

  @NonNull
  public final ImageView navBarProfileImage;

  @NonNull
  public final LinearLayout navbarStart;

  @NonNull
  public final TextView profileBadgeCount;

  @NonNull
  public final View profileBadgeDot;

  /**
   * Not a child: this is the root view cast to QNavBar, the same object as rootView.
   */
  @NonNull
  public final QNavBar qNavbar;

  @NonNull
  public final ImageView searchButtonIcon;

  @NonNull
  public final FrameLayout searchButtonWrapper;

  @NonNull
  public final TextView titleView;

  /**
   * Takes seventeen arguments in field order. bind passes qNavbar as both the first and the
   * fourteenth.
   */
  private NavbarsContainerBinding(@NonNull QNavBar rootView,
      @NonNull LinearLayout actionButtonsWrapper, @NonNull ImageView askButtonIcon,
      @NonNull FrameLayout askButtonWrapper, @NonNull ImageView backButton,
      @NonNull TextView jsButton0, @NonNull TextView jsButton1, @NonNull View navBarBorder,
      @NonNull RelativeLayout navBarProfileButton, @NonNull ImageView navBarProfileImage,
      @NonNull LinearLayout navbarStart, @NonNull TextView profileBadgeCount,
      @NonNull View profileBadgeDot, @NonNull QNavBar qNavbar, @NonNull ImageView searchButtonIcon,
      @NonNull FrameLayout searchButtonWrapper, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.actionButtonsWrapper = actionButtonsWrapper;
    this.askButtonIcon = askButtonIcon;
    this.askButtonWrapper = askButtonWrapper;
    this.backButton = backButton;
    this.jsButton0 = jsButton0;
    this.jsButton1 = jsButton1;
    this.navBarBorder = navBarBorder;
    this.navBarProfileButton = navBarProfileButton;
    this.navBarProfileImage = navBarProfileImage;
    this.navbarStart = navbarStart;
    this.profileBadgeCount = profileBadgeCount;
    this.profileBadgeDot = profileBadgeDot;
    this.qNavbar = qNavbar;
    this.searchButtonIcon = searchButtonIcon;
    this.searchButtonWrapper = searchButtonWrapper;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public QNavBar getRoot() {
    return rootView;
  }

  @NonNull
  public static NavbarsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavbarsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so parent only supplies layout params. Attachment follows by
    // hand, and a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.navbars_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavbarsContainerBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so after a break it holds exactly the id that was not
    // found.
    int id;
    missingId: {
      // Lookups run in the order below. With both navBarBorder and titleView missing, the error
      // names navBarBorder, because the block is left at the first null.
      id = R.id.actionButtonsWrapper;
      LinearLayout actionButtonsWrapper = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsWrapper == null) {
        break missingId;
      }

      id = R.id.ask_button_icon;
      // The result is assigned to its declared widget type. A view with the right id but an
      // incompatible class throws ClassCastException here instead of the missing-view error.
      ImageView askButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (askButtonIcon == null) {
        break missingId;
      }

      id = R.id.askButtonWrapper;
      FrameLayout askButtonWrapper = ViewBindings.findChildViewById(rootView, id);
      if (askButtonWrapper == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.jsButton0;
      TextView jsButton0 = ViewBindings.findChildViewById(rootView, id);
      if (jsButton0 == null) {
        break missingId;
      }

      id = R.id.jsButton1;
      TextView jsButton1 = ViewBindings.findChildViewById(rootView, id);
      if (jsButton1 == null) {
        break missingId;
      }

      id = R.id.navBarBorder;
      View navBarBorder = ViewBindings.findChildViewById(rootView, id);
      if (navBarBorder == null) {
        break missingId;
      }

      id = R.id.navBarProfileButton;
      RelativeLayout navBarProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (navBarProfileButton == null) {
        break missingId;
      }

      id = R.id.navBarProfileImage;
      ImageView navBarProfileImage = ViewBindings.findChildViewById(rootView, id);
      if (navBarProfileImage == null) {
        break missingId;
      }

      id = R.id.navbar_start;
      LinearLayout navbarStart = ViewBindings.findChildViewById(rootView, id);
      if (navbarStart == null) {
        break missingId;
      }

      id = R.id.profileBadgeCount;
      TextView profileBadgeCount = ViewBindings.findChildViewById(rootView, id);
      if (profileBadgeCount == null) {
        break missingId;
      }

      id = R.id.profileBadgeDot;
      View profileBadgeDot = ViewBindings.findChildViewById(rootView, id);
      if (profileBadgeDot == null) {
        break missingId;
      }

      // The root cast sits between profileBadgeDot and search_button_icon. A root that is not a
      // QNavBar therefore throws ClassCastException only after the first twelve lookups succeed
      // and before the last three run.
      QNavBar qNavbar = (QNavBar) rootView;

      id = R.id.search_button_icon;
      ImageView searchButtonIcon = ViewBindings.findChildViewById(rootView, id);
      if (searchButtonIcon == null) {
        break missingId;
      }

      id = R.id.searchButtonWrapper;
      FrameLayout searchButtonWrapper = ViewBindings.findChildViewById(rootView, id);
      if (searchButtonWrapper == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      // qNavbar is passed twice, as rootView and as the qNavbar field, so getRoot() and qNavbar
      // are the same object.
      return new NavbarsContainerBinding(qNavbar, actionButtonsWrapper, askButtonIcon,
          askButtonWrapper, backButton, jsButton0, jsButton1, navBarBorder, navBarProfileButton,
          navBarProfileImage, navbarStart, profileBadgeCount, profileBadgeDot,
          qNavbar, searchButtonIcon, searchButtonWrapper, titleView);
    }
    // getResourceName expands the failed id into package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
