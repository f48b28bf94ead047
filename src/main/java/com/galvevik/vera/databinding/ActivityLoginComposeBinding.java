/*
 * Binds the activity_login_compose layout, whose root is a CoordinatorLayout holding the
 * loginCompose ComposeView. The inflate overloads create the tree and pass its root to bind, which
 * returns the binding, or throws NullPointerException naming login_compose if that child is
 * absent.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvevik.vera.R;

public final class ActivityLoginComposeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ComposeView loginCompose;

  private ActivityLoginComposeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ComposeView loginCompose) {
    this.rootView = rootView;
    this.loginCompose = loginCompose;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginComposeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so root is the CoordinatorLayout itself; it is added to parent
   * only when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static ActivityLoginComposeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login_compose, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginComposeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.login_compose;
      ComposeView loginCompose = ViewBindings.findChildViewById(rootView, id);
      if (loginCompose == null) {
        break missingId;
      }

      // The root is cast to CoordinatorLayout, unlike the ConstraintLayout roots of the other
      // bindings; any other root type throws ClassCastException.
      return new ActivityLoginComposeBinding((CoordinatorLayout) rootView, loginCompose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
