package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

/**
 * View binding for the scanner_view_overlay layout (included as scannerViewOverlay), whose root RelativeLayout is also exposed as overlayContainer.
 */
public final class ScannerViewOverlayBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final RelativeLayout overlayContainer;

   @NonNull
   public final View overlay;

   @NonNull
   public final LinearLayout centerContent;

   @NonNull
   public final FrameLayout centerDino;

   @NonNull
   public final ImageView centerIcon;

   @NonNull
   public final ScannerLostInternetViewBinding lostInternetView;

   @NonNull
   public final TextView toggleText;

   @NonNull
   public final ScannerToggleSwitchBinding toggleSwitch;

   private ScannerViewOverlayBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout overlayContainer, @NonNull View overlay, @NonNull LinearLayout centerContent, @NonNull FrameLayout centerDino, @NonNull ImageView centerIcon, @NonNull ScannerLostInternetViewBinding lostInternetView, @NonNull TextView toggleText, @NonNull ScannerToggleSwitchBinding toggleSwitch) {
     this.rootView = rootView;
     this.overlayContainer = overlayContainer;
     this.overlay = overlay;
     this.centerContent = centerContent;
     this.centerDino = centerDino;
     this.centerIcon = centerIcon;
     this.lostInternetView = lostInternetView;
     this.toggleText = toggleText;
     this.toggleSwitch = toggleSwitch;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ScannerViewOverlayBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ScannerViewOverlayBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.scanner_view_overlay, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ScannerViewOverlayBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       RelativeLayout overlayContainer = (RelativeLayout) rootView;

       id = R.id.overlay;
       View overlay = ViewBindings.findChildViewById(rootView, id);
       if (overlay == null) {
         break missingId;
       }

       id = R.id.centerContent;
       LinearLayout centerContent = ViewBindings.findChildViewById(rootView, id);
       if (centerContent == null) {
         break missingId;
       }

       id = R.id.centerDino;
       FrameLayout centerDino = ViewBindings.findChildViewById(rootView, id);
       if (centerDino == null) {
         break missingId;
       }

       id = R.id.centerIcon;
       ImageView centerIcon = ViewBindings.findChildViewById(rootView, id);
       if (centerIcon == null) {
         break missingId;
       }

       id = R.id.lostInternetView;
       View lostInternetView = ViewBindings.findChildViewById(rootView, id);
       if (lostInternetView == null) {
         break missingId;
       }
       ScannerLostInternetViewBinding binding_lostInternetView = ScannerLostInternetViewBinding.bind(lostInternetView);

       id = R.id.toggleText;
       TextView toggleText = ViewBindings.findChildViewById(rootView, id);
       if (toggleText == null) {
         break missingId;
       }

       id = R.id.toggleSwitch;
       View toggleSwitch = ViewBindings.findChildViewById(rootView, id);
       if (toggleSwitch == null) {
         break missingId;
       }
       ScannerToggleSwitchBinding binding_toggleSwitch = ScannerToggleSwitchBinding.bind(toggleSwitch);

       return new ScannerViewOverlayBinding((RelativeLayout) rootView, overlayContainer, overlay, centerContent, centerDino, centerIcon, binding_lostInternetView, toggleText, binding_toggleSwitch);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
