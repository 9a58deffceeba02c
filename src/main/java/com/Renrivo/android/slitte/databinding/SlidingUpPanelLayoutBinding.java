package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.Renrivo.android.slitte.R;

/**
 * View binding for the sliding_up_panel_layout layout: the dimmed background and the panel that slides up from the bottom.
 */
public final class SlidingUpPanelLayoutBinding implements ViewBinding {
   @NonNull
   private final RelativeLayout rootView;

   @NonNull
   public final View background;

   @NonNull
   public final FrameLayout slidingViewContainer;

   @NonNull
   public final FrameLayout slidingView;

   @NonNull
   public final View draggableBackgroundView;

   @NonNull
   public final SlidingDragViewBinding dragView;

   @NonNull
   public final FrameLayout roundImageContainer;

   @NonNull
   public final ImageView roundImage;

   @NonNull
   public final FrameLayout panelContent;

   @NonNull
   public final CardView panelHandle;

   private SlidingUpPanelLayoutBinding(@NonNull RelativeLayout rootView, @NonNull View background, @NonNull FrameLayout slidingViewContainer, @NonNull FrameLayout slidingView, @NonNull View draggableBackgroundView, @NonNull SlidingDragViewBinding dragView, @NonNull FrameLayout roundImageContainer, @NonNull ImageView roundImage, @NonNull FrameLayout panelContent, @NonNull CardView panelHandle) {
     this.rootView = rootView;
     this.background = background;
     this.slidingViewContainer = slidingViewContainer;
     this.slidingView = slidingView;
     this.draggableBackgroundView = draggableBackgroundView;
     this.dragView = dragView;
     this.roundImageContainer = roundImageContainer;
     this.roundImage = roundImage;
     this.panelContent = panelContent;
     this.panelHandle = panelHandle;
   }

   @Override
   @NonNull
   public RelativeLayout getRoot() {
     return rootView;
   }

   @NonNull
   public static SlidingUpPanelLayoutBinding inflate(@NonNull LayoutInflater inflater) {
     return inflate(inflater, null, false);
   }

   @NonNull
   public static SlidingUpPanelLayoutBinding inflate(@NonNull LayoutInflater inflater,
       @Nullable ViewGroup parent, boolean attachToParent) {
     View root = inflater.inflate(R.layout.sliding_up_panel_layout, parent, false);
     if (attachToParent) {
       parent.addView(root);
     }
     return bind(root);
   }

   @NonNull
   public static SlidingUpPanelLayoutBinding bind(@NonNull View rootView) {
     int id;
     missingId: {
       id = R.id.background;
       View background = ViewBindings.findChildViewById(rootView, id);
       if (background == null) {
         break missingId;
       }

       id = R.id.slidingViewContainer;
       FrameLayout slidingViewContainer = ViewBindings.findChildViewById(rootView, id);
       if (slidingViewContainer == null) {
         break missingId;
       }

       id = R.id.slidingView;
       FrameLayout slidingView = ViewBindings.findChildViewById(rootView, id);
       if (slidingView == null) {
         break missingId;
       }

       id = R.id.draggableBackgroundView;
       View draggableBackgroundView = ViewBindings.findChildViewById(rootView, id);
       if (draggableBackgroundView == null) {
         break missingId;
       }

       id = R.id.dragView;
       View dragView = ViewBindings.findChildViewById(rootView, id);
       if (dragView == null) {
         break missingId;
       }
       SlidingDragViewBinding binding_dragView = SlidingDragViewBinding.bind(dragView);

       id = R.id.roundImageContainer;
       FrameLayout roundImageContainer = ViewBindings.findChildViewById(rootView, id);
       if (roundImageContainer == null) {
         break missingId;
       }

       id = R.id.roundImage;
       ImageView roundImage = ViewBindings.findChildViewById(rootView, id);
       if (roundImage == null) {
         break missingId;
       }

       id = R.id.panelContent;
       FrameLayout panelContent = ViewBindings.findChildViewById(rootView, id);
       if (panelContent == null) {
         break missingId;
       }

       id = R.id.panelHandle;
       CardView panelHandle = ViewBindings.findChildViewById(rootView, id);
       if (panelHandle == null) {
         break missingId;
       }

       return new SlidingUpPanelLayoutBinding((RelativeLayout) rootView, background, slidingViewContainer, slidingView, draggableBackgroundView, binding_dragView, roundImageContainer, roundImage, panelContent, panelHandle);
     }
     String missingId = rootView.getResources().getResourceName(id);
     throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
