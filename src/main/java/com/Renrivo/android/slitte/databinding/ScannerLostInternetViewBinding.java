package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;
import com.airbnb.lottie.LottieAnimationView;

/**
 * View binding for the scanner_lost_internet_view layout (included as lostInternetView), whose root RelativeLayout is also exposed as lostInternetViewContainer.
 */
public final class ScannerLostInternetViewBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final RelativeLayout lostInternetViewContainer;

   @NonNull
   public final LottieAnimationView internetLostAnimation;

   @NonNull
   public final TextView internetLostText;

   private ScannerLostInternetViewBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout lostInternetViewContainer, @NonNull LottieAnimationView internetLostAnimation, @NonNull TextView internetLostText) {
     this.rootView = rootView;
     this.lostInternetViewContainer = lostInternetViewContainer;
     this.internetLostAnimation = internetLostAnimation;
     this.internetLostText = internetLostText;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ScannerLostInternetViewBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ScannerLostInternetViewBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.scanner_lost_internet_view, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ScannerLostInternetViewBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       RelativeLayout lostInternetViewContainer = (RelativeLayout) rootView;

       id = R.id.internetLostAnimation;
       LottieAnimationView internetLostAnimation = ViewBindings.findChildViewById(rootView, id);
       if (internetLostAnimation == null) {
         break missingId;
       }

       id = R.id.internetLostText;
       TextView internetLostText = ViewBindings.findChildViewById(rootView, id);
       if (internetLostText == null) {
         break missingId;
       }

       return new ScannerLostInternetViewBinding((RelativeLayout) rootView, lostInternetViewContainer, internetLostAnimation, internetLostText);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
