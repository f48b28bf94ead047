/*
 * Binds the activity_main_coligo layout: a ConstraintLayout root plus three ComposeView children,
 * composeNavigation, dialogOverlay and sheetOverlay. The inflate overloads create the tree and
 * call bind, which resolves the children in that order and throws, naming the first absent one.
 * coligoMainRoot and the private root are the same object, so code may use either to reach the
 * root.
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

public final class ActivityMainColigoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind casts the root view itself into this field.
   */
  @NonNull
  public final ConstraintLayout coligoMainRoot;

  @NonNull
  public final ComposeView composeNavigation;

  @NonNull
  public final ComposeView dialogOverlay;

  @NonNull
  public final ComposeView sheetOverlay;

  private ActivityMainColigoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout coligoMainRoot, @NonNull ComposeView composeNavigation,
      @NonNull ComposeView dialogOverlay, @NonNull ComposeView sheetOverlay) {
    this.rootView = rootView;
    this.coligoMainRoot = coligoMainRoot;
    this.composeNavigation = composeNavigation;
    this.dialogOverlay = dialogOverlay;
    this.sheetOverlay = sheetOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainColigoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches, so the returned view is the layout root as bind requires; a true
   * attachToParent with a null parent throws at addView.
   */
  @NonNull
  public static ActivityMainColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainColigoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before any missing child can be reported.
      ConstraintLayout coligoMainRoot = (ConstraintLayout) rootView;

      id = R.id.compose_navigation;
      ComposeView composeNavigation = ViewBindings.findChildViewById(rootView, id);
      if (composeNavigation == null) {
        break missingId;
      }

      id = R.id.dialog_overlay;
      ComposeView dialogOverlay = ViewBindings.findChildViewById(rootView, id);
      if (dialogOverlay == null) {
        break missingId;
      }

      // Example: if compose_navigation and dialog_overlay are found but sheet_overlay is not, the
      // block is left with id equal to R.id.sheet_overlay, and the message names it.
      id = R.id.sheet_overlay;
      ComposeView sheetOverlay = ViewBindings.findChildViewById(rootView, id);
      if (sheetOverlay == null) {
        break missingId;
      }

      return new ActivityMainColigoBinding((ConstraintLayout) rootView, coligoMainRoot,
          composeNavigation, dialogOverlay, sheetOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
