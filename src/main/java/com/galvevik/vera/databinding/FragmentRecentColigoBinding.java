/*
 * Binds fragment_recent_coligo, a layout consisting of a single ComposeView. inflate builds the
 * layout, attaches it only on request, and hands the root to bind. bind accepts the root only if
 * it is non-null and a ComposeView, then stores it both as the private root and as the public
 * composeView.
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

public final class FragmentRecentColigoBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeView;

  private FragmentRecentColigoBinding(@NonNull ComposeView rootView,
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
  public static FragmentRecentColigoBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the returned view is detached and receives no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecentColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument sets up layout params without attaching; addView runs only for a true
    // flag and needs parent non-null.
    View root = inflater.inflate(R.layout.fragment_recent_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecentColigoBinding bind(@NonNull View rootView) {
    // Casting null succeeds, so this check is what prevents a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Cast rather than searched, since the layout is this one view; any other root type throws
    // ClassCastException.
    ComposeView composeView = (ComposeView) rootView;

    return new FragmentRecentColigoBinding((ComposeView) rootView, composeView);
  }
}
