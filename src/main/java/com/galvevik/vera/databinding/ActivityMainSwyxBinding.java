/*
 * Binds the activity_main_swyx layout: a ConstraintLayout root with two ComposeView children,
 * composeNavigation and nickelTourOverlay. swyxMainRoot refers to the root view itself. The
 * inflate overloads end in bind, which looks up the two children in order and then builds the
 * binding, or throws naming the first absent child.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvevik.vera.R;

public final class ActivityMainSwyxBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView composeNavigation;

  @NonNull
  public final ComposeView nickelTourOverlay;

  /**
   * Set by casting the root in bind, so it is the same object that getRoot returns.
   */
  @NonNull
  public final ConstraintLayout swyxMainRoot;

  private ActivityMainSwyxBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComposeView composeNavigation, @NonNull ComposeView nickelTourOverlay,
      @NonNull ConstraintLayout swyxMainRoot) {
    this.rootView = rootView;
    this.composeNavigation = composeNavigation;
    this.nickelTourOverlay = nickelTourOverlay;
    this.swyxMainRoot = swyxMainRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainSwyxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout root, not the parent, is what inflate returns here because attach is off; adding it
   * afterwards needs a non-null parent.
   */
  @NonNull
  public static ActivityMainSwyxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_swyx, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainSwyxBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.compose_navigation;
      ComposeView composeNavigation = ViewBindings.findChildViewById(rootView, id);
      if (composeNavigation == null) {
        break missingId;
      }

      id = R.id.nickel_tour_overlay;
      ComposeView nickelTourOverlay = ViewBindings.findChildViewById(rootView, id);
      if (nickelTourOverlay == null) {
        break missingId;
      }

      // The cast comes after both lookups, so an absent child is reported before a wrong root type
      // would raise ClassCastException; the same root is cast again for the constructor's first
      // argument.
      ConstraintLayout swyxMainRoot = (ConstraintLayout) rootView;

      return new ActivityMainSwyxBinding((ConstraintLayout) rootView, composeNavigation,
          nickelTourOverlay, swyxMainRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
