package com.Renrivo.android.chayns.api.models;

import java.util.ArrayList;

/**
 * A tapp (page) of the site as the API's /Tapp/ endpoint and the page calls (selectTapp,
 * setBottomTapps) describe it. Group blocks hold their tapps in children.
 */
public class Tapp {
    /**
     * Kinds of tapps; type is a bit set of their values (a group block is type & 2).
     */
    public enum TAPP_TYPE {
        UNKNOWN(0),
        URL(1),
        GROUPBLOCK(2),
        HIGHLIGHT(4),
        REPLACEWITHUSERNAME(8),
        SHOWADMINMODESWITCH(16);

        public final int value;

        TAPP_TYPE(int value) {
            this.value = value;
        }
    }

    /**
     * The menu section a tapp is listed in.
     */
    public enum SECTION_TYPE {
        GENERAL,
        ADMIN,
        CUSTOM
    }

    private int id;
    private String showName;
    private String internalName;
    private String url;
    private String icon;
    private Integer iconStyle;
    private int sortId;
    private int type;
    private int sectionType;
    private boolean isExclusiveView;
    private boolean isHiddenFromMenu;
    private boolean requiresLogin;
    private ArrayList<Integer> uacGroups;
    private ArrayList<Tapp> children;

    public int getId() {
        return id;
    }

    public String getShowName() {
        return showName;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getIconStyle() {
        return iconStyle;
    }

    public int getSortId() {
        return sortId;
    }

    public int getType() {
        return type;
    }

    public int getSectionType() {
        return sectionType;
    }

    public boolean isExclusiveView() {
        return isExclusiveView;
    }

    public boolean isHiddenFromMenu() {
        return isHiddenFromMenu;
    }

    public boolean isRequiresLogin() {
        return requiresLogin;
    }

    public ArrayList<Integer> getUacGroups() {
        return uacGroups;
    }

    public ArrayList<Tapp> getChildren() {
        return children;
    }
}
