package com.Renrivo.android.chayns.api.models;

/**
 * The text a tapp shows behind its name in the menu and as badge (e.g. a count of news): type 0
 * plain text, type 1 a bubble.
 */
public class Suffix {
    private Integer tappId;
    private Integer type;
    private SuffixText text;

    public Integer getTappId() {
        return tappId;
    }

    public Integer getType() {
        return type;
    }

    public SuffixText getText() {
        return text;
    }

    public static class SuffixText {
        private String value;

        public String getValue() {
            return value;
        }
    }
}
