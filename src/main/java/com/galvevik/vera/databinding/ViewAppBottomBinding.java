/*
 * Binds view_app_bottom, a ConstraintLayout holding a BottomNavigationView and a separator view.
 * Both inflate overloads build the layout and pass its root to bind. bind looks up
 * bottom_navigation first and separator second, and stops at the first one that is absent,
 * throwing an exception that names its resource. On success the holder exposes both children as
 * final public fields and the root through getRoot.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvevik.vera.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ViewAppBottomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final View separator;

  private ViewAppBottomBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNavigation, @NonNull View separator) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.separator = separator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAppBottomBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with no parent, the root gets no container layout params until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAppBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives root proper layout params while only the flag controls
    // attachment; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.view_app_bottom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAppBottomBinding bind(@NonNull View rootView) {
    // The ID of the first missing view is kept so the exception can name it.
    int id;
    // id is reassigned before each lookup, so at the throw it names the view that failed. For
    // example, if bottom_navigation is found but separator is not, the break leaves id as
    // R.id.separator and the message reports package:id/separator.
    missingId: {
      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.separator;
      // Typed as plain View, so any widget class carrying this ID satisfies the lookup.
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // Both children were found to reach this point. The layout's root must be a
      // ConstraintLayout, or the cast throws ClassCastException.
      return new ViewAppBottomBinding((ConstraintLayout) rootView, bottomNavigation, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
