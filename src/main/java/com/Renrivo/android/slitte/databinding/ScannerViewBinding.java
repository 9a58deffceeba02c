package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

/**
 * View binding for the scanner_view layout: the QR scanner page shown in the sliding panel.
 */
public final class ScannerViewBinding implements ViewBinding {
   @NonNull
   private final FrameLayout rootView;

   @NonNull
   public final ScannerViewOverlayBinding scannerViewOverlay;

   private ScannerViewBinding(@NonNull FrameLayout rootView, @NonNull ScannerViewOverlayBinding scannerViewOverlay) {
     this.rootView = rootView;
     this.scannerViewOverlay = scannerViewOverlay;
   }

   @Override
   @NonNull
   public FrameLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ScannerViewBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ScannerViewBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.scanner_view, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ScannerViewBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       id = R.id.scannerViewOverlay;
       View scannerViewOverlay = ViewBindings.findChildViewById(rootView, id);
       if (scannerViewOverlay == null) {
         break missingId;
       }
       ScannerViewOverlayBinding binding_scannerViewOverlay = ScannerViewOverlayBinding.bind(scannerViewOverlay);

       return new ScannerViewBinding((FrameLayout) rootView, binding_scannerViewOverlay);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
