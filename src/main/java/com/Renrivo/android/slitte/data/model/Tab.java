package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Suffix;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.slitte.NavigationItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One entry of the app's navigation: a tapp (a web page shown in a NewURLFragment), a group
 * title with its children, or an external URL. Sorted by sortId.
 */
public class Tab implements Parcelable, Comparable<Tab> {

    private int tappID;
    private int type;
    private int sectionType;
    private int sortId;
    private String name;
    private String text;
    private String icon;
    private Integer iconStyle;
    private String url;
    private Suffix suffix;
    private String headline;
    private String hintText;
    private String iconUrl;
    private boolean urlLoaded;
    private boolean loadOnFirstShow;
    private boolean hideFromMenu;
    private boolean hidden;
    private boolean selected;
    private boolean subTapp;
    private boolean exclusiveView;
    private boolean onlyInAdminUAC;
    private boolean showOnlyAdminMode;
    private boolean requiresLogin;
    private boolean hideBackgroundIcon;
    private boolean hideTitleImage;
    private boolean resourceCaching;
    private boolean showText = true;
    private HashMap<String, String> showNamesMap = new HashMap<>();
    private HashMap<String, String> menuNamesMap = new HashMap<>();
    private LayoutOptions layoutOptions = new LayoutOptions();
    private ArrayList<Tab> childs;
    private Tab fallbackTapp;
    private SubTapp replacingSubTapp;
    private NavigationItem.NavigationItemType navigationItemType;
    private String menuName;
    private String iconBase64;
    private String browser;
    private boolean injectHeader;
    private boolean chaynsIdTapp;
    private boolean tabGroupNotVisible;
    private boolean showTab = true;

    public Tab() {
    }

    /** A navigation entry built from a tapp of the site's tapp list, children included. */
    public Tab(Tapp tapp) {
        tappID = tapp.getId();
        type = tapp.getType();
        sectionType = tapp.getSectionType();
        sortId = tapp.getSortId();
        name = tapp.getInternalName();
        text = tapp.getShowName();
        icon = tapp.getIcon();
        iconStyle = tapp.getIconStyle();
        url = tapp.getUrl();
        headline = tapp.getHeadline();
        hintText = tapp.getHintText();
        hideFromMenu = tapp.isHideFromMenu();
        exclusiveView = tapp.isExclusiveView();
        requiresLogin = tapp.isRequiresLogin();
        onlyInAdminUAC = tapp.isOnlyInAdminUAC();
        if (tapp.getShowNames() != null) showNamesMap.putAll(tapp.getShowNames());
        if (tapp.getMenuNames() != null) menuNamesMap.putAll(tapp.getMenuNames());
        if (tapp.getLayoutOptions() != null) layoutOptions = tapp.getLayoutOptions();
        if (tapp.getChildren() != null) {
            childs = new ArrayList<>();
            for (Tapp child : tapp.getChildren()) childs.add(new Tab(child));
        }
        if (tapp.getFallbackTapp() != null) fallbackTapp = new Tab(tapp.getFallbackTapp());
    }

    /** A shallow copy (children and fallback are shared). */
    public Tab(Tab tab) {
        tappID = tab.tappID;
        type = tab.type;
        sectionType = tab.sectionType;
        sortId = tab.sortId;
        name = tab.name;
        text = tab.text;
        icon = tab.icon;
        iconStyle = tab.iconStyle;
        url = tab.url;
        suffix = tab.suffix;
        headline = tab.headline;
        hintText = tab.hintText;
        iconUrl = tab.iconUrl;
        browser = tab.browser;
        hideFromMenu = tab.hideFromMenu;
        hidden = tab.hidden;
        exclusiveView = tab.exclusiveView;
        onlyInAdminUAC = tab.onlyInAdminUAC;
        showOnlyAdminMode = tab.showOnlyAdminMode;
        requiresLogin = tab.requiresLogin;
        hideBackgroundIcon = tab.hideBackgroundIcon;
        hideTitleImage = tab.hideTitleImage;
        resourceCaching = tab.resourceCaching;
        showText = tab.showText;
        showNamesMap = new HashMap<>(tab.showNamesMap);
        menuNamesMap = new HashMap<>(tab.menuNamesMap);
        layoutOptions = tab.layoutOptions;
        childs = tab.childs;
        fallbackTapp = tab.fallbackTapp;
        replacingSubTapp = tab.replacingSubTapp;
        navigationItemType = tab.navigationItemType;
        menuName = tab.menuName;
        iconBase64 = tab.iconBase64;
        injectHeader = tab.injectHeader;
        chaynsIdTapp = tab.chaynsIdTapp;
        tabGroupNotVisible = tab.tabGroupNotVisible;
        showTab = tab.showTab;
    }

    @SuppressWarnings("unchecked")
    protected Tab(Parcel in) {
        tappID = in.readInt();
        type = in.readInt();
        sectionType = in.readInt();
        sortId = in.readInt();
        name = in.readString();
        text = in.readString();
        icon = in.readString();
        iconStyle = (Integer) in.readValue(Integer.class.getClassLoader());
        url = in.readString();
        suffix = new Gson().fromJson(in.readString(), Suffix.class);
        headline = in.readString();
        hintText = in.readString();
        iconUrl = in.readString();
        browser = in.readString();
        boolean[] flags = new boolean[16];
        in.readBooleanArray(flags);
        urlLoaded = flags[0];
        loadOnFirstShow = flags[1];
        hideFromMenu = flags[2];
        hidden = flags[3];
        selected = flags[4];
        subTapp = flags[5];
        exclusiveView = flags[6];
        onlyInAdminUAC = flags[7];
        showOnlyAdminMode = flags[8];
        requiresLogin = flags[9];
        hideBackgroundIcon = flags[10];
        hideTitleImage = flags[11];
        resourceCaching = flags[12];
        showText = flags[13];
        injectHeader = flags[14];
        showTab = flags[15];
        showNamesMap = (HashMap<String, String>) in.readSerializable();
        menuNamesMap = (HashMap<String, String>) in.readSerializable();
        layoutOptions = new LayoutOptions();
        layoutOptions.setViewMode(LayoutOptions.ViewModes.values()[in.readInt()]);
        childs = in.createTypedArrayList(CREATOR);
        menuName = in.readString();
        int navType = in.readInt();
        navigationItemType = navType >= 0 ? NavigationItem.NavigationItemType.values()[navType] : null;
        fallbackTapp = in.readParcelable(Tab.class.getClassLoader());
        replacingSubTapp = new Gson().fromJson(in.readString(), SubTapp.class);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(tappID);
        dest.writeInt(type);
        dest.writeInt(sectionType);
        dest.writeInt(sortId);
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(icon);
        dest.writeValue(iconStyle);
        dest.writeString(url);
        dest.writeString(new Gson().toJson(suffix));
        dest.writeString(headline);
        dest.writeString(hintText);
        dest.writeString(iconUrl);
        dest.writeString(browser);
        dest.writeBooleanArray(new boolean[]{urlLoaded, loadOnFirstShow, hideFromMenu, hidden, selected, subTapp,
                exclusiveView, onlyInAdminUAC, showOnlyAdminMode, requiresLogin, hideBackgroundIcon, hideTitleImage,
                resourceCaching, showText, injectHeader, showTab});
        dest.writeSerializable(showNamesMap);
        dest.writeSerializable(menuNamesMap);
        dest.writeInt(layoutOptions != null ? layoutOptions.getViewMode().ordinal() : 0);
        dest.writeTypedList(childs);
        dest.writeString(menuName);
        dest.writeInt(navigationItemType != null ? navigationItemType.ordinal() : -1);
        dest.writeParcelable(fallbackTapp, flags);
        dest.writeString(new Gson().toJson(replacingSubTapp));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    @Override
    public int compareTo(Tab other) {
        return Integer.compare(sortId, other.sortId);
    }

    public int getTappID() { return tappID; }

    public void setTappID(int tappID) { this.tappID = tappID; }

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getSectionType() { return sectionType; }

    public void setSectionType(int sectionType) { this.sectionType = sectionType; }

    public int getSortId() { return sortId; }

    public void setSortId(int sortId) { this.sortId = sortId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public String getIcon() { return icon; }

    public void setIcon(String icon) { this.icon = icon; }

    public Integer getIconStyle() { return iconStyle; }

    public void setIconStyle(Integer iconStyle) { this.iconStyle = iconStyle; }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public Suffix getSuffix() { return suffix; }

    public void setSuffix(Suffix suffix) { this.suffix = suffix; }

    /** The kind of navigation item (page, springboard, mail, ...) the tab was built from. */
    public NavigationItem.NavigationItemType getNavigationItemType() { return navigationItemType; }

    public void setNavigationItemType(NavigationItem.NavigationItemType navigationItemType) { this.navigationItemType = navigationItemType; }

    /** The name in the menu where it differs from the tab's text. */
    public String getMenuName() { return menuName; }

    public void setMenuName(String menuName) { this.menuName = menuName; }

    /** "extern" opens the tab's URL in the device's browser instead of a web view. */
    public String getBrowser() { return browser; }

    public void setBrowser(String browser) { this.browser = browser; }

    public String getIconBase64() { return iconBase64; }

    public void setIconBase64(String iconBase64) { this.iconBase64 = iconBase64; }

    /** Whether the page gets the app's headers when loaded. */
    public boolean isInjectHeader() { return injectHeader; }

    public void setInjectHeader(boolean injectHeader) { this.injectHeader = injectHeader; }

    public boolean isChaynsIdTapp() { return chaynsIdTapp; }

    public void setChaynsIdTapp(boolean chaynsIdTapp) { this.chaynsIdTapp = chaynsIdTapp; }

    public boolean isTabGroupNotVisible() { return tabGroupNotVisible; }

    public void setTabGroupNotVisible(boolean tabGroupNotVisible) { this.tabGroupNotVisible = tabGroupNotVisible; }

    /** False keeps the tab's place in the bottom navigation but hides it. */
    public boolean isShowTab() { return showTab; }

    public void setShowTab(boolean showTab) { this.showTab = showTab; }

    public String getHeadline() { return headline; }

    public void setHeadline(String headline) { this.headline = headline; }

    public String getHintText() { return hintText; }

    public void setHintText(String hintText) { this.hintText = hintText; }

    public String getIconUrl() { return iconUrl; }

    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public boolean isUrlLoaded() { return urlLoaded; }

    public boolean getUrlLoaded() { return urlLoaded; }

    public void setUrlLoaded(boolean urlLoaded) { this.urlLoaded = urlLoaded; }

    public boolean getLoadOnFirstShow() { return loadOnFirstShow; }

    public void setLoadOnFirstShow(boolean loadOnFirstShow) { this.loadOnFirstShow = loadOnFirstShow; }

    public boolean isHideFromMenu() { return hideFromMenu; }

    public void setHideFromMenu(boolean hideFromMenu) { this.hideFromMenu = hideFromMenu; }

    public void setIsHideFromMenu(boolean hideFromMenu) { this.hideFromMenu = hideFromMenu; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public void setIsHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isSelected() { return selected; }

    public void setSelected(boolean selected) { this.selected = selected; }

    public boolean isSubTapp() { return subTapp; }

    public void setIsSubTapp(boolean subTapp) { this.subTapp = subTapp; }

    public boolean isExclusiveView() { return exclusiveView; }

    public void setExclusiveView(boolean exclusiveView) { this.exclusiveView = exclusiveView; }

    /** SubTapp's name for the exclusive flag. */
    public boolean isExclusiveTapp() { return exclusiveView; }

    public void setExclusiveTapp(boolean exclusiveTapp) { this.exclusiveView = exclusiveTapp; }

    /** SubTapp's name for the hidden-from-menu flag. */
    public boolean isHiddenFromMenuTapp() { return hideFromMenu; }

    public void setHiddenFromMenuTapp(boolean hidden) { this.hideFromMenu = hidden; }

    public boolean isOnlyInAdminUAC() { return onlyInAdminUAC; }

    public void setOnlyInAdminUAC(boolean onlyInAdminUAC) { this.onlyInAdminUAC = onlyInAdminUAC; }

    public boolean isShowOnlyAdminMode() { return showOnlyAdminMode; }

    public void setShowOnlyAdminMode(boolean showOnlyAdminMode) { this.showOnlyAdminMode = showOnlyAdminMode; }

    public boolean requiresLogin() { return requiresLogin; }

    public void setRequiresLogin(boolean requiresLogin) { this.requiresLogin = requiresLogin; }

    public boolean isHideBackgroundIcon() { return hideBackgroundIcon; }

    public boolean getHideBackgroundIcon() { return hideBackgroundIcon; }

    public void setHideBackgroundIcon(boolean hideBackgroundIcon) { this.hideBackgroundIcon = hideBackgroundIcon; }

    public boolean getHideTitleImage() { return hideTitleImage; }

    public void setHideTitleImage(boolean hideTitleImage) { this.hideTitleImage = hideTitleImage; }

    public boolean isResourceCaching() { return resourceCaching; }

    public void setResourceCaching(boolean resourceCaching) { this.resourceCaching = resourceCaching; }

    public boolean isShowText() { return showText; }

    public void setShowText(boolean showText) { this.showText = showText; }

    public HashMap<String, String> getShowNamesMap() { return showNamesMap; }

    public HashMap<String, String> getMenuNamesMap() { return menuNamesMap; }

    public LayoutOptions getLayoutOptions() { return layoutOptions; }

    public void setLayoutOptions(LayoutOptions layoutOptions) { this.layoutOptions = layoutOptions; }

    public ArrayList<Tab> getChilds() { return childs; }

    public void setChilds(ArrayList<Tab> childs) { this.childs = childs; }

    public boolean getHasChilds() { return childs != null && !childs.isEmpty(); }

    public Tab getFallbackTapp() { return fallbackTapp; }

    public void setFallbackTapp(Tab fallbackTapp) { this.fallbackTapp = fallbackTapp; }

    /** The sub tapp shown in place of this tab, if one replaces it. */
    public SubTapp getSubTapp() { return replacingSubTapp; }

    public void setSubTapp(SubTapp subTapp) { this.replacingSubTapp = subTapp; }
}
