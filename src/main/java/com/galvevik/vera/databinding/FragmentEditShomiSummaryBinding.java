/*
 * Binds fragment_edit_shomi_summary, a layout whose only view is a ComposeView root. inflate
 * builds the view, optionally adds it to a parent, and passes it to bind. bind null-checks and
 * casts the root and stores it in both the private root field and the public composeView, so both
 * name the same view.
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

public final class FragmentEditShomiSummaryBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeView;

  private FragmentEditShomiSummaryBinding(@NonNull ComposeView rootView,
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
  public static FragmentEditShomiSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view; with no parent, no layout params come from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditShomiSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false defers attachment to the flag-controlled addView, while parent still shapes layout
    // params; attaching needs parent non-null.
    View root = inflater.inflate(R.layout.fragment_edit_shomi_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditShomiSummaryBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check is what stops a null root from becoming a binding
    // of null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search is made because the layout is this one view; a non-ComposeView root throws
    // ClassCastException.
    ComposeView composeView = (ComposeView) rootView;

    return new FragmentEditShomiSummaryBinding((ComposeView) rootView, composeView);
  }
}
