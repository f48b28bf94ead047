/*
 * Binds the activity_chat_creation_coligo layout, a ConstraintLayout root whose single required
 * child is the dialogOverlay ComposeView. The inflate overloads create the view tree and pass its
 * root to bind, which returns the binding or throws if the child is absent.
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

public final class ActivityChatCreationColigoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ComposeView dialogOverlay;

  private ActivityChatCreationColigoBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityChatCreationColigoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attach off returns the layout root itself, which bind needs; attaching
   * afterwards needs a non-null parent, or addView throws.
   */
  @NonNull
  public static ActivityChatCreationColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_chat_creation_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatCreationColigoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // There is only one lookup here, so any exception always names R.id.dialog_overlay.
    missingId: {
      id = R.id.dialog_overlay;
      ComposeView dialogOverlay = ViewBindings.findChildViewById(rootView, id);
      if (dialogOverlay == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw ClassCastException.
      return new ActivityChatCreationColigoBinding((ConstraintLayout) rootView, dialogOverlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
