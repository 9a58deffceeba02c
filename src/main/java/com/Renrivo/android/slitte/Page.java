package com.Renrivo.android.slitte;

/**
 * Protobuf type {@code com.Renrivo.android.slitte.Page}
 */
public final class Page extends
        com.google.protobuf.GeneratedMessageLite<
            Page, Page.Builder> implements
        // @@protoc_insertion_point(message_implements:com.Renrivo.android.slitte.Page)
        PageOrBuilder {
    private Page() {
        url_ = "";
        uacGroups_ = emptyIntList();
        bundleUrl_ = "";
        customUrl_ = "";
        managerUacGroups_ = emptyIntList();
        children_ = emptyProtobufList();                
        uacDenyGroups_ = emptyIntList();                
        embeddedSiteId_ = "";
    }
    public static final int ID_FIELD_NUMBER = 1;
    private int id_;
    /**
     * <pre>
     * Unique id for this page
     * </pre>
     *
     * <code>int32 id = 1;</code>
     */
    @Override
    public int getId() {
        return id_;
    }
    /**
     * <pre>
     * Unique id for this page
     * </pre>
     *
     * <code>int32 id = 1;</code>
     */
    private void setId(int value) {
        
        id_ = value;
    }
    /**
     * <pre>
     * Unique id for this page
     * </pre>
     *
     * <code>int32 id = 1;</code>
     */
    private void clearId() {
        
        id_ = 0;
    }

    public static final int SORT_ID_FIELD_NUMBER = 2;
    private int sortId_;
    /**
     * <pre>
     * Defines the order in which pages get returned
     * </pre>
     *
     * <code>int32 sort_id = 2;</code>
     */
    @Override
    public int getSortId() {
        return sortId_;
    }
    /**
     * <pre>
     * Defines the order in which pages get returned
     * </pre>
     *
     * <code>int32 sort_id = 2;</code>
     */
    private void setSortId(int value) {
        
        sortId_ = value;
    }
    /**
     * <pre>
     * Defines the order in which pages get returned
     * </pre>
     *
     * <code>int32 sort_id = 2;</code>
     */
    private void clearSortId() {
        
        sortId_ = 0;
    }

    public static final int URL_FIELD_NUMBER = 3;
    private String url_;
    /**
     * <pre>
     * Resource located at this page (usually a mobile site)
     * </pre>
     *
     * <code>string url = 3;</code>
     */
    @Override
    public String getUrl() {
        return url_;
    }
    /**
     * <pre>
     * Resource located at this page (usually a mobile site)
     * </pre>
     *
     * <code>string url = 3;</code>
     */
    @Override
    public com.google.protobuf.ByteString
        getUrlBytes() {
        return com.google.protobuf.ByteString.copyFromUtf8(url_);
    }
    /**
     * <pre>
     * Resource located at this page (usually a mobile site)
     * </pre>
     *
     * <code>string url = 3;</code>
     */
    private void setUrl(
            String value) {
        value.getClass();
  
        url_ = value;
    }
    /**
     * <pre>
     * Resource located at this page (usually a mobile site)
     * </pre>
     *
     * <code>string url = 3;</code>
     */
    private void clearUrl() {
        
        url_ = getDefaultInstance().getUrl();
    }
    /**
     * <pre>
     * Resource located at this page (usually a mobile site)
     * </pre>
     *
     * <code>string url = 3;</code>
     */
    private void setUrlBytes(
            com.google.protobuf.ByteString value) {
        checkByteStringIsUtf8(value);
        url_ = value.toStringUtf8();

    }

    public static final int SHOW_NAMES_FIELD_NUMBER = 4;
    private static final class ShowNamesDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          String, String> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<String, String>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "");
    }
    private com.google.protobuf.MapFieldLite<
        String, String> showNames_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetShowNames() {
      return showNames_;
    }
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetMutableShowNames() {
      if (!showNames_.isMutable()) {
        showNames_ = showNames_.mutableCopy();
      }
      return showNames_;
    }
    @Override
    public int getShowNamesCount() {
        return internalGetShowNames().size();
    }
    /**
     * <pre>
     * Mapping between document.title for on device App and the actual name
     * </pre>
     *
     * <code>map&lt;string, string&gt; show_names = 4;</code>
     */
    @Override
    public boolean containsShowNames(
        String key) {
      key.getClass();
      return internalGetShowNames().containsKey(key);
    }
    /**
     * Use {@link #getShowNamesMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, String> getShowNames() {
      return getShowNamesMap();
    }
    /**
     * <pre>
     * Mapping between document.title for on device App and the actual name
     * </pre>
     *
     * <code>map&lt;string, string&gt; show_names = 4;</code>
     */
    @Override

    public java.util.Map<String, String> getShowNamesMap() {
      return java.util.Collections.unmodifiableMap(
          internalGetShowNames());
    }
    /**
     * <pre>
     * Mapping between document.title for on device App and the actual name
     * </pre>
     *
     * <code>map&lt;string, string&gt; show_names = 4;</code>
     */
    @Override

    public String getShowNamesOrDefault(
        String key,
        String defaultValue) {
      key.getClass();
      java.util.Map<String, String> map =
          internalGetShowNames();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * Mapping between document.title for on device App and the actual name
     * </pre>
     *
     * <code>map&lt;string, string&gt; show_names = 4;</code>
     */
    @Override

    public String getShowNamesOrThrow(
        String key) {
      key.getClass();
      java.util.Map<String, String> map =
          internalGetShowNames();
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }
    private java.util.Map<String, String>
    getMutableShowNamesMap() {
      return internalGetMutableShowNames();
    }

    public static final int UAC_GROUPS_FIELD_NUMBER = 5;
    private com.google.protobuf.Internal.IntList uacGroups_;
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    @Override
    public java.util.List<Integer>
        getUacGroupsList() {
      return uacGroups_;
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    @Override
    public int getUacGroupsCount() {
      return uacGroups_.size();
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    @Override
    public int getUacGroups(int index) {
      return uacGroups_.getInt(index);
    }
    private int uacGroupsMemoizedSerializedSize = -1;
    private void ensureUacGroupsIsMutable() {
      com.google.protobuf.Internal.IntList tmp = uacGroups_;
      if (!tmp.isModifiable()) {
        uacGroups_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    private void setUacGroups(
        int index, int value) {
      ensureUacGroupsIsMutable();
      uacGroups_.setInt(index, value);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    private void addUacGroups(int value) {
      ensureUacGroupsIsMutable();
      uacGroups_.addInt(value);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    private void addAllUacGroups(
        Iterable<? extends Integer> values) {
      ensureUacGroupsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, uacGroups_);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
     * If this list is empty, every user will be able to view this page, even anonymous.
     * </pre>
     *
     * <code>repeated int32 uac_groups = 5;</code>
     */
    private void clearUacGroups() {
      uacGroups_ = emptyIntList();
    }

    public static final int ICON_FIELD_NUMBER = 6;
    private Icon icon_;
    /**
     * <pre>
     * Icon to be shown on page.
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
     */
    @Override
    public boolean hasIcon() {
      return icon_ != null;
    }
    /**
     * <pre>
     * Icon to be shown on page.
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
     */
    @Override
    public Icon getIcon() {
      return icon_ == null ? Icon.getDefaultInstance() : icon_;
    }
    /**
     * <pre>
     * Icon to be shown on page.
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
     */
    private void setIcon(Icon value) {
      value.getClass();
  icon_ = value;
      
      }
    /**
     * <pre>
     * Icon to be shown on page.
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeIcon(Icon value) {
      value.getClass();
  if (icon_ != null &&
          icon_ != Icon.getDefaultInstance()) {
        icon_ =
          Icon.newBuilder(icon_).mergeFrom(value).buildPartial();
      } else {
        icon_ = value;
      }
        
    }
    /**
     * <pre>
     * Icon to be shown on page.
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
     */
    private void clearIcon() {  icon_ = null;
      
      }

    public static final int BUNDLE_URL_FIELD_NUMBER = 7;
    private String bundleUrl_;
    /**
     * <pre>
     * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
     * </pre>
     *
     * <code>string bundle_url = 7;</code>
     */
    @Override
    public String getBundleUrl() {
      return bundleUrl_;
    }
    /**
     * <pre>
     * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
     * </pre>
     *
     * <code>string bundle_url = 7;</code>
     */
    @Override
    public com.google.protobuf.ByteString
        getBundleUrlBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(bundleUrl_);
    }
    /**
     * <pre>
     * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
     * </pre>
     *
     * <code>string bundle_url = 7;</code>
     */
    private void setBundleUrl(
        String value) {
      value.getClass();
  
      bundleUrl_ = value;
    }
    /**
     * <pre>
     * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
     * </pre>
     *
     * <code>string bundle_url = 7;</code>
     */
    private void clearBundleUrl() {
      
      bundleUrl_ = getDefaultInstance().getBundleUrl();
    }
    /**
     * <pre>
     * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
     * </pre>
     *
     * <code>string bundle_url = 7;</code>
     */
    private void setBundleUrlBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      bundleUrl_ = value.toStringUtf8();

    }

    public static final int PARENT_ID_FIELD_NUMBER = 8;
    private int parentId_;
    /**
     * <pre>
     * Parent page that determines the site structure
     * </pre>
     *
     * <code>int32 parent_id = 8;</code>
     */
    @Override
    public int getParentId() {
      return parentId_;
    }
    /**
     * <pre>
     * Parent page that determines the site structure
     * </pre>
     *
     * <code>int32 parent_id = 8;</code>
     */
    private void setParentId(int value) {
      
      parentId_ = value;
    }
    /**
     * <pre>
     * Parent page that determines the site structure
     * </pre>
     *
     * <code>int32 parent_id = 8;</code>
     */
    private void clearParentId() {
      
      parentId_ = 0;
    }

    public static final int IS_HIDDEN_FROM_MENU_FIELD_NUMBER = 9;
    private boolean isHiddenFromMenu_;
    /**
     * <pre>
     * Determines whether or not the this page will hide in the Slitte-Menu
     * </pre>
     *
     * <code>bool is_hidden_from_menu = 9;</code>
     */
    @Override
    public boolean getIsHiddenFromMenu() {
      return isHiddenFromMenu_;
    }
    /**
     * <pre>
     * Determines whether or not the this page will hide in the Slitte-Menu
     * </pre>
     *
     * <code>bool is_hidden_from_menu = 9;</code>
     */
    private void setIsHiddenFromMenu(boolean value) {
      
      isHiddenFromMenu_ = value;
    }
    /**
     * <pre>
     * Determines whether or not the this page will hide in the Slitte-Menu
     * </pre>
     *
     * <code>bool is_hidden_from_menu = 9;</code>
     */
    private void clearIsHiddenFromMenu() {
      
      isHiddenFromMenu_ = false;
    }

    public static final int CUSTOM_URL_FIELD_NUMBER = 10;
    private String customUrl_;
    /**
     * <pre>
     * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
     * </pre>
     *
     * <code>string custom_url = 10;</code>
     */
    @Override
    public String getCustomUrl() {
      return customUrl_;
    }
    /**
     * <pre>
     * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
     * </pre>
     *
     * <code>string custom_url = 10;</code>
     */
    @Override
    public com.google.protobuf.ByteString
        getCustomUrlBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(customUrl_);
    }
    /**
     * <pre>
     * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
     * </pre>
     *
     * <code>string custom_url = 10;</code>
     */
    private void setCustomUrl(
        String value) {
      value.getClass();
  
      customUrl_ = value;
    }
    /**
     * <pre>
     * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
     * </pre>
     *
     * <code>string custom_url = 10;</code>
     */
    private void clearCustomUrl() {
      
      customUrl_ = getDefaultInstance().getCustomUrl();
    }
    /**
     * <pre>
     * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
     * </pre>
     *
     * <code>string custom_url = 10;</code>
     */
    private void setCustomUrlBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      customUrl_ = value.toStringUtf8();

    }

    public static final int SHOW_ON_DESKTOP_FIELD_NUMBER = 11;
    private boolean showOnDesktop_;
    /**
     * <pre>
     * Whether this page should open on desktop devices
     * </pre>
     *
     * <code>bool show_on_desktop = 11;</code>
     */
    @Override
    public boolean getShowOnDesktop() {
      return showOnDesktop_;
    }
    /**
     * <pre>
     * Whether this page should open on desktop devices
     * </pre>
     *
     * <code>bool show_on_desktop = 11;</code>
     */
    private void setShowOnDesktop(boolean value) {
      
      showOnDesktop_ = value;
    }
    /**
     * <pre>
     * Whether this page should open on desktop devices
     * </pre>
     *
     * <code>bool show_on_desktop = 11;</code>
     */
    private void clearShowOnDesktop() {
      
      showOnDesktop_ = false;
    }

    public static final int SHOW_ON_MOBILE_BROWSER_FIELD_NUMBER = 12;
    private boolean showOnMobileBrowser_;
    /**
     * <pre>
     * Whether this page should open on mobile browser devices
     * </pre>
     *
     * <code>bool show_on_mobile_browser = 12;</code>
     */
    @Override
    public boolean getShowOnMobileBrowser() {
      return showOnMobileBrowser_;
    }
    /**
     * <pre>
     * Whether this page should open on mobile browser devices
     * </pre>
     *
     * <code>bool show_on_mobile_browser = 12;</code>
     */
    private void setShowOnMobileBrowser(boolean value) {
      
      showOnMobileBrowser_ = value;
    }
    /**
     * <pre>
     * Whether this page should open on mobile browser devices
     * </pre>
     *
     * <code>bool show_on_mobile_browser = 12;</code>
     */
    private void clearShowOnMobileBrowser() {
      
      showOnMobileBrowser_ = false;
    }

    public static final int SHOW_IN_APP_FIELD_NUMBER = 13;
    private boolean showInApp_;
    /**
     * <pre>
     * Whether this page should open in th native on device mobile app
     * </pre>
     *
     * <code>bool show_in_app = 13;</code>
     */
    @Override
    public boolean getShowInApp() {
      return showInApp_;
    }
    /**
     * <pre>
     * Whether this page should open in th native on device mobile app
     * </pre>
     *
     * <code>bool show_in_app = 13;</code>
     */
    private void setShowInApp(boolean value) {
      
      showInApp_ = value;
    }
    /**
     * <pre>
     * Whether this page should open in th native on device mobile app
     * </pre>
     *
     * <code>bool show_in_app = 13;</code>
     */
    private void clearShowInApp() {
      
      showInApp_ = false;
    }

    public static final int MANAGER_UAC_GROUPS_FIELD_NUMBER = 15;
    private com.google.protobuf.Internal.IntList managerUacGroups_;
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    @Override
    public java.util.List<Integer>
        getManagerUacGroupsList() {
      return managerUacGroups_;
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    @Override
    public int getManagerUacGroupsCount() {
      return managerUacGroups_.size();
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    @Override
    public int getManagerUacGroups(int index) {
      return managerUacGroups_.getInt(index);
    }
    private int managerUacGroupsMemoizedSerializedSize = -1;
    private void ensureManagerUacGroupsIsMutable() {
      com.google.protobuf.Internal.IntList tmp = managerUacGroups_;
      if (!tmp.isModifiable()) {
        managerUacGroups_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    private void setManagerUacGroups(
        int index, int value) {
      ensureManagerUacGroupsIsMutable();
      managerUacGroups_.setInt(index, value);
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    private void addManagerUacGroups(int value) {
      ensureManagerUacGroupsIsMutable();
      managerUacGroups_.addInt(value);
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    private void addAllManagerUacGroups(
        Iterable<? extends Integer> values) {
      ensureManagerUacGroupsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, managerUacGroups_);
    }
    /**
     * <pre>
     * Rights for manager importer
     * </pre>
     *
     * <code>repeated int32 manager_uac_groups = 15;</code>
     */
    private void clearManagerUacGroups() {
      managerUacGroups_ = emptyIntList();
    }

    public static final int CHILDREN_FIELD_NUMBER = 16;
    private com.google.protobuf.Internal.ProtobufList<Page> children_;
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    @Override
    public java.util.List<Page> getChildrenList() {
      return children_;
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    public java.util.List<? extends PageOrBuilder>
        getChildrenOrBuilderList() {
      return children_;
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    @Override
    public int getChildrenCount() {
      return children_.size();
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    @Override
    public Page getChildren(int index) {
      return children_.get(index);
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    public PageOrBuilder getChildrenOrBuilder(
        int index) {
      return children_.get(index);
    }
    private void ensureChildrenIsMutable() {
      com.google.protobuf.Internal.ProtobufList<Page> tmp = children_;
      if (!tmp.isModifiable()) {
        children_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }

    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void setChildren(
        int index, Page value) {
      value.getClass();
  ensureChildrenIsMutable();
      children_.set(index, value);
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void addChildren(Page value) {
      value.getClass();
  ensureChildrenIsMutable();
      children_.add(value);
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void addChildren(
        int index, Page value) {
      value.getClass();
  ensureChildrenIsMutable();
      children_.add(index, value);
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void addAllChildren(
        Iterable<? extends Page> values) {
      ensureChildrenIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, children_);
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void clearChildren() {
      children_ = emptyProtobufList();
    }
    /**
     * <pre>
     * Children for manager importer. MUST be deleted before being set to turbolink!
     * </pre>
     *
     * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
     */
    private void removeChildren(int index) {
      ensureChildrenIsMutable();
      children_.remove(index);
    }

    public static final int MENU_DISPLAY_MODE_FIELD_NUMBER = 17;
    private int menuDisplayMode_;
    /**
     * <pre>
     * How should this page be displayed in the Live Page Menu - List or Grid
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
     */
    @Override
    public int getMenuDisplayModeValue() {
      return menuDisplayMode_;
    }
    /**
     * <pre>
     * How should this page be displayed in the Live Page Menu - List or Grid
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
     */
    @Override
    public MenuDisplayMode getMenuDisplayMode() {
      MenuDisplayMode result = MenuDisplayMode.forNumber(menuDisplayMode_);
      return result == null ? MenuDisplayMode.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * How should this page be displayed in the Live Page Menu - List or Grid
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
     */
    private void setMenuDisplayModeValue(int value) {
        menuDisplayMode_ = value;
    }
    /**
     * <pre>
     * How should this page be displayed in the Live Page Menu - List or Grid
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
     */
    private void setMenuDisplayMode(MenuDisplayMode value) {
      menuDisplayMode_ = value.getNumber();
        
    }
    /**
     * <pre>
     * How should this page be displayed in the Live Page Menu - List or Grid
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
     */
    private void clearMenuDisplayMode() {
      
      menuDisplayMode_ = 0;
    }

    public static final int DISPLAY_MODE_FIELD_NUMBER = 18;
    private int displayMode_;
    /**
     * <pre>
     * Default page display_mode
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
     */
    @Override
    public int getDisplayModeValue() {
      return displayMode_;
    }
    /**
     * <pre>
     * Default page display_mode
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
     */
    @Override
    public PageDisplayMode getDisplayMode() {
      PageDisplayMode result = PageDisplayMode.forNumber(displayMode_);
      return result == null ? PageDisplayMode.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Default page display_mode
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
     */
    private void setDisplayModeValue(int value) {
        displayMode_ = value;
    }
    /**
     * <pre>
     * Default page display_mode
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
     */
    private void setDisplayMode(PageDisplayMode value) {
      displayMode_ = value.getNumber();
        
    }
    /**
     * <pre>
     * Default page display_mode
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
     */
    private void clearDisplayMode() {
      
      displayMode_ = 0;
    }

    public static final int SPECIAL_TYPE_FIELD_NUMBER = 19;
    private int specialType_;
    /**
     * <pre>
     * Special property, indicating the special role of this page. (used for demo and search)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
     */
    @Override
    public int getSpecialTypeValue() {
      return specialType_;
    }
    /**
     * <pre>
     * Special property, indicating the special role of this page. (used for demo and search)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
     */
    @Override
    public SpecialPageType getSpecialType() {
      SpecialPageType result = SpecialPageType.forNumber(specialType_);
      return result == null ? SpecialPageType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Special property, indicating the special role of this page. (used for demo and search)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
     */
    private void setSpecialTypeValue(int value) {
        specialType_ = value;
    }
    /**
     * <pre>
     * Special property, indicating the special role of this page. (used for demo and search)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
     */
    private void setSpecialType(SpecialPageType value) {
      specialType_ = value.getNumber();
        
    }
    /**
     * <pre>
     * Special property, indicating the special role of this page. (used for demo and search)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
     */
    private void clearSpecialType() {
      
      specialType_ = 0;
    }

    public static final int IS_LOGIN_REQUIRED_FIELD_NUMBER = 20;
    private boolean isLoginRequired_;
    /**
     * <pre>
     * Indicates whether this page requires a login
     * </pre>
     *
     * <code>bool is_login_required = 20;</code>
     */
    @Override
    public boolean getIsLoginRequired() {
      return isLoginRequired_;
    }
    /**
     * <pre>
     * Indicates whether this page requires a login
     * </pre>
     *
     * <code>bool is_login_required = 20;</code>
     */
    private void setIsLoginRequired(boolean value) {
      
      isLoginRequired_ = value;
    }
    /**
     * <pre>
     * Indicates whether this page requires a login
     * </pre>
     *
     * <code>bool is_login_required = 20;</code>
     */
    private void clearIsLoginRequired() {
      
      isLoginRequired_ = false;
    }

    public static final int FALLBACK_PAGE_FIELD_NUMBER = 21;
    private Page fallbackPage_;
    /**
     * <pre>
     * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
     */
    @Override
    public boolean hasFallbackPage() {
      return fallbackPage_ != null;
    }
    /**
     * <pre>
     * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
     */
    @Override
    public Page getFallbackPage() {
      return fallbackPage_ == null ? getDefaultInstance() : fallbackPage_;
    }
    /**
     * <pre>
     * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
     */
    private void setFallbackPage(Page value) {
      value.getClass();
  fallbackPage_ = value;
      
      }
    /**
     * <pre>
     * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
     */
    @SuppressWarnings("ReferenceEquality")
    private void mergeFallbackPage(Page value) {
      value.getClass();
  if (fallbackPage_ != null &&
          fallbackPage_ != getDefaultInstance()) {
        fallbackPage_ =
          Page.newBuilder(fallbackPage_).mergeFrom(value).buildPartial();
      } else {
        fallbackPage_ = value;
      }
        
    }
    /**
     * <pre>
     * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
     */
    private void clearFallbackPage() {  fallbackPage_ = null;
      
      }

    public static final int MIN_AGE_FIELD_NUMBER = 22;
    private int minAge_;
    /**
     * <pre>
     * Minimum age (valid only if is_login_required is set)
     * </pre>
     *
     * <code>int32 min_age = 22;</code>
     */
    @Override
    public int getMinAge() {
      return minAge_;
    }
    /**
     * <pre>
     * Minimum age (valid only if is_login_required is set)
     * </pre>
     *
     * <code>int32 min_age = 22;</code>
     */
    private void setMinAge(int value) {
      
      minAge_ = value;
    }
    /**
     * <pre>
     * Minimum age (valid only if is_login_required is set)
     * </pre>
     *
     * <code>int32 min_age = 22;</code>
     */
    private void clearMinAge() {
      
      minAge_ = 0;
    }

    public static final int BASE_PAGE_ID_FIELD_NUMBER = 23;
    private int basePageId_;
    /**
     * <pre>
     * If this page is related to another base page (turbotilt site or similar), this field holds
     * the id of the base page. This field has to be set for turbotilt sites.
     * </pre>
     *
     * <code>int32 base_page_id = 23;</code>
     */
    @Override
    public int getBasePageId() {
      return basePageId_;
    }
    /**
     * <pre>
     * If this page is related to another base page (turbotilt site or similar), this field holds
     * the id of the base page. This field has to be set for turbotilt sites.
     * </pre>
     *
     * <code>int32 base_page_id = 23;</code>
     */
    private void setBasePageId(int value) {
      
      basePageId_ = value;
    }
    /**
     * <pre>
     * If this page is related to another base page (turbotilt site or similar), this field holds
     * the id of the base page. This field has to be set for turbotilt sites.
     * </pre>
     *
     * <code>int32 base_page_id = 23;</code>
     */
    private void clearBasePageId() {
      
      basePageId_ = 0;
    }

    public static final int USE_CHAT_HEAD_FIELD_NUMBER = 24;
    private boolean useChatHead_;
    /**
     * <pre>
     * if this page should getOpen the LivePageEnvironment (no header / no footer)
     * </pre>
     *
     * <code>bool use_chat_head = 24;</code>
     */
    @Override
    public boolean getUseChatHead() {
      return useChatHead_;
    }
    /**
     * <pre>
     * if this page should getOpen the LivePageEnvironment (no header / no footer)
     * </pre>
     *
     * <code>bool use_chat_head = 24;</code>
     */
    private void setUseChatHead(boolean value) {
      
      useChatHead_ = value;
    }
    /**
     * <pre>
     * if this page should getOpen the LivePageEnvironment (no header / no footer)
     * </pre>
     *
     * <code>bool use_chat_head = 24;</code>
     */
    private void clearUseChatHead() {
      
      useChatHead_ = false;
    }

    public static final int CONTENT_TYPE_FIELD_NUMBER = 25;
    private int contentType_;
    /**
     * <pre>
     * specifies the content-type of the page - can either be site or document (use poll site for polls)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
     */
    @Override
    public int getContentTypeValue() {
      return contentType_;
    }
    /**
     * <pre>
     * specifies the content-type of the page - can either be site or document (use poll site for polls)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
     */
    @Override
    public PageContentType getContentType() {
      PageContentType result = PageContentType.forNumber(contentType_);
      return result == null ? PageContentType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * specifies the content-type of the page - can either be site or document (use poll site for polls)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
     */
    private void setContentTypeValue(int value) {
        contentType_ = value;
    }
    /**
     * <pre>
     * specifies the content-type of the page - can either be site or document (use poll site for polls)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
     */
    private void setContentType(PageContentType value) {
      contentType_ = value.getNumber();
        
    }
    /**
     * <pre>
     * specifies the content-type of the page - can either be site or document (use poll site for polls)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
     */
    private void clearContentType() {
      
      contentType_ = 0;
    }

    public static final int POST_ACCESS_TOKEN_FIELD_NUMBER = 26;
    private boolean postAccessToken_;
    /**
     * <pre>
     * Sets the flag for posting the access token in web views
     * </pre>
     *
     * <code>bool post_access_token = 26;</code>
     */
    @Override
    public boolean getPostAccessToken() {
      return postAccessToken_;
    }
    /**
     * <pre>
     * Sets the flag for posting the access token in web views
     * </pre>
     *
     * <code>bool post_access_token = 26;</code>
     */
    private void setPostAccessToken(boolean value) {
      
      postAccessToken_ = value;
    }
    /**
     * <pre>
     * Sets the flag for posting the access token in web views
     * </pre>
     *
     * <code>bool post_access_token = 26;</code>
     */
    private void clearPostAccessToken() {
      
      postAccessToken_ = false;
    }

    public static final int REMOVE_LOCATION_BAR_HEIGHT_FIELD_NUMBER = 27;
    private boolean removeLocationBarHeight_;
    /**
     * <code>bool remove_location_bar_height = 27;</code>
     */
    @Override
    public boolean getRemoveLocationBarHeight() {
      return removeLocationBarHeight_;
    }
    /**
     * <code>bool remove_location_bar_height = 27;</code>
     */
    private void setRemoveLocationBarHeight(boolean value) {
      
      removeLocationBarHeight_ = value;
    }
    /**
     * <code>bool remove_location_bar_height = 27;</code>
     */
    private void clearRemoveLocationBarHeight() {
      
      removeLocationBarHeight_ = false;
    }

    public static final int CLIENT_TOKEN_TYPE_FIELD_NUMBER = 28;
    private int clientTokenType_;
    /**
     * <pre>
     * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
     */
    @Override
    public int getClientTokenTypeValue() {
      return clientTokenType_;
    }
    /**
     * <pre>
     * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
     */
    @Override
    public TokenType getClientTokenType() {
      TokenType result = TokenType.forNumber(clientTokenType_);
      return result == null ? TokenType.UNRECOGNIZED : result;
    }
    /**
     * <pre>
     * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
     */
    private void setClientTokenTypeValue(int value) {
        clientTokenType_ = value;
    }
    /**
     * <pre>
     * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
     */
    private void setClientTokenType(TokenType value) {
      clientTokenType_ = value.getNumber();
        
    }
    /**
     * <pre>
     * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
     * </pre>
     *
     * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
     */
    private void clearClientTokenType() {
      
      clientTokenType_ = 0;
    }

    public static final int IGNORE_COMING_SOON_FIELD_NUMBER = 29;
    private boolean ignoreComingSoon_;
    /**
     * <pre>
     * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
     * </pre>
     *
     * <code>bool ignore_coming_soon = 29;</code>
     */
    @Override
    public boolean getIgnoreComingSoon() {
      return ignoreComingSoon_;
    }
    /**
     * <pre>
     * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
     * </pre>
     *
     * <code>bool ignore_coming_soon = 29;</code>
     */
    private void setIgnoreComingSoon(boolean value) {
      
      ignoreComingSoon_ = value;
    }
    /**
     * <pre>
     * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
     * </pre>
     *
     * <code>bool ignore_coming_soon = 29;</code>
     */
    private void clearIgnoreComingSoon() {
      
      ignoreComingSoon_ = false;
    }

    public static final int UAC_DENY_GROUPS_FIELD_NUMBER = 30;
    private com.google.protobuf.Internal.IntList uacDenyGroups_;
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    @Override
    public java.util.List<Integer>
        getUacDenyGroupsList() {
      return uacDenyGroups_;
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    @Override
    public int getUacDenyGroupsCount() {
      return uacDenyGroups_.size();
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    @Override
    public int getUacDenyGroups(int index) {
      return uacDenyGroups_.getInt(index);
    }
    private int uacDenyGroupsMemoizedSerializedSize = -1;
    private void ensureUacDenyGroupsIsMutable() {
      com.google.protobuf.Internal.IntList tmp = uacDenyGroups_;
      if (!tmp.isModifiable()) {
        uacDenyGroups_ =
            com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
       }
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    private void setUacDenyGroups(
        int index, int value) {
      ensureUacDenyGroupsIsMutable();
      uacDenyGroups_.setInt(index, value);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    private void addUacDenyGroups(int value) {
      ensureUacDenyGroupsIsMutable();
      uacDenyGroups_.addInt(value);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    private void addAllUacDenyGroups(
        Iterable<? extends Integer> values) {
      ensureUacDenyGroupsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(
          values, uacDenyGroups_);
    }
    /**
     * <pre>
     * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
     * If this list is empty, nothing will be forbidden.
     * </pre>
     *
     * <code>repeated int32 uac_deny_groups = 30;</code>
     */
    private void clearUacDenyGroups() {
      uacDenyGroups_ = emptyIntList();
    }

    public static final int EMBEDDED_SITE_ID_FIELD_NUMBER = 31;
    private String embeddedSiteId_;
    /**
     * <pre>
     * if this page or part of this page should be embedded and from where
     * </pre>
     *
     * <code>string embedded_site_id = 31;</code>
     */
    @Override
    public String getEmbeddedSiteId() {
      return embeddedSiteId_;
    }
    /**
     * <pre>
     * if this page or part of this page should be embedded and from where
     * </pre>
     *
     * <code>string embedded_site_id = 31;</code>
     */
    @Override
    public com.google.protobuf.ByteString
        getEmbeddedSiteIdBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(embeddedSiteId_);
    }
    /**
     * <pre>
     * if this page or part of this page should be embedded and from where
     * </pre>
     *
     * <code>string embedded_site_id = 31;</code>
     */
    private void setEmbeddedSiteId(
        String value) {
      value.getClass();
  
      embeddedSiteId_ = value;
    }
    /**
     * <pre>
     * if this page or part of this page should be embedded and from where
     * </pre>
     *
     * <code>string embedded_site_id = 31;</code>
     */
    private void clearEmbeddedSiteId() {
      
      embeddedSiteId_ = getDefaultInstance().getEmbeddedSiteId();
    }
    /**
     * <pre>
     * if this page or part of this page should be embedded and from where
     * </pre>
     *
     * <code>string embedded_site_id = 31;</code>
     */
    private void setEmbeddedSiteIdBytes(
        com.google.protobuf.ByteString value) {
      checkByteStringIsUtf8(value);
      embeddedSiteId_ = value.toStringUtf8();

    }

    public static Page parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Page parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Page parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Page parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Page parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static Page parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Page parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Page parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Page parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Page parseDelimitedFrom(java.io.InputStream input, 
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Page parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static Page parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Page prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code com.Renrivo.android.slitte.Page}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                Page, Page.Builder> implements
            // @@protoc_insertion_point(builder_implements:com.Renrivo.android.slitte.Page)
            PageOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <pre>
         * Unique id for this page
         * </pre>
         *
         * <code>int32 id = 1;</code>
         */
        @Override
        public int getId() {
            return instance.getId();
        }
        /**
         * <pre>
         * Unique id for this page
         * </pre>
         *
         * <code>int32 id = 1;</code>
         */
        public Builder setId(int value) {
            copyOnWrite();
            instance.setId(value);
            return this;
        }
        /**
         * <pre>
         * Unique id for this page
         * </pre>
         *
         * <code>int32 id = 1;</code>
         */
        public Builder clearId() {
            copyOnWrite();
            instance.clearId();
            return this;
        }

        /**
         * <pre>
         * Defines the order in which pages get returned
         * </pre>
         *
         * <code>int32 sort_id = 2;</code>
         */
        @Override
        public int getSortId() {
            return instance.getSortId();
        }
        /**
         * <pre>
         * Defines the order in which pages get returned
         * </pre>
         *
         * <code>int32 sort_id = 2;</code>
         */
        public Builder setSortId(int value) {
            copyOnWrite();
            instance.setSortId(value);
            return this;
        }
        /**
         * <pre>
         * Defines the order in which pages get returned
         * </pre>
         *
         * <code>int32 sort_id = 2;</code>
         */
        public Builder clearSortId() {
            copyOnWrite();
            instance.clearSortId();
            return this;
        }

        /**
         * <pre>
         * Resource located at this page (usually a mobile site)
         * </pre>
         *
         * <code>string url = 3;</code>
         */
        @Override
        public String getUrl() {
            return instance.getUrl();
        }
        /**
         * <pre>
         * Resource located at this page (usually a mobile site)
         * </pre>
         *
         * <code>string url = 3;</code>
         */
        @Override
        public com.google.protobuf.ByteString
            getUrlBytes() {
            return instance.getUrlBytes();
        }
        /**
         * <pre>
         * Resource located at this page (usually a mobile site)
         * </pre>
         *
         * <code>string url = 3;</code>
         */
        public Builder setUrl(
                String value) {
            copyOnWrite();
            instance.setUrl(value);
            return this;
        }
        /**
         * <pre>
         * Resource located at this page (usually a mobile site)
         * </pre>
         *
         * <code>string url = 3;</code>
         */
        public Builder clearUrl() {
            copyOnWrite();
            instance.clearUrl();
            return this;
        }
        /**
         * <pre>
         * Resource located at this page (usually a mobile site)
         * </pre>
         *
         * <code>string url = 3;</code>
         */
        public Builder setUrlBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setUrlBytes(value);
            return this;
        }


        @Override
        public int getShowNamesCount() {
            return instance.getShowNamesMap().size();
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */
        @Override

        public boolean containsShowNames(
            String key) {
          key.getClass();
          return instance.getShowNamesMap().containsKey(key);
        }

        public Builder clearShowNames() {
            copyOnWrite();
            instance.getMutableShowNamesMap().clear();
            return this;
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */
        public Builder removeShowNames(
            String key) {
          key.getClass();
          copyOnWrite();
          instance.getMutableShowNamesMap().remove(key);
          return this;
        }
        /**
         * Use {@link #getShowNamesMap()} instead.
         */
        @Override
        @Deprecated
        public java.util.Map<String, String> getShowNames() {
          return getShowNamesMap();
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */
        @Override

        public java.util.Map<String, String> getShowNamesMap() {
          return java.util.Collections.unmodifiableMap(
              instance.getShowNamesMap());
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */
        @Override

        public String getShowNamesOrDefault(
            String key,
            String defaultValue) {
          key.getClass();
          java.util.Map<String, String> map =
              instance.getShowNamesMap();
          return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */
        @Override

        public String getShowNamesOrThrow(
            String key) {
          key.getClass();
          java.util.Map<String, String> map =
              instance.getShowNamesMap();
          if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
          }
          return map.get(key);
        }

        public Builder putShowNames(
            String key,
            String value) {
          key.getClass();
          value.getClass();
          copyOnWrite();
          instance.getMutableShowNamesMap()
              .put(key, value);
          return this;
        }
        /**
         * <pre>
         * Mapping between document.title for on device App and the actual name
         * </pre>
         *
         * <code>map&lt;string, string&gt; show_names = 4;</code>
         */

        public Builder putAllShowNames(
            java.util.Map<String, String> values) {
          copyOnWrite();
          instance.getMutableShowNamesMap().putAll(values);
          return this;
        }


        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        @Override
        public java.util.List<Integer>
        getUacGroupsList() {
            return java.util.Collections.unmodifiableList(
                    instance.getUacGroupsList());
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        @Override
        public int getUacGroupsCount() {
            return instance.getUacGroupsCount();
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        @Override
        public int getUacGroups(int index) {
            return instance.getUacGroups(index);
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        public Builder setUacGroups(
                int index, int value) {
            copyOnWrite();
            instance.setUacGroups(index, value);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        public Builder addUacGroups(int value) {
            copyOnWrite();
            instance.addUacGroups(value);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        public Builder addAllUacGroups(
                Iterable<? extends Integer> values) {
            copyOnWrite();
            instance.addAllUacGroups(values);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be viewable by users in one or more of the listed user groups.
         * If this list is empty, every user will be able to view this page, even anonymous.
         * </pre>
         *
         * <code>repeated int32 uac_groups = 5;</code>
         */
        public Builder clearUacGroups() {
            copyOnWrite();
            instance.clearUacGroups();
            return this;
        }


        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        @Override
        public boolean hasIcon() {
            return instance.hasIcon();
        }
        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        @Override
        public Icon getIcon() {
            return instance.getIcon();
        }
        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        public Builder setIcon(Icon value) {
            copyOnWrite();
            instance.setIcon(value);
            return this;
            }
        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        public Builder setIcon(
                Icon.Builder builderForValue) {
            copyOnWrite();
            instance.setIcon(builderForValue.build());
            return this;
        }
        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        public Builder mergeIcon(Icon value) {
            copyOnWrite();
            instance.mergeIcon(value);
            return this;
        }
        /**
         * <pre>
         * Icon to be shown on page.
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Icon icon = 6;</code>
         */
        public Builder clearIcon() {  copyOnWrite();
            instance.clearIcon();
            return this;
        }

        /**
         * <pre>
         * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
         * </pre>
         *
         * <code>string bundle_url = 7;</code>
         */
        @Override
        public String getBundleUrl() {
            return instance.getBundleUrl();
        }
        /**
         * <pre>
         * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
         * </pre>
         *
         * <code>string bundle_url = 7;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getBundleUrlBytes() {
            return instance.getBundleUrlBytes();
        }
        /**
         * <pre>
         * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
         * </pre>
         *
         * <code>string bundle_url = 7;</code>
         */
        public Builder setBundleUrl(
                String value) {
            copyOnWrite();
            instance.setBundleUrl(value);
            return this;
        }
        /**
         * <pre>
         * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
         * </pre>
         *
         * <code>string bundle_url = 7;</code>
         */
        public Builder clearBundleUrl() {
            copyOnWrite();
            instance.clearBundleUrl();
            return this;
        }
        /**
         * <pre>
         * Bundle moved and renamed and therefore this (old) ID is mapped to the new resource.
         * </pre>
         *
         * <code>string bundle_url = 7;</code>
         */
        public Builder setBundleUrlBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setBundleUrlBytes(value);
            return this;
        }

        /**
         * <pre>
         * Parent page that determines the site structure
         * </pre>
         *
         * <code>int32 parent_id = 8;</code>
         */
        @Override
        public int getParentId() {
            return instance.getParentId();
        }
        /**
         * <pre>
         * Parent page that determines the site structure
         * </pre>
         *
         * <code>int32 parent_id = 8;</code>
         */
        public Builder setParentId(int value) {
            copyOnWrite();
            instance.setParentId(value);
            return this;
        }
        /**
         * <pre>
         * Parent page that determines the site structure
         * </pre>
         *
         * <code>int32 parent_id = 8;</code>
         */
        public Builder clearParentId() {
            copyOnWrite();
            instance.clearParentId();
            return this;
        }

        /**
         * <pre>
         * Determines whether or not the this page will hide in the Slitte-Menu
         * </pre>
         *
         * <code>bool is_hidden_from_menu = 9;</code>
         */
        @Override
        public boolean getIsHiddenFromMenu() {
            return instance.getIsHiddenFromMenu();
        }
        /**
         * <pre>
         * Determines whether or not the this page will hide in the Slitte-Menu
         * </pre>
         *
         * <code>bool is_hidden_from_menu = 9;</code>
         */
        public Builder setIsHiddenFromMenu(boolean value) {
            copyOnWrite();
            instance.setIsHiddenFromMenu(value);
            return this;
        }
        /**
         * <pre>
         * Determines whether or not the this page will hide in the Slitte-Menu
         * </pre>
         *
         * <code>bool is_hidden_from_menu = 9;</code>
         */
        public Builder clearIsHiddenFromMenu() {
            copyOnWrite();
            instance.clearIsHiddenFromMenu();
            return this;
        }

        /**
         * <pre>
         * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
         * </pre>
         *
         * <code>string custom_url = 10;</code>
         */
        @Override
        public String getCustomUrl() {
            return instance.getCustomUrl();
        }
        /**
         * <pre>
         * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
         * </pre>
         *
         * <code>string custom_url = 10;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getCustomUrlBytes() {
            return instance.getCustomUrlBytes();
        }
        /**
         * <pre>
         * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
         * </pre>
         *
         * <code>string custom_url = 10;</code>
         */
        public Builder setCustomUrl(
                String value) {
            copyOnWrite();
            instance.setCustomUrl(value);
            return this;
        }
        /**
         * <pre>
         * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
         * </pre>
         *
         * <code>string custom_url = 10;</code>
         */
        public Builder clearCustomUrl() {
            copyOnWrite();
            instance.clearCustomUrl();
            return this;
        }
        /**
         * <pre>
         * Overrides URL of this page -> this page does not actually show any content -> it only redirects 
         * </pre>
         *
         * <code>string custom_url = 10;</code>
         */
        public Builder setCustomUrlBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setCustomUrlBytes(value);
            return this;
        }

        /**
         * <pre>
         * Whether this page should open on desktop devices
         * </pre>
         *
         * <code>bool show_on_desktop = 11;</code>
         */
        @Override
        public boolean getShowOnDesktop() {
            return instance.getShowOnDesktop();
        }
        /**
         * <pre>
         * Whether this page should open on desktop devices
         * </pre>
         *
         * <code>bool show_on_desktop = 11;</code>
         */
        public Builder setShowOnDesktop(boolean value) {
            copyOnWrite();
            instance.setShowOnDesktop(value);
            return this;
        }
        /**
         * <pre>
         * Whether this page should open on desktop devices
         * </pre>
         *
         * <code>bool show_on_desktop = 11;</code>
         */
        public Builder clearShowOnDesktop() {
            copyOnWrite();
            instance.clearShowOnDesktop();
            return this;
        }

        /**
         * <pre>
         * Whether this page should open on mobile browser devices
         * </pre>
         *
         * <code>bool show_on_mobile_browser = 12;</code>
         */
        @Override
        public boolean getShowOnMobileBrowser() {
            return instance.getShowOnMobileBrowser();
        }
        /**
         * <pre>
         * Whether this page should open on mobile browser devices
         * </pre>
         *
         * <code>bool show_on_mobile_browser = 12;</code>
         */
        public Builder setShowOnMobileBrowser(boolean value) {
            copyOnWrite();
            instance.setShowOnMobileBrowser(value);
            return this;
        }
        /**
         * <pre>
         * Whether this page should open on mobile browser devices
         * </pre>
         *
         * <code>bool show_on_mobile_browser = 12;</code>
         */
        public Builder clearShowOnMobileBrowser() {
            copyOnWrite();
            instance.clearShowOnMobileBrowser();
            return this;
        }

        /**
         * <pre>
         * Whether this page should open in th native on device mobile app
         * </pre>
         *
         * <code>bool show_in_app = 13;</code>
         */
        @Override
        public boolean getShowInApp() {
            return instance.getShowInApp();
        }
        /**
         * <pre>
         * Whether this page should open in th native on device mobile app
         * </pre>
         *
         * <code>bool show_in_app = 13;</code>
         */
        public Builder setShowInApp(boolean value) {
            copyOnWrite();
            instance.setShowInApp(value);
            return this;
        }
        /**
         * <pre>
         * Whether this page should open in th native on device mobile app
         * </pre>
         *
         * <code>bool show_in_app = 13;</code>
         */
        public Builder clearShowInApp() {
            copyOnWrite();
            instance.clearShowInApp();
            return this;
        }


        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        @Override
        public java.util.List<Integer>
        getManagerUacGroupsList() {
            return java.util.Collections.unmodifiableList(
                    instance.getManagerUacGroupsList());
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        @Override
        public int getManagerUacGroupsCount() {
            return instance.getManagerUacGroupsCount();
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        @Override
        public int getManagerUacGroups(int index) {
            return instance.getManagerUacGroups(index);
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        public Builder setManagerUacGroups(
                int index, int value) {
            copyOnWrite();
            instance.setManagerUacGroups(index, value);
            return this;
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        public Builder addManagerUacGroups(int value) {
            copyOnWrite();
            instance.addManagerUacGroups(value);
            return this;
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        public Builder addAllManagerUacGroups(
                Iterable<? extends Integer> values) {
            copyOnWrite();
            instance.addAllManagerUacGroups(values);
            return this;
        }
        /**
         * <pre>
         * Rights for manager importer
         * </pre>
         *
         * <code>repeated int32 manager_uac_groups = 15;</code>
         */
        public Builder clearManagerUacGroups() {
            copyOnWrite();
            instance.clearManagerUacGroups();
            return this;
        }


        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        @Override
        public java.util.List<Page> getChildrenList() {
            return java.util.Collections.unmodifiableList(
                    instance.getChildrenList());
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        @Override
        public int getChildrenCount() {
            return instance.getChildrenCount();
        }/**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        @Override
        public Page getChildren(int index) {
            return instance.getChildren(index);
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder setChildren(
                int index, Page value) {
            copyOnWrite();
            instance.setChildren(index, value);
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder setChildren(
                int index, Page.Builder builderForValue) {
            copyOnWrite();
            instance.setChildren(index, builderForValue.build());
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder addChildren(Page value) {
            copyOnWrite();
            instance.addChildren(value);
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder addChildren(
                int index, Page value) {
            copyOnWrite();
            instance.addChildren(index, value);
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder addChildren(
                Page.Builder builderForValue) {
            copyOnWrite();
            instance.addChildren(builderForValue.build());
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder addChildren(
                int index, Page.Builder builderForValue) {
            copyOnWrite();
            instance.addChildren(index, builderForValue.build());
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder addAllChildren(
                Iterable<? extends Page> values) {
            copyOnWrite();
            instance.addAllChildren(values);
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder clearChildren() {
            copyOnWrite();
            instance.clearChildren();
            return this;
        }
        /**
         * <pre>
         * Children for manager importer. MUST be deleted before being set to turbolink!
         * </pre>
         *
         * <code>repeated .net.slitte.livepage.turbolink.pages.Page children = 16;</code>
         */
        public Builder removeChildren(int index) {
            copyOnWrite();
            instance.removeChildren(index);
            return this;
        }

        /**
         * <pre>
         * How should this page be displayed in the Live Page Menu - List or Grid
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
         */
        @Override
        public int getMenuDisplayModeValue() {
            return instance.getMenuDisplayModeValue();
        }
        /**
         * <pre>
         * How should this page be displayed in the Live Page Menu - List or Grid
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
         */
        public Builder setMenuDisplayModeValue(int value) {
            copyOnWrite();
            instance.setMenuDisplayModeValue(value);
            return this;
        }
        /**
         * <pre>
         * How should this page be displayed in the Live Page Menu - List or Grid
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
         */
        @Override
        public MenuDisplayMode getMenuDisplayMode() {
            return instance.getMenuDisplayMode();
        }
        /**
         * <pre>
         * How should this page be displayed in the Live Page Menu - List or Grid
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
         */
        public Builder setMenuDisplayMode(MenuDisplayMode value) {
            copyOnWrite();
            instance.setMenuDisplayMode(value);
            return this;
        }
        /**
         * <pre>
         * How should this page be displayed in the Live Page Menu - List or Grid
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.MenuDisplayMode menu_display_mode = 17;</code>
         */
        public Builder clearMenuDisplayMode() {
            copyOnWrite();
            instance.clearMenuDisplayMode();
            return this;
        }

        /**
         * <pre>
         * Default page display_mode
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
         */
        @Override
        public int getDisplayModeValue() {
            return instance.getDisplayModeValue();
        }
        /**
         * <pre>
         * Default page display_mode
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
         */
        public Builder setDisplayModeValue(int value) {
            copyOnWrite();
            instance.setDisplayModeValue(value);
            return this;
        }
        /**
         * <pre>
         * Default page display_mode
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
         */
        @Override
        public PageDisplayMode getDisplayMode() {
            return instance.getDisplayMode();
        }
        /**
         * <pre>
         * Default page display_mode
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
         */
        public Builder setDisplayMode(PageDisplayMode value) {
            copyOnWrite();
            instance.setDisplayMode(value);
            return this;
        }
        /**
         * <pre>
         * Default page display_mode
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageDisplayMode display_mode = 18;</code>
         */
        public Builder clearDisplayMode() {
            copyOnWrite();
            instance.clearDisplayMode();
            return this;
        }

        /**
         * <pre>
         * Special property, indicating the special role of this page. (used for demo and search)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
         */
        @Override
        public int getSpecialTypeValue() {
            return instance.getSpecialTypeValue();
        }
        /**
         * <pre>
         * Special property, indicating the special role of this page. (used for demo and search)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
         */
        public Builder setSpecialTypeValue(int value) {
            copyOnWrite();
            instance.setSpecialTypeValue(value);
            return this;
        }
        /**
         * <pre>
         * Special property, indicating the special role of this page. (used for demo and search)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
         */
        @Override
        public SpecialPageType getSpecialType() {
            return instance.getSpecialType();
        }
        /**
         * <pre>
         * Special property, indicating the special role of this page. (used for demo and search)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
         */
        public Builder setSpecialType(SpecialPageType value) {
            copyOnWrite();
            instance.setSpecialType(value);
            return this;
        }
        /**
         * <pre>
         * Special property, indicating the special role of this page. (used for demo and search)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.SpecialPageType special_type = 19;</code>
         */
        public Builder clearSpecialType() {
            copyOnWrite();
            instance.clearSpecialType();
            return this;
        }

        /**
         * <pre>
         * Indicates whether this page requires a login
         * </pre>
         *
         * <code>bool is_login_required = 20;</code>
         */
        @Override
        public boolean getIsLoginRequired() {
            return instance.getIsLoginRequired();
        }
        /**
         * <pre>
         * Indicates whether this page requires a login
         * </pre>
         *
         * <code>bool is_login_required = 20;</code>
         */
        public Builder setIsLoginRequired(boolean value) {
            copyOnWrite();
            instance.setIsLoginRequired(value);
            return this;
        }
        /**
         * <pre>
         * Indicates whether this page requires a login
         * </pre>
         *
         * <code>bool is_login_required = 20;</code>
         */
        public Builder clearIsLoginRequired() {
            copyOnWrite();
            instance.clearIsLoginRequired();
            return this;
        }

        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        @Override
        public boolean hasFallbackPage() {
            return instance.hasFallbackPage();
        }
        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        @Override
        public Page getFallbackPage() {
            return instance.getFallbackPage();
        }
        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        public Builder setFallbackPage(Page value) {
            copyOnWrite();
            instance.setFallbackPage(value);
            return this;
            }
        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        public Builder setFallbackPage(
                Builder builderForValue) {
            copyOnWrite();
            instance.setFallbackPage(builderForValue.build());
            return this;
        }
        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        public Builder mergeFallbackPage(Page value) {
            copyOnWrite();
            instance.mergeFallbackPage(value);
            return this;
        }
        /**
         * <pre>
         * Page to redirect / lead to, when attempted to navigate to a hidden (access_permitted = false) page
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.Page fallbackPage = 21;</code>
         */
        public Builder clearFallbackPage() {  copyOnWrite();
            instance.clearFallbackPage();
            return this;
        }

        /**
         * <pre>
         * Minimum age (valid only if is_login_required is set)
         * </pre>
         *
         * <code>int32 min_age = 22;</code>
         */
        @Override
        public int getMinAge() {
            return instance.getMinAge();
        }
        /**
         * <pre>
         * Minimum age (valid only if is_login_required is set)
         * </pre>
         *
         * <code>int32 min_age = 22;</code>
         */
        public Builder setMinAge(int value) {
            copyOnWrite();
            instance.setMinAge(value);
            return this;
        }
        /**
         * <pre>
         * Minimum age (valid only if is_login_required is set)
         * </pre>
         *
         * <code>int32 min_age = 22;</code>
         */
        public Builder clearMinAge() {
            copyOnWrite();
            instance.clearMinAge();
            return this;
        }

        /**
         * <pre>
         * If this page is related to another base page (turbotilt site or similar), this field holds
         * the id of the base page. This field has to be set for turbotilt sites.
         * </pre>
         *
         * <code>int32 base_page_id = 23;</code>
         */
        @Override
        public int getBasePageId() {
            return instance.getBasePageId();
        }
        /**
         * <pre>
         * If this page is related to another base page (turbotilt site or similar), this field holds
         * the id of the base page. This field has to be set for turbotilt sites.
         * </pre>
         *
         * <code>int32 base_page_id = 23;</code>
         */
        public Builder setBasePageId(int value) {
            copyOnWrite();
            instance.setBasePageId(value);
            return this;
        }
        /**
         * <pre>
         * If this page is related to another base page (turbotilt site or similar), this field holds
         * the id of the base page. This field has to be set for turbotilt sites.
         * </pre>
         *
         * <code>int32 base_page_id = 23;</code>
         */
        public Builder clearBasePageId() {
            copyOnWrite();
            instance.clearBasePageId();
            return this;
        }

        /**
         * <pre>
         * if this page should getOpen the LivePageEnvironment (no header / no footer)
         * </pre>
         *
         * <code>bool use_chat_head = 24;</code>
         */
        @Override
        public boolean getUseChatHead() {
            return instance.getUseChatHead();
        }
        /**
         * <pre>
         * if this page should getOpen the LivePageEnvironment (no header / no footer)
         * </pre>
         *
         * <code>bool use_chat_head = 24;</code>
         */
        public Builder setUseChatHead(boolean value) {
            copyOnWrite();
            instance.setUseChatHead(value);
            return this;
        }
        /**
         * <pre>
         * if this page should getOpen the LivePageEnvironment (no header / no footer)
         * </pre>
         *
         * <code>bool use_chat_head = 24;</code>
         */
        public Builder clearUseChatHead() {
            copyOnWrite();
            instance.clearUseChatHead();
            return this;
        }

        /**
         * <pre>
         * specifies the content-type of the page - can either be site or document (use poll site for polls)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
         */
        @Override
        public int getContentTypeValue() {
            return instance.getContentTypeValue();
        }
        /**
         * <pre>
         * specifies the content-type of the page - can either be site or document (use poll site for polls)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
         */
        public Builder setContentTypeValue(int value) {
            copyOnWrite();
            instance.setContentTypeValue(value);
            return this;
        }
        /**
         * <pre>
         * specifies the content-type of the page - can either be site or document (use poll site for polls)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
         */
        @Override
        public PageContentType getContentType() {
            return instance.getContentType();
        }
        /**
         * <pre>
         * specifies the content-type of the page - can either be site or document (use poll site for polls)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
         */
        public Builder setContentType(PageContentType value) {
            copyOnWrite();
            instance.setContentType(value);
            return this;
        }
        /**
         * <pre>
         * specifies the content-type of the page - can either be site or document (use poll site for polls)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.PageContentType content_type = 25;</code>
         */
        public Builder clearContentType() {
            copyOnWrite();
            instance.clearContentType();
            return this;
        }

        /**
         * <pre>
         * Sets the flag for posting the access token in web views
         * </pre>
         *
         * <code>bool post_access_token = 26;</code>
         */
        @Override
        public boolean getPostAccessToken() {
            return instance.getPostAccessToken();
        }
        /**
         * <pre>
         * Sets the flag for posting the access token in web views
         * </pre>
         *
         * <code>bool post_access_token = 26;</code>
         */
        public Builder setPostAccessToken(boolean value) {
            copyOnWrite();
            instance.setPostAccessToken(value);
            return this;
        }
        /**
         * <pre>
         * Sets the flag for posting the access token in web views
         * </pre>
         *
         * <code>bool post_access_token = 26;</code>
         */
        public Builder clearPostAccessToken() {
            copyOnWrite();
            instance.clearPostAccessToken();
            return this;
        }

        /**
         * <code>bool remove_location_bar_height = 27;</code>
         */
        @Override
        public boolean getRemoveLocationBarHeight() {
            return instance.getRemoveLocationBarHeight();
        }
        /**
         * <code>bool remove_location_bar_height = 27;</code>
         */
        public Builder setRemoveLocationBarHeight(boolean value) {
            copyOnWrite();
            instance.setRemoveLocationBarHeight(value);
            return this;
        }
        /**
         * <code>bool remove_location_bar_height = 27;</code>
         */
        public Builder clearRemoveLocationBarHeight() {
            copyOnWrite();
            instance.clearRemoveLocationBarHeight();
            return this;
        }

        /**
         * <pre>
         * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
         */
        @Override
        public int getClientTokenTypeValue() {
            return instance.getClientTokenTypeValue();
        }
        /**
         * <pre>
         * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
         */
        public Builder setClientTokenTypeValue(int value) {
            copyOnWrite();
            instance.setClientTokenTypeValue(value);
            return this;
        }
        /**
         * <pre>
         * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
         */
        @Override
        public TokenType getClientTokenType() {
            return instance.getClientTokenType();
        }
        /**
         * <pre>
         * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
         */
        public Builder setClientTokenType(TokenType value) {
            copyOnWrite();
            instance.setClientTokenType(value);
            return this;
        }
        /**
         * <pre>
         * Default Client to use for pages TEMP ONLY FOR POC (Getting user manager using the livepage client)
         * </pre>
         *
         * <code>.net.slitte.livepage.turbolink.pages.TokenType client_token_type = 28;</code>
         */
        public Builder clearClientTokenType() {
            copyOnWrite();
            instance.clearClientTokenType();
            return this;
        }

        /**
         * <pre>
         * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
         * </pre>
         *
         * <code>bool ignore_coming_soon = 29;</code>
         */
        @Override
        public boolean getIgnoreComingSoon() {
            return instance.getIgnoreComingSoon();
        }
        /**
         * <pre>
         * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
         * </pre>
         *
         * <code>bool ignore_coming_soon = 29;</code>
         */
        public Builder setIgnoreComingSoon(boolean value) {
            copyOnWrite();
            instance.setIgnoreComingSoon(value);
            return this;
        }
        /**
         * <pre>
         * Overwrites /index_ereignisse_komplett behaviour that replaces calendar events with coming soon 
         * </pre>
         *
         * <code>bool ignore_coming_soon = 29;</code>
         */
        public Builder clearIgnoreComingSoon() {
            copyOnWrite();
            instance.clearIgnoreComingSoon();
            return this;
        }


        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        @Override
        public java.util.List<Integer>
        getUacDenyGroupsList() {
            return java.util.Collections.unmodifiableList(
                    instance.getUacDenyGroupsList());
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        @Override
        public int getUacDenyGroupsCount() {
            return instance.getUacDenyGroupsCount();
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        @Override
        public int getUacDenyGroups(int index) {
            return instance.getUacDenyGroups(index);
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        public Builder setUacDenyGroups(
                int index, int value) {
            copyOnWrite();
            instance.setUacDenyGroups(index, value);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        public Builder addUacDenyGroups(int value) {
            copyOnWrite();
            instance.addUacDenyGroups(value);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        public Builder addAllUacDenyGroups(
                Iterable<? extends Integer> values) {
            copyOnWrite();
            instance.addAllUacDenyGroups(values);
            return this;
        }
        /**
         * <pre>
         * If this list is populated, this page will only be not viewable by users in one or more of the listed user groups.
         * If this list is empty, nothing will be forbidden.
         * </pre>
         *
         * <code>repeated int32 uac_deny_groups = 30;</code>
         */
        public Builder clearUacDenyGroups() {
            copyOnWrite();
            instance.clearUacDenyGroups();
            return this;
        }

        /**
         * <pre>
         * if this page or part of this page should be embedded and from where
         * </pre>
         *
         * <code>string embedded_site_id = 31;</code>
         */
        @Override
        public String getEmbeddedSiteId() {
            return instance.getEmbeddedSiteId();
        }
        /**
         * <pre>
         * if this page or part of this page should be embedded and from where
         * </pre>
         *
         * <code>string embedded_site_id = 31;</code>
         */
        @Override
        public com.google.protobuf.ByteString
        getEmbeddedSiteIdBytes() {
            return instance.getEmbeddedSiteIdBytes();
        }
        /**
         * <pre>
         * if this page or part of this page should be embedded and from where
         * </pre>
         *
         * <code>string embedded_site_id = 31;</code>
         */
        public Builder setEmbeddedSiteId(
                String value) {
            copyOnWrite();
            instance.setEmbeddedSiteId(value);
            return this;
        }
        /**
         * <pre>
         * if this page or part of this page should be embedded and from where
         * </pre>
         *
         * <code>string embedded_site_id = 31;</code>
         */
        public Builder clearEmbeddedSiteId() {
            copyOnWrite();
            instance.clearEmbeddedSiteId();
            return this;
        }
        /**
         * <pre>
         * if this page or part of this page should be embedded and from where
         * </pre>
         *
         * <code>string embedded_site_id = 31;</code>
         */
        public Builder setEmbeddedSiteIdBytes(
                com.google.protobuf.ByteString value) {
            copyOnWrite();
            instance.setEmbeddedSiteIdBytes(value);
            return this;
        }

        // @@protoc_insertion_point(builder_scope:com.Renrivo.android.slitte.Page)
    }
    @Override
    protected final Object dynamicMethod(
            com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
            return new Page();
            }
            case NEW_BUILDER: {
            return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                    "id_",
                  "sortId_",
                  "url_",
                  "showNames_",
                  ShowNamesDefaultEntryHolder.defaultEntry,
                  "uacGroups_",
                  "icon_",
                  "bundleUrl_",
                  "parentId_",
                  "isHiddenFromMenu_",
                  "customUrl_",
                  "showOnDesktop_",
                  "showOnMobileBrowser_",
                  "showInApp_",
                  "managerUacGroups_",
                  "children_",
                  Page.class,
                  "menuDisplayMode_",
                  "displayMode_",
                  "specialType_",
                  "isLoginRequired_",
                  "fallbackPage_",
                  "minAge_",
                  "basePageId_",
                  "useChatHead_",
                  "contentType_",
                  "postAccessToken_",
                  "removeLocationBarHeight_",
                  "clientTokenType_",
                  "ignoreComingSoon_",
                  "uacDenyGroups_",
                  "embeddedSiteId_",
                };
                String info =
                    "\u0000\u001e\u0000\u0000\u0001\u001f\u001e\u0001\u0004\u0000\u0001\u0004\u0002\u0004\u0003"+
                    "\u0208\u00042\u0005\'\u0006\t\u0007\u0208\b\u0004\t\u0007\n\u0208\u000b\u0007\f"+
                    "\u0007\r\u0007\u000f\'\u0010\u001b\u0011\f\u0012\f\u0013\f\u0014\u0007\u0015\t\u0016"+
                    "\u0004\u0017\u0004\u0018\u0007\u0019\f\u001a\u0007\u001b\u0007\u001c\f\u001d\u0007"+
                    "\u001e\'\u001f\u0208";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
            return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                    com.google.protobuf.Parser<Page> parser = PARSER;
                    if (parser == null) {
                synchronized (Page.class) {
                        parser = PARSER;
                        if (parser == null) {
                    parser =
                                new com.google.protobuf.GeneratedMessageLite.DefaultInstanceBasedParser<Page>(
                                DEFAULT_INSTANCE);
                    PARSER = parser;
                                }
                            }
                        }
                        return parser;
                    }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return (byte) 1;
                    }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    // @@protoc_insertion_point(class_scope:com.Renrivo.android.slitte.Page)
    private static final Page DEFAULT_INSTANCE;
    static {
        Page defaultInstance = new Page();
        // New instances are implicitly immutable so no need to make
        // immutable.
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
            Page.class, defaultInstance);
    }

    public static Page getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<Page> PARSER;

    public static com.google.protobuf.Parser<Page> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
