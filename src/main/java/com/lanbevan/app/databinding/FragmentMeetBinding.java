/*
 * Holds typed references to the views of the fragment_meet layout that the binding needs, so
 * callers reach them through fields instead of repeated lookups. An instance comes from one of the
 * inflate methods, which inflate R.layout.fragment_meet and hand the root to bind, or from calling
 * bind directly on a root that is already inflated. bind looks up each child by its resource id
 * and stops at the first one it cannot find, throwing with that id's name. Otherwise it passes all
 * the views to the private constructor. All fields are final and set once, so a binding reflects
 * only the view tree it was built from, and a fresh inflation needs a new binding.
 */
package com.lanbevan.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
 * The constructor is private, so instances exist only through bind, and every field is non-null
 * once construction finishes.
 */
public final class FragmentMeetBinding implements ViewBinding {
  /**
   * This is the same object as meetScroll, because bind uses its argument as the root for both.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnEnd;

  @NonNull
  public final MaterialButton btnGoNotes;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnNewMeeting;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final LinearLayout endedBanner;

  @NonNull
  public final TextView endedDetail;

  @NonNull
  public final TextView endedTitle;

  @NonNull
  public final LinearLayout idleBox;

  @NonNull
  public final TextView idleTip;

  @NonNull
  public final TextView latestBody;

  @NonNull
  public final LinearLayout latestCard;

  @NonNull
  public final TextView latestTitle;

  @NonNull
  public final TextView link;

  @NonNull
  public final LinearLayout liveBox;

  /**
   * liveMeter is typed as the app's own LevelMeterView, so the view with this id in the layout
   * must be that class or a subclass.
   */
  @NonNull
  public final LevelMeterView liveMeter;

  @NonNull
  public final TextView liveNotice;

  @NonNull
  public final TextView liveStatus;

  @NonNull
  public final TextView liveTimer;

  @NonNull
  public final TextView liveTitle;

  @NonNull
  public final TextView liveWarn;

  @NonNull
  public final LinearLayout loginBox;

  /**
   * This field is not looked up by id. It is the root ScrollView itself, so it and getRoot()
   * return the same view.
   */
  @NonNull
  public final ScrollView meetScroll;

  /**
   * meetTitle is the editable field and meetTitleBox is the Material text-input container; they
   * are bound as two separate fields.
   */
  @NonNull
  public final TextInputEditText meetTitle;

  @NonNull
  public final TextInputLayout meetTitleBox;

  @NonNull
  public final TextView overallBody;

  @NonNull
  public final LinearLayout overallCard;

  @NonNull
  public final TextView overallTitle;

  @NonNull
  public final ImageView qr;

  @NonNull
  public final TextView qrHint;

  @NonNull
  public final TextView recentEmpty;

  @NonNull
  public final LinearLayout recentList;

  @NonNull
  public final TextView segEmpty;

  @NonNull
  public final LinearLayout segList;

  @NonNull
  public final TextView startError;

  /**
   * Parameters follow the field order, and bind is the only caller. Adding a view means extending
   * this signature, the assignments and the call in bind together, in the same order.
   */
  private FragmentMeetBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCopy,
      @NonNull MaterialButton btnEnd, @NonNull MaterialButton btnGoNotes,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnNewMeeting,
      @NonNull MaterialButton btnShare, @NonNull MaterialButton btnStart,
      @NonNull LinearLayout endedBanner, @NonNull TextView endedDetail,
      @NonNull TextView endedTitle, @NonNull LinearLayout idleBox, @NonNull TextView idleTip,
      @NonNull TextView latestBody, @NonNull LinearLayout latestCard,
      @NonNull TextView latestTitle, @NonNull TextView link, @NonNull LinearLayout liveBox,
      @NonNull LevelMeterView liveMeter, @NonNull TextView liveNotice,
      @NonNull TextView liveStatus, @NonNull TextView liveTimer, @NonNull TextView liveTitle,
      @NonNull TextView liveWarn, @NonNull LinearLayout loginBox, @NonNull ScrollView meetScroll,
      @NonNull TextInputEditText meetTitle, @NonNull TextInputLayout meetTitleBox,
      @NonNull TextView overallBody, @NonNull LinearLayout overallCard,
      @NonNull TextView overallTitle, @NonNull ImageView qr, @NonNull TextView qrHint,
      @NonNull TextView recentEmpty, @NonNull LinearLayout recentList, @NonNull TextView segEmpty,
      @NonNull LinearLayout segList, @NonNull TextView startError) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnEnd = btnEnd;
    this.btnGoNotes = btnGoNotes;
    this.btnLogin = btnLogin;
    this.btnNewMeeting = btnNewMeeting;
    this.btnShare = btnShare;
    this.btnStart = btnStart;
    this.endedBanner = endedBanner;
    this.endedDetail = endedDetail;
    this.endedTitle = endedTitle;
    this.idleBox = idleBox;
    this.idleTip = idleTip;
    this.latestBody = latestBody;
    this.latestCard = latestCard;
    this.latestTitle = latestTitle;
    this.link = link;
    this.liveBox = liveBox;
    this.liveMeter = liveMeter;
    this.liveNotice = liveNotice;
    this.liveStatus = liveStatus;
    this.liveTimer = liveTimer;
    this.liveTitle = liveTitle;
    this.liveWarn = liveWarn;
    this.loginBox = loginBox;
    this.meetScroll = meetScroll;
    this.meetTitle = meetTitle;
    this.meetTitleBox = meetTitleBox;
    this.overallBody = overallBody;
    this.overallCard = overallCard;
    this.overallTitle = overallTitle;
    this.qr = qr;
    this.qrHint = qrHint;
    this.recentEmpty = recentEmpty;
    this.recentList = recentList;
    this.segEmpty = segEmpty;
    this.segList = segList;
    this.startError = startError;
  }

  /**
   * This narrows the ViewBinding return type to ScrollView, so callers get the concrete root type
   * without casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is passed here, so the root's XML layout attributes have no parent to build
   * LayoutParams from. A caller adding the view later must supply suitable params.
   */
  @NonNull
  public static FragmentMeetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false, and the view is added below instead. That way bind receives the
    // inflated root itself rather than the parent that inflating with attach would return. The
    // parent is still passed so the root gets LayoutParams built from it.
    View root = inflater.inflate(R.layout.fragment_meet, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the ScrollView root of fragment_meet. Each id is searched among its
   * descendants, and a root of another type fails the ScrollView casts with ClassCastException.
   */
  @NonNull
  public static FragmentMeetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id in id before searching, so a break leaves the failing id there for
    // the message after the block. For example, if btnEnd is absent: btnCopy resolves, id becomes
    // R.id.btnEnd, the lookup returns null, and the exception names btnEnd.
    missingId: {
      id = R.id.btnCopy;
      // The declared type of each local casts the found view. A view with the right id but an
      // unrelated class therefore raises ClassCastException at that assignment rather than
      // producing null.
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnEnd;
      MaterialButton btnEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnEnd == null) {
        break missingId;
      }

      id = R.id.btnGoNotes;
      MaterialButton btnGoNotes = ViewBindings.findChildViewById(rootView, id);
      if (btnGoNotes == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnNewMeeting;
      MaterialButton btnNewMeeting = ViewBindings.findChildViewById(rootView, id);
      if (btnNewMeeting == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnStart;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.endedBanner;
      LinearLayout endedBanner = ViewBindings.findChildViewById(rootView, id);
      if (endedBanner == null) {
        break missingId;
      }

      id = R.id.endedDetail;
      TextView endedDetail = ViewBindings.findChildViewById(rootView, id);
      if (endedDetail == null) {
        break missingId;
      }

      id = R.id.endedTitle;
      TextView endedTitle = ViewBindings.findChildViewById(rootView, id);
      if (endedTitle == null) {
        break missingId;
      }

      id = R.id.idleBox;
      LinearLayout idleBox = ViewBindings.findChildViewById(rootView, id);
      if (idleBox == null) {
        break missingId;
      }

      id = R.id.idleTip;
      TextView idleTip = ViewBindings.findChildViewById(rootView, id);
      if (idleTip == null) {
        break missingId;
      }

      id = R.id.latestBody;
      TextView latestBody = ViewBindings.findChildViewById(rootView, id);
      if (latestBody == null) {
        break missingId;
      }

      id = R.id.latestCard;
      LinearLayout latestCard = ViewBindings.findChildViewById(rootView, id);
      if (latestCard == null) {
        break missingId;
      }

      id = R.id.latestTitle;
      TextView latestTitle = ViewBindings.findChildViewById(rootView, id);
      if (latestTitle == null) {
        break missingId;
      }

      id = R.id.link;
      TextView link = ViewBindings.findChildViewById(rootView, id);
      if (link == null) {
        break missingId;
      }

      id = R.id.liveBox;
      LinearLayout liveBox = ViewBindings.findChildViewById(rootView, id);
      if (liveBox == null) {
        break missingId;
      }

      id = R.id.liveMeter;
      // LevelMeterView is checked the same way as the platform widgets: only presence is tested
      // here, and the type is enforced by the cast.
      LevelMeterView liveMeter = ViewBindings.findChildViewById(rootView, id);
      if (liveMeter == null) {
        break missingId;
      }

      id = R.id.liveNotice;
      TextView liveNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveNotice == null) {
        break missingId;
      }

      id = R.id.liveStatus;
      TextView liveStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveStatus == null) {
        break missingId;
      }

      id = R.id.liveTimer;
      TextView liveTimer = ViewBindings.findChildViewById(rootView, id);
      if (liveTimer == null) {
        break missingId;
      }

      id = R.id.liveTitle;
      TextView liveTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveTitle == null) {
        break missingId;
      }

      id = R.id.liveWarn;
      TextView liveWarn = ViewBindings.findChildViewById(rootView, id);
      if (liveWarn == null) {
        break missingId;
      }

      id = R.id.loginBox;
      LinearLayout loginBox = ViewBindings.findChildViewById(rootView, id);
      if (loginBox == null) {
        break missingId;
      }

      // No lookup or null check happens here, since the root was given to bind and cannot be
      // missing; only its type can fail.
      ScrollView meetScroll = (ScrollView) rootView;

      // Lookups resume after the root. The order of these steps decides which id is reported when
      // several are absent at once.
      id = R.id.meetTitle;
      TextInputEditText meetTitle = ViewBindings.findChildViewById(rootView, id);
      if (meetTitle == null) {
        break missingId;
      }

      id = R.id.meetTitleBox;
      TextInputLayout meetTitleBox = ViewBindings.findChildViewById(rootView, id);
      if (meetTitleBox == null) {
        break missingId;
      }

      id = R.id.overallBody;
      TextView overallBody = ViewBindings.findChildViewById(rootView, id);
      if (overallBody == null) {
        break missingId;
      }

      id = R.id.overallCard;
      LinearLayout overallCard = ViewBindings.findChildViewById(rootView, id);
      if (overallCard == null) {
        break missingId;
      }

      id = R.id.overallTitle;
      TextView overallTitle = ViewBindings.findChildViewById(rootView, id);
      if (overallTitle == null) {
        break missingId;
      }

      id = R.id.qr;
      ImageView qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.qrHint;
      TextView qrHint = ViewBindings.findChildViewById(rootView, id);
      if (qrHint == null) {
        break missingId;
      }

      id = R.id.recentEmpty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      id = R.id.recentList;
      LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.segEmpty;
      TextView segEmpty = ViewBindings.findChildViewById(rootView, id);
      if (segEmpty == null) {
        break missingId;
      }

      id = R.id.segList;
      LinearLayout segList = ViewBindings.findChildViewById(rootView, id);
      if (segList == null) {
        break missingId;
      }

      id = R.id.startError;
      TextView startError = ViewBindings.findChildViewById(rootView, id);
      if (startError == null) {
        break missingId;
      }

      // This is reached only when every lookup succeeded. rootView is cast again for the private
      // root field, giving the same object already held in meetScroll.
      return new FragmentMeetBinding((ScrollView) rootView, btnCopy, btnEnd, btnGoNotes, btnLogin,
          btnNewMeeting, btnShare, btnStart, endedBanner, endedDetail, endedTitle, idleBox, idleTip,
          latestBody, latestCard, latestTitle, link, liveBox, liveMeter, liveNotice, liveStatus,
          liveTimer, liveTitle, liveWarn, loginBox, meetScroll, meetTitle, meetTitleBox, overallBody,
          overallCard, overallTitle, qr, qrHint, recentEmpty, recentList, segEmpty, segList,
          startError);
    }
    // This is reached only through a break, so id holds the first id whose lookup returned null.
    // getResourceName turns it into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever built. The caller gets either a binding with every field set or
    // this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
