/*
 * Binds the auto_sync_floating layout to typed fields: a FrameLayout root holding a WebView and an
 * ImageButton. inflate builds the tree and passes it to bind. bind requires both child views and
 * throws naming the first one missing.
 */
package com.jalririo.snapsync.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalririo.snapsync.R;

public final class AutoSyncFloatingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Holds the same object as rootView, since bind assigns the root cast to FrameLayout instead of
   * looking it up by id.
   */
  @NonNull
  public final FrameLayout autoSyncFloatingRoot;

  @NonNull
  public final WebView autoSyncFloatingTrackerWebView;

  @NonNull
  public final ImageButton floatingViewCloseButton;

  private AutoSyncFloatingBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout autoSyncFloatingRoot,
      @NonNull WebView autoSyncFloatingTrackerWebView,
      @NonNull ImageButton floatingViewCloseButton) {
    this.rootView = rootView;
    this.autoSyncFloatingRoot = autoSyncFloatingRoot;
    this.autoSyncFloatingTrackerWebView = autoSyncFloatingTrackerWebView;
    this.floatingViewCloseButton = floatingViewCloseButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AutoSyncFloatingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null. The inflater never attaches, so the view
   * is added here after inflation, with parent still giving its layout params.
   */
  @NonNull
  public static AutoSyncFloatingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.auto_sync_floating, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AutoSyncFloatingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Only the two child views are looked up, and id keeps the last one tried so the code after
    // the block can name it. For example, a missing close button leaves id as
    // R.id.floatingViewCloseButton and the exception reports that name.
    missingId: {
      FrameLayout autoSyncFloatingRoot = (FrameLayout) rootView;

      id = R.id.autoSyncFloatingTrackerWebView;
      WebView autoSyncFloatingTrackerWebView = ViewBindings.findChildViewById(rootView, id);
      if (autoSyncFloatingTrackerWebView == null) {
        break missingId;
      }

      id = R.id.floatingViewCloseButton;
      ImageButton floatingViewCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (floatingViewCloseButton == null) {
        break missingId;
      }

      return new AutoSyncFloatingBinding((FrameLayout) rootView, autoSyncFloatingRoot,
          autoSyncFloatingTrackerWebView, floatingViewCloseButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
