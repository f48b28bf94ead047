/*
 * Binds the activity_rationale layout, a ConstraintLayout root holding five TextView children and
 * one LinearLayout. bind resolves each by id in the order the fields are declared. The first
 * absent view ends the search and is named in a NullPointerException, so a returned binding never
 * has a null field. The inflate overloads only create the tree and hand its root to bind.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvevik.vera.R;

public final class ActivityRationaleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final TextView bootPermissionsTv;

  /**
   * The only non-TextView child; bind expects the view with id bt_permissions_ll to be a
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout btPermissionsLl;

  @NonNull
  public final TextView btPermissionsTv;

  @NonNull
  public final TextView contactsPermissionsTv;

  @NonNull
  public final TextView mediaPermissionsTv;

  private ActivityRationaleBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView appVersion, @NonNull TextView bootPermissionsTv,
      @NonNull LinearLayout btPermissionsLl, @NonNull TextView btPermissionsTv,
      @NonNull TextView contactsPermissionsTv, @NonNull TextView mediaPermissionsTv) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.bootPermissionsTv = bootPermissionsTv;
    this.btPermissionsLl = btPermissionsLl;
    this.btPermissionsTv = btPermissionsTv;
    this.contactsPermissionsTv = contactsPermissionsTv;
    this.mediaPermissionsTv = mediaPermissionsTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRationaleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflating with attach off keeps the return value the layout root that bind needs. If
   * attachToParent is true, parent must not be null, or addView throws.
   */
  @NonNull
  public static ActivityRationaleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_rationale, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRationaleBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Six lookups run in a fixed order, and only the first absent id reaches the message; a layout
    // missing both app_version and media_permissions_tv reports only app_version.
    missingId: {
      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.boot_permissions_tv;
      TextView bootPermissionsTv = ViewBindings.findChildViewById(rootView, id);
      if (bootPermissionsTv == null) {
        break missingId;
      }

      id = R.id.bt_permissions_ll;
      // findChildViewById is generic, so the cast happens at this assignment; a view with this id
      // of another type throws ClassCastException instead of being reported as missing.
      LinearLayout btPermissionsLl = ViewBindings.findChildViewById(rootView, id);
      if (btPermissionsLl == null) {
        break missingId;
      }

      id = R.id.bt_permissions_tv;
      TextView btPermissionsTv = ViewBindings.findChildViewById(rootView, id);
      if (btPermissionsTv == null) {
        break missingId;
      }

      id = R.id.contacts_permissions_tv;
      TextView contactsPermissionsTv = ViewBindings.findChildViewById(rootView, id);
      if (contactsPermissionsTv == null) {
        break missingId;
      }

      id = R.id.media_permissions_tv;
      TextView mediaPermissionsTv = ViewBindings.findChildViewById(rootView, id);
      if (mediaPermissionsTv == null) {
        break missingId;
      }

      // Any root that is not a ConstraintLayout throws ClassCastException at this cast, after all
      // six children have been found.
      return new ActivityRationaleBinding((ConstraintLayout) rootView, appVersion,
          bootPermissionsTv, btPermissionsLl, btPermissionsTv, contactsPermissionsTv,
          mediaPermissionsTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
