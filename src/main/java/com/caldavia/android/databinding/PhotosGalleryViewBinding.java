/*
 * Collects the eleven child views of the photos_gallery_view layout into one object that never
 * changes. Unlike the other bindings here, its layout is inflated straight into a caller-supplied
 * parent, and that parent becomes the binding's root. For that reason the parent is required, and
 * the views are looked up beneath it. bind checks the children in a fixed order and throws on the
 * first absent one, so a binding either holds every view or is never created.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class PhotosGalleryViewBinding implements ViewBinding {
  /**
   * Typed as a plain View because it is whatever parent inflate was given, or whatever view is
   * passed to bind directly.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton albumsButton;

  @NonNull
  public final TextView galleryViewButtonAdd;

  @NonNull
  public final TextView galleryViewButtonCancel;

  @NonNull
  public final Spinner galleryViewButtonFolder;

  @NonNull
  public final TableLayout multipleSelectionHeader;

  @NonNull
  public final LinearLayout photosCover;

  @NonNull
  public final Button photosCoverButton;

  @NonNull
  public final TextView photosCoverSubtitle;

  @NonNull
  public final TextView photosCoverTitle;

  @NonNull
  public final RecyclerView photosGrid;

  @NonNull
  public final LinearLayout photosHeader;

  /**
   * Parameters follow field order. Several share TextView or LinearLayout, so a swapped argument
   * in bind would compile and bind the wrong view.
   */
  private PhotosGalleryViewBinding(@NonNull View rootView, @NonNull ImageButton albumsButton,
      @NonNull TextView galleryViewButtonAdd, @NonNull TextView galleryViewButtonCancel,
      @NonNull Spinner galleryViewButtonFolder, @NonNull TableLayout multipleSelectionHeader,
      @NonNull LinearLayout photosCover, @NonNull Button photosCoverButton,
      @NonNull TextView photosCoverSubtitle, @NonNull TextView photosCoverTitle,
      @NonNull RecyclerView photosGrid, @NonNull LinearLayout photosHeader) {
    this.rootView = rootView;
    this.albumsButton = albumsButton;
    this.galleryViewButtonAdd = galleryViewButtonAdd;
    this.galleryViewButtonCancel = galleryViewButtonCancel;
    this.galleryViewButtonFolder = galleryViewButtonFolder;
    this.multipleSelectionHeader = multipleSelectionHeader;
    this.photosCover = photosCover;
    this.photosCoverButton = photosCoverButton;
    this.photosCoverSubtitle = photosCoverSubtitle;
    this.photosCoverTitle = photosCoverTitle;
    this.photosGrid = photosGrid;
    this.photosHeader = photosHeader;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Only this overload is offered: the views are added to parent itself, so there is no
   * free-standing root to return or attach later.
   */
  @NonNull
  public static PhotosGalleryViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejected up front because parent is both the inflation target and the root handed to bind. A
    // null here would leave nothing to attach to or search.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the new views to parent. Its return value is dropped since
    // the search below starts from parent anyway.
    inflater.inflate(R.layout.photos_gallery_view, parent);
    return bind(parent);
  }

  @NonNull
  public static PhotosGalleryViewBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first null leaves the block with id naming that view.
    // Later views are then not searched at all.
    missingId: {
      id = R.id.albums_button;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself. When bind is called directly, the caller must pass the container that holds these
      // views.
      ImageButton albumsButton = ViewBindings.findChildViewById(rootView, id);
      if (albumsButton == null) {
        break missingId;
      }

      id = R.id.gallery_view_button_add;
      TextView galleryViewButtonAdd = ViewBindings.findChildViewById(rootView, id);
      if (galleryViewButtonAdd == null) {
        break missingId;
      }

      id = R.id.gallery_view_button_cancel;
      TextView galleryViewButtonCancel = ViewBindings.findChildViewById(rootView, id);
      if (galleryViewButtonCancel == null) {
        break missingId;
      }

      id = R.id.gallery_view_button_folder;
      Spinner galleryViewButtonFolder = ViewBindings.findChildViewById(rootView, id);
      if (galleryViewButtonFolder == null) {
        break missingId;
      }

      id = R.id.multiple_selection_header;
      TableLayout multipleSelectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (multipleSelectionHeader == null) {
        break missingId;
      }

      id = R.id.photos_cover;
      LinearLayout photosCover = ViewBindings.findChildViewById(rootView, id);
      if (photosCover == null) {
        break missingId;
      }

      id = R.id.photos_cover_button;
      // Example: if photos_cover exists but photos_cover_button does not, id is set to
      // R.id.photos_cover_button before this lookup. The null sends control to the throw, and the
      // message ends in id/photos_cover_button.
      Button photosCoverButton = ViewBindings.findChildViewById(rootView, id);
      if (photosCoverButton == null) {
        break missingId;
      }

      id = R.id.photos_cover_subtitle;
      TextView photosCoverSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (photosCoverSubtitle == null) {
        break missingId;
      }

      id = R.id.photos_cover_title;
      TextView photosCoverTitle = ViewBindings.findChildViewById(rootView, id);
      if (photosCoverTitle == null) {
        break missingId;
      }

      id = R.id.photos_grid;
      RecyclerView photosGrid = ViewBindings.findChildViewById(rootView, id);
      if (photosGrid == null) {
        break missingId;
      }

      id = R.id.photos_header;
      LinearLayout photosHeader = ViewBindings.findChildViewById(rootView, id);
      if (photosHeader == null) {
        break missingId;
      }

      return new PhotosGalleryViewBinding(rootView, albumsButton, galleryViewButtonAdd,
          galleryViewButtonCancel, galleryViewButtonFolder, multipleSelectionHeader, photosCover,
          photosCoverButton, photosCoverSubtitle, photosCoverTitle, photosGrid, photosHeader);
    }
    // Runs only after a failed lookup. It turns the numeric id into its package:type/entry name so
    // the exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
