/*
 * Wraps the fullscreen video layout, giving typed access to its root RelativeLayout, a loading
 * ProgressBar and an ExoPlayer PlayerView. Callers get an instance through either inflate
 * overload, which inflates the layout and passes the root to bind. bind looks up the child views
 * by ID and throws an exception naming the first one it cannot find.
 */
package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;
import com.google.android.exoplayer2.ui.PlayerView;

public final class ActivityFullscreenVideoBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final ProgressBar pbLoading;

   @NonNull
   public final RelativeLayout rlFullScreenVideoContainer;

   @NonNull
   public final PlayerView vvFullscreenVideo;

   private ActivityFullscreenVideoBinding(@NonNull RelativeLayout rootView,
       @NonNull ProgressBar pbLoading, @NonNull RelativeLayout rlFullScreenVideoContainer,
       @NonNull PlayerView vvFullscreenVideo) {
     this.rootView = rootView;
     this.pbLoading = pbLoading;
     this.rlFullScreenVideoContainer = rlFullScreenVideoContainer;
     this.vvFullscreenVideo = vvFullscreenVideo;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ActivityFullscreenVideoBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityFullscreenVideoBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     // Inflates without attaching so the parent only supplies layout params; when attachToParent
     // is true the root is added by hand, so parent must then be non-null.
     View root = inflater.inflate(R.layout.activity_fullscreen_video, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ActivityFullscreenVideoBinding bind(@NonNull View rootView) {
     // The body of this method is generated in a way you would not otherwise write.
     // This is done to optimize the compiled bytecode for size and performance.
     int id;
     // Each ID is stored in id before its lookup, so breaking out of this block leaves id holding
     // the view that was not found.
     missingId: {
       id = R.id.pbLoading;
       ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
       if (pbLoading == null) {
         break missingId;
       }

       // The container field is the root view itself, so it needs no lookup and cannot be the
       // missing view.
       RelativeLayout rlFullScreenVideoContainer = (RelativeLayout) rootView;

       id = R.id.vvFullscreenVideo;
       PlayerView vvFullscreenVideo = ViewBindings.findChildViewById(rootView, id);
       if (vvFullscreenVideo == null) {
         break missingId;
       }

       return new ActivityFullscreenVideoBinding((RelativeLayout) rootView, pbLoading,
           rlFullScreenVideoContainer, vvFullscreenVideo);
     }
     // Turns the ID that failed into its resource name, for example the entry for
     // vvFullscreenVideo when the player view is absent, so the exception message names the view.
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
