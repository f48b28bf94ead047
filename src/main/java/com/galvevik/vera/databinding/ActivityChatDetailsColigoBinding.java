/*
 * Binds the activity_chat_details_coligo layout: a ConstraintLayout root with one required
 * ComposeView, dialogOverlay. The inflate overloads build the tree and call bind, which finds the
 * child by id among the root's descendants and returns the binding, or throws if the child is
 * absent.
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

public final class ActivityChatDetailsColigoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView dialogOverlay;

  private ActivityChatDetailsColigoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ComposeView dialogOverlay) {
    this.rootView = rootView;
    this.dialogOverlay = dialogOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatDetailsColigoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent only controls the manual addView after inflation. The inflater call never
   * attaches, so the returned view is always the layout root, as bind expects.
   */
  @NonNull
  public static ActivityChatDetailsColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_details_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatDetailsColigoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.dialog_overlay;
      ComposeView dialogOverlay = ViewBindings.findChildViewById(rootView, id);
      if (dialogOverlay == null) {
        break missingId;
      }

      // The root is cast, not checked, so any other root type throws ClassCastException here.
      return new ActivityChatDetailsColigoBinding((ConstraintLayout) rootView, dialogOverlay);
    }
    // getResourceName turns the numeric id into its package-qualified resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
