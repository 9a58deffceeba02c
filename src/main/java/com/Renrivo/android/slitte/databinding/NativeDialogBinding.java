package com.Renrivo.android.slitte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.Renrivo.android.slitte.R;

/** View binding for the native_dialog layout, whose root LinearLayout is also llNativeDialog. */
public final class NativeDialogBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final LinearLayout llNativeDialog;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final ImageView ivNativeDialogIcon;
    @NonNull
    public final TextView tvNativeDialogTitle;
    @NonNull
    public final TextView tvNativeDialogText;
    @NonNull
    public final RelativeLayout rlButtons;
    @NonNull
    public final LinearLayout rlCenteredButtons;

    private NativeDialogBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        this.llNativeDialog = rootView;
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.ivNativeDialogIcon = rootView.findViewById(R.id.ivNativeDialogIcon);
        this.tvNativeDialogTitle = rootView.findViewById(R.id.tvNativeDialogTitle);
        this.tvNativeDialogText = rootView.findViewById(R.id.tvNativeDialogText);
        this.rlButtons = rootView.findViewById(R.id.rlButtons);
        this.rlCenteredButtons = rootView.findViewById(R.id.rlCenteredButtons);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NativeDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.native_dialog, parent, false);
        if (attachToParent && parent != null) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static NativeDialogBinding bind(@NonNull View rootView) {
        return new NativeDialogBinding((LinearLayout) rootView);
    }
}
