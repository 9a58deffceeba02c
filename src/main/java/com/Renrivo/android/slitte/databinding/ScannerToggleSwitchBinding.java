package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

/**
 * View binding for the scanner_toggle_switch layout (included as toggleSwitch), whose root FrameLayout is also exposed as toggleSwitchContainer.
 */
public final class ScannerToggleSwitchBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final FrameLayout toggleSwitchContainer;

   @NonNull
   public final View toggleBackground;

   @NonNull
   public final View toggleButton;

   @NonNull
   public final LinearLayout toggleItemContainer;

   private ScannerToggleSwitchBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout toggleSwitchContainer, @NonNull View toggleBackground, @NonNull View toggleButton, @NonNull LinearLayout toggleItemContainer) {
     this.rootView = rootView;
     this.toggleSwitchContainer = toggleSwitchContainer;
     this.toggleBackground = toggleBackground;
     this.toggleButton = toggleButton;
     this.toggleItemContainer = toggleItemContainer;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ScannerToggleSwitchBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ScannerToggleSwitchBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.scanner_toggle_switch, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ScannerToggleSwitchBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       FrameLayout toggleSwitchContainer = (FrameLayout) rootView;

       id = R.id.toggleBackground;
       View toggleBackground = ViewBindings.findChildViewById(rootView, id);
       if (toggleBackground == null) {
         break missingId;
       }

       id = R.id.toggleButton;
       View toggleButton = ViewBindings.findChildViewById(rootView, id);
       if (toggleButton == null) {
         break missingId;
       }

       id = R.id.toggleItemContainer;
       LinearLayout toggleItemContainer = ViewBindings.findChildViewById(rootView, id);
       if (toggleItemContainer == null) {
         break missingId;
       }

       return new ScannerToggleSwitchBinding((FrameLayout) rootView, toggleSwitchContainer, toggleBackground, toggleButton, toggleItemContainer);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
