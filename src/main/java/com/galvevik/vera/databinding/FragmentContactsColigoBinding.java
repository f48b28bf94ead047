/*
 * Provides typed access to fragment_contacts_coligo, a layout consisting of one ComposeView.
 * inflate creates the view, adds it to parent when requested, and defers to bind. bind accepts
 * only a non-null ComposeView root and exposes it both through getRoot and the composeView field,
 * which are the same instance.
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

public final class FragmentContactsColigoBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeView;

  private FragmentContactsColigoBinding(@NonNull ComposeView rootView,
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
  public static FragmentContactsColigoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the result is detached and carries no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContactsColigoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching yields proper layout params; the flag alone
    // decides the addView call, which needs parent non-null.
    View root = inflater.inflate(R.layout.fragment_contacts_coligo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContactsColigoBinding bind(@NonNull View rootView) {
    // Rejects null up front; the casts below would accept it and leave null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The single bound view is the root itself, so a cast suffices; other root types throw
    // ClassCastException.
    ComposeView composeView = (ComposeView) rootView;

    return new FragmentContactsColigoBinding((ComposeView) rootView, composeView);
  }
}
