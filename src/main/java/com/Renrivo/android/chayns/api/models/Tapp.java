package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;
import java.util.HashMap;

/** A tapp as the site's tapp list (and a page's SELECT_TAB / SET_BOTTOM_TAPPS call) describes it. */
public class Tapp {

    /**
     * Bits of {@link #getType()}; the first ones are also compared by ordinal, which equals their
     * value (a group block is type & 2).
     */
    public enum TAPP_TYPE {
        UNKNOWN(0), URL(1), GROUPBLOCK(2), HIGHLIGHT(4), REPLACEWITHUSERNAME(8), SHOWADMINMODESWITCH(16);

        public final int value;

        TAPP_TYPE(int value) { this.value = value; }
    }

    public enum SECTION_TYPE { GENERAL, ADMIN, OTHER }

    private int id;
    private int type;
    private int sectionType;
    private int sortId;
    private String internalName;
    private String showName;
    private String icon;
    private Integer iconStyle;
    private String url;
    private String headline;
    private String hintText;
    private boolean hideFromMenu;
    private boolean exclusiveView;
    private boolean requiresLogin;
    private boolean onlyInAdminUAC;
    private HashMap<String, String> showNames;
    private HashMap<String, String> menuNames;
    private LayoutOptions layoutOptions;
    private ArrayList<Tapp> children;
    private Tapp fallbackTapp;

    public int getId() { return id; }

    public int getType() { return type; }

    public int getSectionType() { return sectionType; }

    public int getSortId() { return sortId; }

    public String getInternalName() { return internalName; }

    public String getShowName() { return showName; }

    public String getIcon() { return icon; }

    public Integer getIconStyle() { return iconStyle; }

    public String getUrl() { return url; }

    public String getHeadline() { return headline; }

    public String getHintText() { return hintText; }

    public boolean isHideFromMenu() { return hideFromMenu; }

    public boolean isExclusiveView() { return exclusiveView; }

    public boolean isRequiresLogin() { return requiresLogin; }

    public boolean isOnlyInAdminUAC() { return onlyInAdminUAC; }

    public HashMap<String, String> getShowNames() { return showNames; }

    public HashMap<String, String> getMenuNames() { return menuNames; }

    public LayoutOptions getLayoutOptions() { return layoutOptions; }

    public ArrayList<Tapp> getChildren() { return children; }

    public Tapp getFallbackTapp() { return fallbackTapp; }
}
