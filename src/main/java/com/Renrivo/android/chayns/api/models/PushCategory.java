package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

/**
 * A notification category from the device settings, found by the name a push carries in
 * aps.category. Its buttons become the notification's actions; with textInput set, the first
 * button becomes a direct reply field with that label.
 */
public class PushCategory {
    private String name;
    private String textInput;
    private ArrayList<Button> buttons;

    public String getName() {
        return name;
    }

    public String getTextInput() {
        return textInput;
    }

    public ArrayList<Button> getButtons() {
        return buttons;
    }

    public static class Button {
        private int id;
        private String title;
        /**
         * Whether pressing the button opens the app (true) or is handled in the background.
         */
        private boolean activeMode;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isActiveMode() {
            return activeMode;
        }
    }
}
