package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanbevan.app.R;
import com.lanbevan.app.ui.LevelMeterView;

/**
 * Typed references to the views of the fragment_record layout, whose root is a ScrollView.
 */
public final class FragmentRecordBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final MaterialButton btnRec;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final LevelMeterView meter;

  @NonNull
  public final TextInputEditText projectNo;

  @NonNull
  public final TextInputLayout projectNoBox;

  @NonNull
  public final TextView quickHint;

  @NonNull
  public final TextView recLabel;

  @NonNull
  public final TextView recStatus;

  @NonNull
  public final TextView recTimer;

  @NonNull
  public final TextView recWarn;

  private FragmentRecordBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnPause,
      @NonNull MaterialButton btnRec,
      @NonNull MaterialButton btnStop,
      @NonNull LinearLayout controls,
      @NonNull LevelMeterView meter,
      @NonNull TextInputEditText projectNo,
      @NonNull TextInputLayout projectNoBox,
      @NonNull TextView quickHint,
      @NonNull TextView recLabel,
      @NonNull TextView recStatus,
      @NonNull TextView recTimer,
      @NonNull TextView recWarn) {
    this.rootView = rootView;
    this.btnPause = btnPause;
    this.btnRec = btnRec;
    this.btnStop = btnStop;
    this.controls = controls;
    this.meter = meter;
    this.projectNo = projectNo;
    this.projectNoBox = projectNoBox;
    this.quickHint = quickHint;
    this.recLabel = recLabel;
    this.recStatus = recStatus;
    this.recTimer = recTimer;
    this.recWarn = recWarn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRecordBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnPause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnRec;
      MaterialButton btnRec = ViewBindings.findChildViewById(rootView, id);
      if (btnRec == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.meter;
      LevelMeterView meter = ViewBindings.findChildViewById(rootView, id);
      if (meter == null) {
        break missingId;
      }

      id = R.id.projectNo;
      TextInputEditText projectNo = ViewBindings.findChildViewById(rootView, id);
      if (projectNo == null) {
        break missingId;
      }

      id = R.id.projectNoBox;
      TextInputLayout projectNoBox = ViewBindings.findChildViewById(rootView, id);
      if (projectNoBox == null) {
        break missingId;
      }

      id = R.id.quickHint;
      TextView quickHint = ViewBindings.findChildViewById(rootView, id);
      if (quickHint == null) {
        break missingId;
      }

      id = R.id.recLabel;
      TextView recLabel = ViewBindings.findChildViewById(rootView, id);
      if (recLabel == null) {
        break missingId;
      }

      id = R.id.recStatus;
      TextView recStatus = ViewBindings.findChildViewById(rootView, id);
      if (recStatus == null) {
        break missingId;
      }

      id = R.id.recTimer;
      TextView recTimer = ViewBindings.findChildViewById(rootView, id);
      if (recTimer == null) {
        break missingId;
      }

      id = R.id.recWarn;
      TextView recWarn = ViewBindings.findChildViewById(rootView, id);
      if (recWarn == null) {
        break missingId;
      }

      return new FragmentRecordBinding((ScrollView) rootView, btnPause, btnRec, btnStop, controls, meter, projectNo, projectNoBox, quickHint, recLabel, recStatus, recTimer, recWarn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
