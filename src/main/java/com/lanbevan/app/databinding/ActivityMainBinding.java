package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanbevan.app.R;

/**
 * Typed references to the views of the activity_main layout, whose root is a LinearLayout.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final FrameLayout fragments;

  @NonNull
  public final BottomNavigationView nav;

  @NonNull
  public final TextView sub;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout header,
      @NonNull FrameLayout fragments,
      @NonNull BottomNavigationView nav,
      @NonNull TextView sub) {
    this.rootView = rootView;
    this.header = header;
    this.fragments = fragments;
    this.nav = nav;
    this.sub = sub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.fragments;
      FrameLayout fragments = ViewBindings.findChildViewById(rootView, id);
      if (fragments == null) {
        break missingId;
      }

      id = R.id.nav;
      BottomNavigationView nav = ViewBindings.findChildViewById(rootView, id);
      if (nav == null) {
        break missingId;
      }

      id = R.id.sub;
      TextView sub = ViewBindings.findChildViewById(rootView, id);
      if (sub == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, header, fragments, nav, sub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
