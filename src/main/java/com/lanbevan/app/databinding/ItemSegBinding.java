/*
 * Binds the three text views of the item_seg layout, whose root is a LinearLayout. inflate hands
 * its root to bind, which looks up segDetail, segName and segState in that order. bind then either
 * builds the binding or throws naming the first id it could not find.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevan.app.R;

public final class ItemSegBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView segDetail;

  @NonNull
  public final TextView segName;

  @NonNull
  public final TextView segState;

  private ItemSegBinding(@NonNull LinearLayout rootView, @NonNull TextView segDetail,
      @NonNull TextView segName, @NonNull TextView segState) {
    this.rootView = rootView;
    this.segDetail = segDetail;
    this.segName = segName;
    this.segState = segState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSegBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSegBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, and the view is added afterwards, so bind receives the item's
    // own root. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_seg, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSegBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a break leaves the missing one for the message below. A
    // root that is not a LinearLayout fails the cast in the return statement.
    missingId: {
      id = R.id.segDetail;
      TextView segDetail = ViewBindings.findChildViewById(rootView, id);
      if (segDetail == null) {
        break missingId;
      }

      id = R.id.segName;
      TextView segName = ViewBindings.findChildViewById(rootView, id);
      if (segName == null) {
        break missingId;
      }

      id = R.id.segState;
      TextView segState = ViewBindings.findChildViewById(rootView, id);
      if (segState == null) {
        break missingId;
      }

      return new ItemSegBinding((LinearLayout) rootView, segDetail, segName, segState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
