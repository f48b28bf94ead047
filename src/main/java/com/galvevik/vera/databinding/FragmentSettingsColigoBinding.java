/*
 * Wraps fragment_settings_coligo, whose layout is only a ComposeView root. The inflate overloads
 * create the view, add it to parent when attachToParent is true, and finish in bind. bind checks
 * and casts the root once and keeps it in both fields, so getRoot and composeView refer to the
 * same object.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.galvevik.vera.R;

public final class FragmentSettingsColigoBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeView;

  private FragmentSettingsColigoBinding(@NonNull ComposeView rootView,
      @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsColigoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached: without a parent, no container provides layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent with false gives correct layout params while leaving attachment to the
    // addView below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_settings_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsColigoBinding bind(@NonNull View rootView) {
    // Casting null does not fail, so without this guard a null root would produce a binding with
    // null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Because the root is the only bound view, a cast replaces any lookup; a non-ComposeView root
    // throws ClassCastException.
    ComposeView composeView = (ComposeView) rootView;

    return new FragmentSettingsColigoBinding((ComposeView) rootView, composeView);
  }
}
