package com.Renrivo.android.slitte.databinding;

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

import com.Renrivo.android.slitte.R;

/**
 * View binding for the activity_forcelogin layout, whose root ConstraintLayout is also exposed as
 * clForceLogin.
 */
public final class ActivityForceloginBinding implements ViewBinding {
   @NonNull
   private final ConstraintLayout rootView;

   @NonNull
   public final Button btnForceLogin;

   @NonNull
   public final ConstraintLayout clForceLogin;

   @NonNull
   public final TextView tvForceLogin;

   @NonNull
   public final TextView tvForceLogingDesc;

   private ActivityForceloginBinding(@NonNull ConstraintLayout rootView,
       @NonNull Button btnForceLogin, @NonNull ConstraintLayout clForceLogin,
       @NonNull TextView tvForceLogin, @NonNull TextView tvForceLogingDesc) {
     this.rootView = rootView;
     this.btnForceLogin = btnForceLogin;
     this.clForceLogin = clForceLogin;
     this.tvForceLogin = tvForceLogin;
     this.tvForceLogingDesc = tvForceLogingDesc;
   }

   @Override
   @NonNull
   public ConstraintLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static ActivityForceloginBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.activity_forcelogin, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static ActivityForceloginBinding bind(@NonNull View rootView) {
     // Each lookup stores its ID in id before the null check, so a break leaves the ID of the view
     // that was not found.
     int id;
     missingId: {
       id = R.id.btnForceLogin;
       Button btnForceLogin = ViewBindings.findChildViewById(rootView, id);
       if (btnForceLogin == null) {
         break missingId;
       }

       // The layout root itself is clForceLogin, so this needs no lookup.
       ConstraintLayout clForceLogin = (ConstraintLayout) rootView;

       id = R.id.tvForceLogin;
       TextView tvForceLogin = ViewBindings.findChildViewById(rootView, id);
       if (tvForceLogin == null) {
         break missingId;
       }

       id = R.id.tvForceLogingDesc;
       TextView tvForceLogingDesc = ViewBindings.findChildViewById(rootView, id);
       if (tvForceLogingDesc == null) {
         break missingId;
       }

       return new ActivityForceloginBinding((ConstraintLayout) rootView, btnForceLogin,
           clForceLogin, tvForceLogin, tvForceLogingDesc);
     }
     // Turns the missing view's ID into its resource name for the exception message.
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
