/*
 * Gives typed access to the views of the activity_main layout. inflate builds the view tree from
 * R.layout.activity_main and hands its root to bind. bind finds five buttons and three text labels
 * by id and wraps them, with the root, in one object. Callers keep that object and reach the
 * layout through getRoot or the public fields.
 */
package com.jalririo.snapsync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalririo.snapsync.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the incoming view to ConstraintLayout, so a root of any other
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final Button buttonManual;

  @NonNull
  public final Button buttonStart;

  @NonNull
  public final Button buttonStop;

  @NonNull
  public final Button swapToAutoSyncButton;

  @NonNull
  public final TextView textLoginLabel;

  @NonNull
  public final TextView textManualLabel;

  @NonNull
  public final TextView textServiceLabel;

  /**
   * Only bind calls this, after every lookup has succeeded. That keeps the NonNull marks on the
   * fields true.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonLogin,
      @NonNull Button buttonManual, @NonNull Button buttonStart, @NonNull Button buttonStop,
      @NonNull Button swapToAutoSyncButton, @NonNull TextView textLoginLabel,
      @NonNull TextView textManualLabel, @NonNull TextView textServiceLabel) {
    this.rootView = rootView;
    this.buttonLogin = buttonLogin;
    this.buttonManual = buttonManual;
    this.buttonStart = buttonStart;
    this.buttonStop = buttonStop;
    this.swapToAutoSyncButton = swapToAutoSyncButton;
    this.textLoginLabel = textLoginLabel;
    this.textManualLabel = textManualLabel;
    this.textServiceLabel = textServiceLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflated root gets no container layout params and stays detached
   * until the caller adds it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is called on it. The inflater is
   * always passed false, so parent only supplies layout params, and bind runs on the inflated root
   * rather than on the parent.
   */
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
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so a null result breaks out with the missing view's id still
    // held. Lookups run in field order and stop at the first one missing.
    missingId: {
      id = R.id.button_login;
      Button buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.button_manual;
      Button buttonManual = ViewBindings.findChildViewById(rootView, id);
      if (buttonManual == null) {
        break missingId;
      }

      id = R.id.button_start;
      Button buttonStart = ViewBindings.findChildViewById(rootView, id);
      if (buttonStart == null) {
        break missingId;
      }

      id = R.id.button_stop;
      Button buttonStop = ViewBindings.findChildViewById(rootView, id);
      if (buttonStop == null) {
        break missingId;
      }

      id = R.id.swapToAutoSyncButton;
      Button swapToAutoSyncButton = ViewBindings.findChildViewById(rootView, id);
      if (swapToAutoSyncButton == null) {
        break missingId;
      }

      id = R.id.text_login_label;
      TextView textLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (textLoginLabel == null) {
        break missingId;
      }

      id = R.id.text_manual_label;
      TextView textManualLabel = ViewBindings.findChildViewById(rootView, id);
      if (textManualLabel == null) {
        break missingId;
      }

      id = R.id.text_service_label;
      TextView textServiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (textServiceLabel == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, buttonLogin, buttonManual,
          buttonStart, buttonStop, swapToAutoSyncButton, textLoginLabel, textManualLabel,
          textServiceLabel);
    }
    // Reached only by a break. For example, if button_stop is absent, id is R.id.button_stop and
    // the message ends with its full name in package:id/button_stop form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
