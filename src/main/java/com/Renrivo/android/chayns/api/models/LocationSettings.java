package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

/**
 * Site settings that shape the screens: the design and the Facebook permissions a Facebook login
 * asks for.
 */
public class LocationSettings {
    private Design design;
    private ArrayList<String> fbPermissions = new ArrayList<>();

    public Design getDesign() {
        return design;
    }

    public ArrayList<String> getFbPermissions() {
        return fbPermissions != null ? fbPermissions : new ArrayList<>();
    }

    public static class Design {
        /**
         * A color string for Color.parseColor, e.g. "#F9F9F9".
         */
        private String backgroundColor;
        /**
         * Opacity of the overlay above the background, 0 to 1.
         */
        private float canvasOpacity;

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public float getCanvasOpacity() {
            return canvasOpacity;
        }
    }
}
