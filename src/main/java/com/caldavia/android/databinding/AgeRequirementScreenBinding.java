/*
 * Binds the age_requirement_screen layout, whose root is a ScrollView, to typed fields for its
 * button, progress bar and two text views. inflate creates the tree and passes it to bind. bind
 * looks up each child by id and throws a NullPointerException naming the first id it cannot find;
 * otherwise the private constructor stores all six references.
 */
package com.caldavia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldavia.android.R;

public final class AgeRequirementScreenBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button ageRequirementCheckAgain;

  @NonNull
  public final ProgressBar ageRequirementProgress;

  /**
   * The root ScrollView itself, the same object getRoot() returns; bind takes it by cast, not by
   * id lookup.
   */
  @NonNull
  public final ScrollView ageRequirementScreenStub;

  @NonNull
  public final TextView ageRequirementStillRequired;

  @NonNull
  public final TextView ageRequirementText;

  private AgeRequirementScreenBinding(@NonNull ScrollView rootView,
      @NonNull Button ageRequirementCheckAgain, @NonNull ProgressBar ageRequirementProgress,
      @NonNull ScrollView ageRequirementScreenStub,
      @NonNull TextView ageRequirementStillRequired, @NonNull TextView ageRequirementText) {
    this.rootView = rootView;
    this.ageRequirementCheckAgain = ageRequirementCheckAgain;
    this.ageRequirementProgress = ageRequirementProgress;
    this.ageRequirementScreenStub = ageRequirementScreenStub;
    this.ageRequirementStillRequired = ageRequirementStillRequired;
    this.ageRequirementText = ageRequirementText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AgeRequirementScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent for layout params only, then adds the root by hand when attachToParent
   * is true; parent must then be non-null.
   */
  @NonNull
  public static AgeRequirementScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.age_requirement_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are checked in this order: check_again, progress, still_required, text. A root that
   * is not a ScrollView passes the first two lookups and then fails the cast below with
   * ClassCastException.
   */
  @NonNull
  public static AgeRequirementScreenBinding bind(@NonNull View rootView) {
    // Looks up each required child; breaks out with the id of the first missing one.
    int id;
    missingId: {
      id = R.id.age_requirement_check_again;
      Button ageRequirementCheckAgain = ViewBindings.findChildViewById(rootView, id);
      if (ageRequirementCheckAgain == null) {
        break missingId;
      }

      id = R.id.age_requirement_progress;
      ProgressBar ageRequirementProgress = ViewBindings.findChildViewById(rootView, id);
      if (ageRequirementProgress == null) {
        break missingId;
      }

      // id is left at age_requirement_progress here, but the later lookups reassign it before any
      // break, so the error path never reports a stale id.
      ScrollView ageRequirementScreenStub = (ScrollView) rootView;

      id = R.id.age_requirement_still_required;
      TextView ageRequirementStillRequired = ViewBindings.findChildViewById(rootView, id);
      if (ageRequirementStillRequired == null) {
        break missingId;
      }

      id = R.id.age_requirement_text;
      TextView ageRequirementText = ViewBindings.findChildViewById(rootView, id);
      if (ageRequirementText == null) {
        break missingId;
      }

      return new AgeRequirementScreenBinding((ScrollView) rootView, ageRequirementCheckAgain,
          ageRequirementProgress, ageRequirementScreenStub, ageRequirementStillRequired,
          ageRequirementText);
    }
    // id holds the lookup that returned null, so the message names the first missing view in the
    // order checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
