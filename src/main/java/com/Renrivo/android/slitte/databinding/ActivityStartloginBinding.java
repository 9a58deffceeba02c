package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

import eightbitlab.com.blurview.BlurView;

/**
 * View binding for the activity_startlogin layout, whose root ConstraintLayout is also exposed as
 * clRoot.
 */
public final class ActivityStartloginBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final BlurView blurView;

   @NonNull
   public final Button btnLogin;

   @NonNull
   public final ConstraintLayout clRoot;

   @NonNull
   public final ImageView ivChaynsLogo;

   @NonNull
   public final ImageView ivChaynsLogoBackground;

   @NonNull
   public final ImageView ivSmallWaitCursor;

   @NonNull
   public final TextView tvInfo;

   private ActivityStartloginBinding(@NonNull ConstraintLayout rootView, @NonNull BlurView blurView,
       @NonNull Button btnLogin, @NonNull ConstraintLayout clRoot, @NonNull ImageView ivChaynsLogo,
       @NonNull ImageView ivChaynsLogoBackground, @NonNull ImageView ivSmallWaitCursor,
       @NonNull TextView tvInfo) {
     this.rootView = rootView;
     this.blurView = blurView;
     this.btnLogin = btnLogin;
     this.clRoot = clRoot;
     this.ivChaynsLogo = ivChaynsLogo;
     this.ivChaynsLogoBackground = ivChaynsLogoBackground;
     this.ivSmallWaitCursor = ivSmallWaitCursor;
     this.tvInfo = tvInfo;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ActivityStartloginBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityStartloginBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.activity_startlogin, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ActivityStartloginBinding bind(@NonNull View rootView) {
     // Each lookup stores its ID in id before the null check, so a break leaves the ID of the view
     // that was not found.
     int id;
     missingId: {
       id = R.id.blurView;
       BlurView blurView = ViewBindings.findChildViewById(rootView, id);
       if (blurView == null) {
         break missingId;
       }

       id = R.id.btnLogin;
       Button btnLogin = ViewBindings.findChildViewById(rootView, id);
       if (btnLogin == null) {
         break missingId;
       }

       // The layout root itself is clRoot, so this needs no lookup.
       ConstraintLayout clRoot = (ConstraintLayout) rootView;

       id = R.id.ivChaynsLogo;
       ImageView ivChaynsLogo = ViewBindings.findChildViewById(rootView, id);
       if (ivChaynsLogo == null) {
         break missingId;
       }

       id = R.id.ivChaynsLogoBackground;
       ImageView ivChaynsLogoBackground = ViewBindings.findChildViewById(rootView, id);
       if (ivChaynsLogoBackground == null) {
         break missingId;
       }

       id = R.id.ivSmallWaitCursor;
       ImageView ivSmallWaitCursor = ViewBindings.findChildViewById(rootView, id);
       if (ivSmallWaitCursor == null) {
         break missingId;
       }

       id = R.id.tvInfo;
       TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
       if (tvInfo == null) {
         break missingId;
       }

       return new ActivityStartloginBinding((ConstraintLayout) rootView, blurView, btnLogin, clRoot,
           ivChaynsLogo, ivChaynsLogoBackground, ivSmallWaitCursor, tvInfo);
     }
     // Turns the missing view's ID into its resource name for the exception message.
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
