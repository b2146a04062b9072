/*
 * Binds the auto_sync_sync layout to typed fields: a ConstraintLayout holding a WebView, four
 * buttons and four text views. inflate builds the tree from R.layout.auto_sync_sync and passes it
 * to bind, which looks up the nine child views by id in a fixed order. If all are present, bind
 * calls the private constructor. Otherwise it throws at the first one missing, so an instance
 * never holds a null view.
 */
package com.jalririo.snapsync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalririo.snapsync.R;

public final class AutoSyncSyncBinding implements ViewBinding {
  /**
   * Root handed back by getRoot. bind casts the incoming view to ConstraintLayout, so a root of
   * any other type fails with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button autoSyncStartServiceButton;

  @NonNull
  public final Button autoSyncSyncNowButton;

  @NonNull
  public final WebView autoSyncWebView;

  @NonNull
  public final Button floatingButton;

  @NonNull
  public final Button swapToGame;

  @NonNull
  public final TextView textServiceLabel;

  @NonNull
  public final TextView textTracker;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  /**
   * Only bind calls this, after every lookup has succeeded. That keeps the NonNull marks on the
   * fields true.
   */
  private AutoSyncSyncBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button autoSyncStartServiceButton, @NonNull Button autoSyncSyncNowButton,
      @NonNull WebView autoSyncWebView, @NonNull Button floatingButton, @NonNull Button swapToGame,
      @NonNull TextView textServiceLabel, @NonNull TextView textTracker, @NonNull TextView textView,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.autoSyncStartServiceButton = autoSyncStartServiceButton;
    this.autoSyncSyncNowButton = autoSyncSyncNowButton;
    this.autoSyncWebView = autoSyncWebView;
    this.floatingButton = floatingButton;
    this.swapToGame = swapToGame;
    this.textServiceLabel = textServiceLabel;
    this.textTracker = textTracker;
    this.textView = textView;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoSyncSyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, because addView is called on it. The
   * inflater is passed false every time, so parent only supplies layout params there, and bind
   * works on the inflated root.
   */
  @NonNull
  public static AutoSyncSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auto_sync_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoSyncSyncBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so after a break it names the view that was not found.
    // Lookups stop at the first null, and later views are never searched.
    missingId: {
      id = R.id.autoSyncStartServiceButton;
      Button autoSyncStartServiceButton = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncStartServiceButton == null) {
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

      id = R.id.floatingButton;
      Button floatingButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingButton == null) {
        break missingId;
      }

      id = R.id.swapToGame;
      Button swapToGame = ViewBindings.findChildViewById(rootView, id);
      if (swapToGame == null) {
        break missingId;
      }

      id = R.id.text_service_label;
      TextView textServiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (textServiceLabel == null) {
        break missingId;
      }

      id = R.id.textTracker;
      TextView textTracker = ViewBindings.findChildViewById(rootView, id);
      if (textTracker == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new AutoSyncSyncBinding((ConstraintLayout) rootView, autoSyncStartServiceButton,
          autoSyncSyncNowButton, autoSyncWebView, floatingButton, swapToGame, textServiceLabel,
          textTracker, textView, textView2);
    }
    // Reached only by a break. For example, if textTracker is missing, id is R.id.textTracker and
    // the message ends with its full resource name in package:id/textTracker form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
