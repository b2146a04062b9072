/*
 * Binds the auto_sync_setup layout to typed fields: a progress bar, a WebView, two buttons and two
 * text labels under a ConstraintLayout root. inflate builds the view tree from
 * R.layout.auto_sync_setup and hands it to bind. bind finds each view by id and either returns an
 * instance with all of them set or throws naming the first absent one. Only bind creates
 * instances, because the constructor is private.
 */
package com.jalririo.snapsync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalririo.snapsync.R;

public final class AutoSyncSetupBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the given root to ConstraintLayout, so a root of any other
   * type fails with a ClassCastException before any lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar autoSyncLoadingProgressBar;

  @NonNull
  public final Button autoSyncSyncNowButton;

  @NonNull
  public final WebView autoSyncWebView;

  @NonNull
  public final Button buttonLogin;

  @NonNull
  public final TextView textLoginLabel;

  @NonNull
  public final TextView textServiceLabel;

  private AutoSyncSetupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar autoSyncLoadingProgressBar, @NonNull Button autoSyncSyncNowButton,
      @NonNull WebView autoSyncWebView, @NonNull Button buttonLogin,
      @NonNull TextView textLoginLabel, @NonNull TextView textServiceLabel) {
    this.rootView = rootView;
    this.autoSyncLoadingProgressBar = autoSyncLoadingProgressBar;
    this.autoSyncSyncNowButton = autoSyncSyncNowButton;
    this.autoSyncWebView = autoSyncWebView;
    this.buttonLogin = buttonLogin;
    this.textLoginLabel = textLoginLabel;
    this.textServiceLabel = textServiceLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflated root carries no container layout params and stays detached
   * until the caller adds it.
   */
  @NonNull
  public static AutoSyncSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, which receives the view through addView after
   * inflation. The inflater itself never attaches, so bind always gets the layout's own root.
   */
  @NonNull
  public static AutoSyncSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auto_sync_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoSyncSetupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and each stores its id first so a null result breaks out with
    // that id. For example, a layout lacking autoSyncWebView passes two checks, stops at the third
    // with id set to R.id.autoSyncWebView, and the message below names it.
    missingId: {
      id = R.id.autoSyncLoadingProgressBar;
      ProgressBar autoSyncLoadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncLoadingProgressBar == null) {
        break missingId;
      }

      id = R.id.autoSyncSyncNowButton;
      Button autoSyncSyncNowButton = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncSyncNowButton == null) {
        break missingId;
      }

      id = R.id.autoSyncWebView;
      WebView autoSyncWebView = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncWebView == null) {
        break missingId;
      }

      id = R.id.button_login;
      Button buttonLogin = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogin == null) {
        break missingId;
      }

      id = R.id.text_login_label;
      TextView textLoginLabel = ViewBindings.findChildViewById(rootView, id);
      if (textLoginLabel == null) {
        break missingId;
      }

      id = R.id.text_service_label;
      TextView textServiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (textServiceLabel == null) {
        break missingId;
      }

      return new AutoSyncSetupBinding((ConstraintLayout) rootView, autoSyncLoadingProgressBar,
          autoSyncSyncNowButton, autoSyncWebView, buttonLogin, textLoginLabel, textServiceLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
