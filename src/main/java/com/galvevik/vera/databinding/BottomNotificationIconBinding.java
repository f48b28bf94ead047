/*
 * Binds the bottom_notification_icon layout to typed fields. Both inflate overloads build the
 * layout and pass its root to bind. bind looks up the notification_badge TextView, then wraps it
 * together with the ConstraintLayout root in a holder whose fields never change. Callers reach the
 * badge through the public field and the whole layout through getRoot.
 */
package com.galvevik.vera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvevik.vera.R;

public final class BottomNotificationIconBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView notificationBadge;

  private BottomNotificationIconBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView notificationBadge) {
    this.rootView = rootView;
    this.notificationBadge = notificationBadge;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomNotificationIconBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomNotificationIconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false still lets the parent supply layout params for root, while the
    // separate addView keeps attaching under the flag's control. With attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.bottom_notification_icon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomNotificationIconBinding bind(@NonNull View rootView) {
    // The ID of the first missing view is kept so the exception can name it.
    int id;
    // A missing view breaks out of this block to the throw below, so reaching the return means the
    // badge was found. For example, if a layout lacks the badge, id stays R.id.notification_badge
    // and the message ends with its full name, package:id/notification_badge.
    missingId: {
      id = R.id.notification_badge;
      TextView notificationBadge = ViewBindings.findChildViewById(rootView, id);
      if (notificationBadge == null) {
        break missingId;
      }

      // The layout's root must be a ConstraintLayout; any other root type fails here with
      // ClassCastException.
      return new BottomNotificationIconBinding((ConstraintLayout) rootView, notificationBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
