package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

/**
 * View binding for the sliding_drag_view layout (included as dragView): the handle area the user drags the panel by.
 */
public final class SlidingDragViewBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final View draggableView;

   @NonNull
   public final CardView draggingHandle;

   @NonNull
   public final FrameLayout draggingTopContainer;

   @NonNull
   public final View draggingTopCircle;

   @NonNull
   public final View draggingTopCircleBackground;

   private SlidingDragViewBinding(@NonNull RelativeLayout rootView, @NonNull View draggableView, @NonNull CardView draggingHandle, @NonNull FrameLayout draggingTopContainer, @NonNull View draggingTopCircle, @NonNull View draggingTopCircleBackground) {
     this.rootView = rootView;
     this.draggableView = draggableView;
     this.draggingHandle = draggingHandle;
     this.draggingTopContainer = draggingTopContainer;
     this.draggingTopCircle = draggingTopCircle;
     this.draggingTopCircleBackground = draggingTopCircleBackground;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static SlidingDragViewBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static SlidingDragViewBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.sliding_drag_view, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static SlidingDragViewBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       id = R.id.draggableView;
       View draggableView = ViewBindings.findChildViewById(rootView, id);
       if (draggableView == null) {
         break missingId;
       }

       id = R.id.draggingHandle;
       CardView draggingHandle = ViewBindings.findChildViewById(rootView, id);
       if (draggingHandle == null) {
         break missingId;
       }

       id = R.id.draggingTopContainer;
       FrameLayout draggingTopContainer = ViewBindings.findChildViewById(rootView, id);
       if (draggingTopContainer == null) {
         break missingId;
       }

       id = R.id.draggingTopCircle;
       View draggingTopCircle = ViewBindings.findChildViewById(rootView, id);
       if (draggingTopCircle == null) {
         break missingId;
       }

       id = R.id.draggingTopCircleBackground;
       View draggingTopCircleBackground = ViewBindings.findChildViewById(rootView, id);
       if (draggingTopCircleBackground == null) {
         break missingId;
       }

       return new SlidingDragViewBinding((RelativeLayout) rootView, draggableView, draggingHandle, draggingTopContainer, draggingTopCircle, draggingTopCircleBackground);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
