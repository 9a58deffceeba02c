package com.Renrivo.android.slitte;

/**
 * Protobuf type {@code com.Renrivo.android.slitte.NavigationItem}
 */
public final class NavigationItem extends
        com.google.protobuf.GeneratedMessageLite<
                NavigationItem, NavigationItem.Builder> implements
        // @@protoc_insertion_point(message_implements:com.Renrivo.android.slitte.NavigationItem)
        NavigationItemOrBuilder {
  private NavigationItem() {
    source_ = "";
    showNames_ = com.google.protobuf.MapFieldLite.emptyMapField();
    menuNames_ = com.google.protobuf.MapFieldLite.emptyMapField();
    identifier_ = "";
    queryParameters_ = com.google.protobuf.MapFieldLite.emptyMapField();
    children_ = emptyProtobufList();
  }
  /**
   * Protobuf enum {@code com.Renrivo.android.slitte.NavigationItem.NavigationItemType}
   */
  public enum NavigationItemType
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>NAVIGATION_ITEM_TYPE_PAGE = 0;</code>
     */
    NAVIGATION_ITEM_TYPE_PAGE(0),
    /**
     * <code>NAVIGATION_ITEM_TYPE_SPRINGBOARD = 1;</code>
     */
    NAVIGATION_ITEM_TYPE_SPRINGBOARD(1),
    /**
     * <code>NAVIGATION_ITEM_TYPE_MAIL = 2;</code>
     */
    NAVIGATION_ITEM_TYPE_MAIL(2),
    /**
     * <code>NAVIGATION_ITEM_TYPE_SETTINGS = 3;</code>
     */
    NAVIGATION_ITEM_TYPE_SETTINGS(3),
    /**
     * <code>NAVIGATION_ITEM_TYPE_CHAYNS_ID = 4;</code>
     */
    NAVIGATION_ITEM_TYPE_CHAYNS_ID(4),
    /**
     * <code>NAVIGATION_ITEM_TYPE_JAVA_SCRIPT = 5;</code>
     */
    NAVIGATION_ITEM_TYPE_JAVA_SCRIPT(5),
    /**
     * <code>NAVIGATION_ITEM_TYPE_CALENDAR = 6;</code>
     */
    NAVIGATION_ITEM_TYPE_CALENDAR(6),
    /**
     * <code>NAVIGATION_ITEM_TYPE_MODAL = 7;</code>
     */
    NAVIGATION_ITEM_TYPE_MODAL(7),
    /**
     * <code>NAVIGATION_ITEM_TYPE_EXTENDED_MENU = 8;</code>
     */
    NAVIGATION_ITEM_TYPE_EXTENDED_MENU(8),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>NAVIGATION_ITEM_TYPE_PAGE = 0;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_PAGE_VALUE = 0;
    /**
     * <code>NAVIGATION_ITEM_TYPE_SPRINGBOARD = 1;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_SPRINGBOARD_VALUE = 1;
    /**
     * <code>NAVIGATION_ITEM_TYPE_MAIL = 2;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_MAIL_VALUE = 2;
    /**
     * <code>NAVIGATION_ITEM_TYPE_SETTINGS = 3;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_SETTINGS_VALUE = 3;
    /**
     * <code>NAVIGATION_ITEM_TYPE_CHAYNS_ID = 4;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_CHAYNS_ID_VALUE = 4;
    /**
     * <code>NAVIGATION_ITEM_TYPE_JAVA_SCRIPT = 5;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_JAVA_SCRIPT_VALUE = 5;
    /**
     * <code>NAVIGATION_ITEM_TYPE_CALENDAR = 6;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_CALENDAR_VALUE = 6;
    /**
     * <code>NAVIGATION_ITEM_TYPE_MODAL = 7;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_MODAL_VALUE = 7;
    /**
     * <code>NAVIGATION_ITEM_TYPE_EXTENDED_MENU = 8;</code>
     */
    public static final int NAVIGATION_ITEM_TYPE_EXTENDED_MENU_VALUE = 8;


    @java.lang.Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static NavigationItemType valueOf(int value) {
      return forNumber(value);
    }

    public static NavigationItemType forNumber(int value) {
      switch (value) {
        case 0: return NAVIGATION_ITEM_TYPE_PAGE;
        case 1: return NAVIGATION_ITEM_TYPE_SPRINGBOARD;
        case 2: return NAVIGATION_ITEM_TYPE_MAIL;
        case 3: return NAVIGATION_ITEM_TYPE_SETTINGS;
        case 4: return NAVIGATION_ITEM_TYPE_CHAYNS_ID;
        case 5: return NAVIGATION_ITEM_TYPE_JAVA_SCRIPT;
        case 6: return NAVIGATION_ITEM_TYPE_CALENDAR;
        case 7: return NAVIGATION_ITEM_TYPE_MODAL;
        case 8: return NAVIGATION_ITEM_TYPE_EXTENDED_MENU;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<NavigationItemType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        NavigationItemType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<NavigationItemType>() {
            @java.lang.Override
            public NavigationItemType findValueByNumber(int number) {
              return NavigationItemType.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return NavigationItemTypeVerifier.INSTANCE;
    }

    private static final class NavigationItemTypeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new NavigationItemTypeVerifier();
            @java.lang.Override
            public boolean isInRange(int number) {
              return NavigationItemType.forNumber(number) != null;
            }
          };

    private final int value;

    private NavigationItemType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.Renrivo.android.slitte.NavigationItem.NavigationItemType)
  }

  public static final int ID_FIELD_NUMBER = 1;
  private int id_;
  /**
   * <code>int32 id = 1;</code>
   * @return The id.
   */
  @java.lang.Override
  public int getId() {
    return id_;
  }
  /**
   * <code>int32 id = 1;</code>
   * @param value The id to set.
   */
  private void setId(int value) {
    
    id_ = value;
  }
  /**
   * <code>int32 id = 1;</code>
   */
  private void clearId() {
    
    id_ = 0;
  }

  public static final int SOURCE_FIELD_NUMBER = 2;
  private java.lang.String source_;
  /**
   * <code>string source = 2;</code>
   * @return The source.
   */
  @java.lang.Override
  public java.lang.String getSource() {
    return source_;
  }
  /**
   * <code>string source = 2;</code>
   * @return The bytes for source.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getSourceBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(source_);
  }
  /**
   * <code>string source = 2;</code>
   * @param value The source to set.
   */
  private void setSource(
      java.lang.String value) {
    value.getClass();
  
    source_ = value;
  }
  /**
   * <code>string source = 2;</code>
   */
  private void clearSource() {
    
    source_ = getDefaultInstance().getSource();
  }
  /**
   * <code>string source = 2;</code>
   * @param value The bytes for source to set.
   */
  private void setSourceBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    source_ = value.toStringUtf8();
    
  }

  public static final int SHOW_NAMES_FIELD_NUMBER = 3;
  private static final class ShowNamesDefaultEntryHolder {
    static final com.google.protobuf.MapEntryLite<
        java.lang.String, java.lang.String> defaultEntry =
            com.google.protobuf.MapEntryLite
            .<java.lang.String, java.lang.String>newDefaultInstance(
                com.google.protobuf.WireFormat.FieldType.STRING,
                "",
                com.google.protobuf.WireFormat.FieldType.STRING,
                "");
  }
  private com.google.protobuf.MapFieldLite<
      java.lang.String, java.lang.String> showNames_;
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetShowNames() {
    return showNames_;
  }
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetMutableShowNames() {
    if (!showNames_.isMutable()) {
      showNames_ = showNames_.mutableCopy();
    }
    return showNames_;
  }
  @java.lang.Override

  public int getShowNamesCount() {
    return internalGetShowNames().size();
  }
  /**
   * <code>map&lt;string, string&gt; show_names = 3;</code>
   */
  @java.lang.Override

  public boolean containsShowNames(
      java.lang.String key) {
    key.getClass();
    return internalGetShowNames().containsKey(key);
  }
  /**
   * Use {@link #getShowNamesMap()} instead.
   */
  @java.lang.Override
  @java.lang.Deprecated
  public java.util.Map<java.lang.String, java.lang.String> getShowNames() {
    return getShowNamesMap();
  }
  /**
   * <code>map&lt;string, string&gt; show_names = 3;</code>
   */
  @java.lang.Override

  public java.util.Map<java.lang.String, java.lang.String> getShowNamesMap() {
    return java.util.Collections.unmodifiableMap(
        internalGetShowNames());
  }
  /**
   * <code>map&lt;string, string&gt; show_names = 3;</code>
   */
  @java.lang.Override

  public java.lang.String getShowNamesOrDefault(
      java.lang.String key,
      java.lang.String defaultValue) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetShowNames();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, string&gt; show_names = 3;</code>
   */
  @java.lang.Override

  public java.lang.String getShowNamesOrThrow(
      java.lang.String key) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetShowNames();
    if (!map.containsKey(key)) {
      throw new java.lang.IllegalArgumentException();
    }
    return map.get(key);
  }
  private java.util.Map<java.lang.String, java.lang.String>
      getMutableShowNamesMap() {
    return internalGetMutableShowNames();
  }

  public static final int MENU_NAMES_FIELD_NUMBER = 4;
  private static final class MenuNamesDefaultEntryHolder {
    static final com.google.protobuf.MapEntryLite<
        java.lang.String, java.lang.String> defaultEntry =
            com.google.protobuf.MapEntryLite
            .<java.lang.String, java.lang.String>newDefaultInstance(
                com.google.protobuf.WireFormat.FieldType.STRING,
                "",
                com.google.protobuf.WireFormat.FieldType.STRING,
                "");
  }
  private com.google.protobuf.MapFieldLite<
      java.lang.String, java.lang.String> menuNames_;
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetMenuNames() {
    return menuNames_;
  }
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetMutableMenuNames() {
    if (!menuNames_.isMutable()) {
      menuNames_ = menuNames_.mutableCopy();
    }
    return menuNames_;
  }
  @java.lang.Override

  public int getMenuNamesCount() {
    return internalGetMenuNames().size();
  }
  /**
   * <code>map&lt;string, string&gt; menu_names = 4;</code>
   */
  @java.lang.Override

  public boolean containsMenuNames(
      java.lang.String key) {
    key.getClass();
    return internalGetMenuNames().containsKey(key);
  }
  /**
   * Use {@link #getMenuNamesMap()} instead.
   */
  @java.lang.Override
  @java.lang.Deprecated
  public java.util.Map<java.lang.String, java.lang.String> getMenuNames() {
    return getMenuNamesMap();
  }
  /**
   * <code>map&lt;string, string&gt; menu_names = 4;</code>
   */
  @java.lang.Override

  public java.util.Map<java.lang.String, java.lang.String> getMenuNamesMap() {
    return java.util.Collections.unmodifiableMap(
        internalGetMenuNames());
  }
  /**
   * <code>map&lt;string, string&gt; menu_names = 4;</code>
   */
  @java.lang.Override

  public java.lang.String getMenuNamesOrDefault(
      java.lang.String key,
      java.lang.String defaultValue) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetMenuNames();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, string&gt; menu_names = 4;</code>
   */
  @java.lang.Override

  public java.lang.String getMenuNamesOrThrow(
      java.lang.String key) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetMenuNames();
    if (!map.containsKey(key)) {
      throw new java.lang.IllegalArgumentException();
    }
    return map.get(key);
  }
  private java.util.Map<java.lang.String, java.lang.String>
      getMutableMenuNamesMap() {
    return internalGetMutableMenuNames();
  }

  public static final int TYPE_FIELD_NUMBER = 5;
  private int type_;
  /**
   * <pre>
   * The type of the navigation item
   * </pre>
   *
   * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
   * @return The enum numeric value on the wire for type.
   */
  @java.lang.Override
  public int getTypeValue() {
    return type_;
  }
  /**
   * <pre>
   * The type of the navigation item
   * </pre>
   *
   * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
   * @return The type.
   */
  @java.lang.Override
  public com.Renrivo.android.slitte.NavigationItem.NavigationItemType getType() {
    com.Renrivo.android.slitte.NavigationItem.NavigationItemType result = com.Renrivo.android.slitte.NavigationItem.NavigationItemType.forNumber(type_);
    return result == null ? com.Renrivo.android.slitte.NavigationItem.NavigationItemType.UNRECOGNIZED : result;
  }
  /**
   * <pre>
   * The type of the navigation item
   * </pre>
   *
   * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
   * @param value The enum numeric value on the wire for type to set.
   */
  private void setTypeValue(int value) {
    type_ = value;
  }
  /**
   * <pre>
   * The type of the navigation item
   * </pre>
   *
   * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
   * @param value The type to set.
   */
  private void setType(com.Renrivo.android.slitte.NavigationItem.NavigationItemType value) {
    type_ = value.getNumber();
    
  }
  /**
   * <pre>
   * The type of the navigation item
   * </pre>
   *
   * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
   */
  private void clearType() {
    
    type_ = 0;
  }

  public static final int ICON_FIELD_NUMBER = 6;
  private com.Renrivo.android.slitte.Icon icon_;
  /**
   * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
   */
  @java.lang.Override
  public boolean hasIcon() {
    return icon_ != null;
  }
  /**
   * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
   */
  @java.lang.Override
  public com.Renrivo.android.slitte.Icon getIcon() {
    return icon_ == null ? com.Renrivo.android.slitte.Icon.getDefaultInstance() : icon_;
  }
  /**
   * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
   */
  private void setIcon(com.Renrivo.android.slitte.Icon value) {
    value.getClass();
  icon_ = value;
    
  }
  /**
   * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
   */
  private void mergeIcon(com.Renrivo.android.slitte.Icon value) {
    value.getClass();
  if (icon_ != null &&
        icon_ != com.Renrivo.android.slitte.Icon.getDefaultInstance()) {
      icon_ =
        com.Renrivo.android.slitte.Icon.newBuilder(icon_).mergeFrom(value).buildPartial();
    } else {
      icon_ = value;
    }
    
  }
  /**
   * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
   */
  private void clearIcon() {  icon_ = null;
    
  }

  public static final int IS_HIDDEN_FIELD_NUMBER = 7;
  private boolean isHidden_;
  /**
   * <pre>
   * True if the menu should be hidden
   * </pre>
   *
   * <code>bool is_hidden = 7;</code>
   * @return The isHidden.
   */
  @java.lang.Override
  public boolean getIsHidden() {
    return isHidden_;
  }
  /**
   * <pre>
   * True if the menu should be hidden
   * </pre>
   *
   * <code>bool is_hidden = 7;</code>
   * @param value The isHidden to set.
   */
  private void setIsHidden(boolean value) {
    
    isHidden_ = value;
  }
  /**
   * <pre>
   * True if the menu should be hidden
   * </pre>
   *
   * <code>bool is_hidden = 7;</code>
   */
  private void clearIsHidden() {
    
    isHidden_ = false;
  }

  public static final int IDENTIFIER_FIELD_NUMBER = 8;
  private java.lang.String identifier_;
  /**
   * <code>string identifier = 8;</code>
   * @return The identifier.
   */
  @java.lang.Override
  public java.lang.String getIdentifier() {
    return identifier_;
  }
  /**
   * <code>string identifier = 8;</code>
   * @return The bytes for identifier.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString
      getIdentifierBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(identifier_);
  }
  /**
   * <code>string identifier = 8;</code>
   * @param value The identifier to set.
   */
  private void setIdentifier(
      java.lang.String value) {
    value.getClass();
  
    identifier_ = value;
  }
  /**
   * <code>string identifier = 8;</code>
   */
  private void clearIdentifier() {
    
    identifier_ = getDefaultInstance().getIdentifier();
  }
  /**
   * <code>string identifier = 8;</code>
   * @param value The bytes for identifier to set.
   */
  private void setIdentifierBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    identifier_ = value.toStringUtf8();
    
  }

  public static final int QUERY_PARAMETERS_FIELD_NUMBER = 9;
  private static final class QueryParametersDefaultEntryHolder {
    static final com.google.protobuf.MapEntryLite<
        java.lang.String, java.lang.String> defaultEntry =
            com.google.protobuf.MapEntryLite
            .<java.lang.String, java.lang.String>newDefaultInstance(
                com.google.protobuf.WireFormat.FieldType.STRING,
                "",
                com.google.protobuf.WireFormat.FieldType.STRING,
                "");
  }
  private com.google.protobuf.MapFieldLite<
      java.lang.String, java.lang.String> queryParameters_;
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetQueryParameters() {
    return queryParameters_;
  }
  private com.google.protobuf.MapFieldLite<java.lang.String, java.lang.String>
  internalGetMutableQueryParameters() {
    if (!queryParameters_.isMutable()) {
      queryParameters_ = queryParameters_.mutableCopy();
    }
    return queryParameters_;
  }
  @java.lang.Override

  public int getQueryParametersCount() {
    return internalGetQueryParameters().size();
  }
  /**
   * <code>map&lt;string, string&gt; query_parameters = 9;</code>
   */
  @java.lang.Override

  public boolean containsQueryParameters(
      java.lang.String key) {
    key.getClass();
    return internalGetQueryParameters().containsKey(key);
  }
  /**
   * Use {@link #getQueryParametersMap()} instead.
   */
  @java.lang.Override
  @java.lang.Deprecated
  public java.util.Map<java.lang.String, java.lang.String> getQueryParameters() {
    return getQueryParametersMap();
  }
  /**
   * <code>map&lt;string, string&gt; query_parameters = 9;</code>
   */
  @java.lang.Override

  public java.util.Map<java.lang.String, java.lang.String> getQueryParametersMap() {
    return java.util.Collections.unmodifiableMap(
        internalGetQueryParameters());
  }
  /**
   * <code>map&lt;string, string&gt; query_parameters = 9;</code>
   */
  @java.lang.Override

  public java.lang.String getQueryParametersOrDefault(
      java.lang.String key,
      java.lang.String defaultValue) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetQueryParameters();
    return map.containsKey(key) ? map.get(key) : defaultValue;
  }
  /**
   * <code>map&lt;string, string&gt; query_parameters = 9;</code>
   */
  @java.lang.Override

  public java.lang.String getQueryParametersOrThrow(
      java.lang.String key) {
    key.getClass();
    java.util.Map<java.lang.String, java.lang.String> map =
        internalGetQueryParameters();
    if (!map.containsKey(key)) {
      throw new java.lang.IllegalArgumentException();
    }
    return map.get(key);
  }
  private java.util.Map<java.lang.String, java.lang.String>
      getMutableQueryParametersMap() {
    return internalGetMutableQueryParameters();
  }

  public static final int CHILDREN_FIELD_NUMBER = 15;
  private com.google.protobuf.Internal.ProtobufList<NavigationItem> children_;
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  @java.lang.Override
  public java.util.List<NavigationItem> getChildrenList() {
    return children_;
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  public java.util.List<? extends com.Renrivo.android.slitte.NavigationItemOrBuilder> 
      getChildrenOrBuilderList() {
    return children_;
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  @java.lang.Override
  public int getChildrenCount() {
    return children_.size();
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  @java.lang.Override
  public com.Renrivo.android.slitte.NavigationItem getChildren(int index) {
    return children_.get(index);
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  public com.Renrivo.android.slitte.NavigationItemOrBuilder getChildrenOrBuilder(
      int index) {
    return children_.get(index);
  }
  private void ensureChildrenIsMutable() {
    com.google.protobuf.Internal.ProtobufList<NavigationItem> tmp = children_;
    if (!tmp.isModifiable()) {
      children_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void setChildren(
      int index, com.Renrivo.android.slitte.NavigationItem value) {
    value.getClass();
  ensureChildrenIsMutable();
    children_.set(index, value);
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void addChildren(com.Renrivo.android.slitte.NavigationItem value) {
    value.getClass();
  ensureChildrenIsMutable();
    children_.add(value);
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void addChildren(
      int index, com.Renrivo.android.slitte.NavigationItem value) {
    value.getClass();
  ensureChildrenIsMutable();
    children_.add(index, value);
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void addAllChildren(
      java.lang.Iterable<? extends NavigationItem> values) {
    ensureChildrenIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, children_);
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void clearChildren() {
    children_ = emptyProtobufList();
  }
  /**
   * <pre>
   * The submenus of the element
   * </pre>
   *
   * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
   */
  private void removeChildren(int index) {
    ensureChildrenIsMutable();
    children_.remove(index);
  }

  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static com.Renrivo.android.slitte.NavigationItem parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(com.Renrivo.android.slitte.NavigationItem prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code com.Renrivo.android.slitte.NavigationItem}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        com.Renrivo.android.slitte.NavigationItem, Builder> implements
      // @@protoc_insertion_point(builder_implements:com.Renrivo.android.slitte.NavigationItem)
      com.Renrivo.android.slitte.NavigationItemOrBuilder {
    // Construct using com.Renrivo.android.slitte.NavigationItem.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>int32 id = 1;</code>
     * @return The id.
     */
    @java.lang.Override
    public int getId() {
      return instance.getId();
    }
    /**
     * <code>int32 id = 1;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(int value) {
      copyOnWrite();
      instance.setId(value);
      return this;
    }
    /**
     * <code>int32 id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      copyOnWrite();
      instance.clearId();
      return this;
    }

    /**
     * <code>string source = 2;</code>
     * @return The source.
     */
    @java.lang.Override
    public java.lang.String getSource() {
      return instance.getSource();
    }
    /**
     * <code>string source = 2;</code>
     * @return The bytes for source.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getSourceBytes() {
      return instance.getSourceBytes();
    }
    /**
     * <code>string source = 2;</code>
     * @param value The source to set.
     * @return This builder for chaining.
     */
    public Builder setSource(
        java.lang.String value) {
      copyOnWrite();
      instance.setSource(value);
      return this;
    }
    /**
     * <code>string source = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearSource() {
      copyOnWrite();
      instance.clearSource();
      return this;
    }
    /**
     * <code>string source = 2;</code>
     * @param value The bytes for source to set.
     * @return This builder for chaining.
     */
    public Builder setSourceBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setSourceBytes(value);
      return this;
    }


    @java.lang.Override

    public int getShowNamesCount() {
      return instance.getShowNamesMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; show_names = 3;</code>
     */

    @java.lang.Override
    public boolean containsShowNames(
        java.lang.String key) {
      key.getClass();
      return instance.getShowNamesMap().containsKey(key);
    }

    public Builder clearShowNames() {
      copyOnWrite();
      instance.getMutableShowNamesMap().clear();
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; show_names = 3;</code>
     */

    public Builder removeShowNames(
        java.lang.String key) {
      key.getClass();
      copyOnWrite();
      instance.getMutableShowNamesMap().remove(key);
      return this;
    }
    /**
     * Use {@link #getShowNamesMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String> getShowNames() {
      return getShowNamesMap();
    }
    /**
     * <code>map&lt;string, string&gt; show_names = 3;</code>
     */
    @java.lang.Override

    public java.util.Map<java.lang.String, java.lang.String> getShowNamesMap() {
      return java.util.Collections.unmodifiableMap(
          instance.getShowNamesMap());
    }
    /**
     * <code>map&lt;string, string&gt; show_names = 3;</code>
     */
    @java.lang.Override

    public java.lang.String getShowNamesOrDefault(
        java.lang.String key,
        java.lang.String defaultValue) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getShowNamesMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; show_names = 3;</code>
     */
    @java.lang.Override

    public java.lang.String getShowNamesOrThrow(
        java.lang.String key) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getShowNamesMap();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder putShowNames(
        java.lang.String key,
        java.lang.String value) {
      key.getClass();
      value.getClass();
      copyOnWrite();
      instance.getMutableShowNamesMap().put(key, value);
      return this;
    }

    public Builder putAllShowNames(
        java.util.Map<java.lang.String, java.lang.String> values) {
      copyOnWrite();
      instance.getMutableShowNamesMap().putAll(values);
      return this;
    }


    @java.lang.Override

    public int getMenuNamesCount() {
      return instance.getMenuNamesMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; menu_names = 4;</code>
     */

    @java.lang.Override
    public boolean containsMenuNames(
        java.lang.String key) {
      key.getClass();
      return instance.getMenuNamesMap().containsKey(key);
    }

    public Builder clearMenuNames() {
      copyOnWrite();
      instance.getMutableMenuNamesMap().clear();
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; menu_names = 4;</code>
     */

    public Builder removeMenuNames(
        java.lang.String key) {
      key.getClass();
      copyOnWrite();
      instance.getMutableMenuNamesMap().remove(key);
      return this;
    }
    /**
     * Use {@link #getMenuNamesMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String> getMenuNames() {
      return getMenuNamesMap();
    }
    /**
     * <code>map&lt;string, string&gt; menu_names = 4;</code>
     */
    @java.lang.Override

    public java.util.Map<java.lang.String, java.lang.String> getMenuNamesMap() {
      return java.util.Collections.unmodifiableMap(
          instance.getMenuNamesMap());
    }
    /**
     * <code>map&lt;string, string&gt; menu_names = 4;</code>
     */
    @java.lang.Override

    public java.lang.String getMenuNamesOrDefault(
        java.lang.String key,
        java.lang.String defaultValue) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getMenuNamesMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; menu_names = 4;</code>
     */
    @java.lang.Override

    public java.lang.String getMenuNamesOrThrow(
        java.lang.String key) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getMenuNamesMap();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder putMenuNames(
        java.lang.String key,
        java.lang.String value) {
      key.getClass();
      value.getClass();
      copyOnWrite();
      instance.getMutableMenuNamesMap().put(key, value);
      return this;
    }

    public Builder putAllMenuNames(
        java.util.Map<java.lang.String, java.lang.String> values) {
      copyOnWrite();
      instance.getMutableMenuNamesMap().putAll(values);
      return this;
    }


    /**
     * <pre>
     * The type of the navigation item
     * </pre>
     *
     * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
     * @return The enum numeric value on the wire for type.
     */
    @java.lang.Override
    public int getTypeValue() {
      return instance.getTypeValue();
    }
    /**
     * <pre>
     * The type of the navigation item
     * </pre>
     *
     * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
     * @param value The enum numeric value on the wire for type to set.
     * @return This builder for chaining.
     */
    public Builder setTypeValue(int value) {
      copyOnWrite();
      instance.setTypeValue(value);
      return this;
    }
    /**
     * <pre>
     * The type of the navigation item
     * </pre>
     *
     * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
     * @return The type.
     */
    @java.lang.Override
    public com.Renrivo.android.slitte.NavigationItem.NavigationItemType getType() {
      return instance.getType();
    }
    /**
     * <pre>
     * The type of the navigation item
     * </pre>
     *
     * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
     * @param value The type to set.
     * @return This builder for chaining.
     */
    public Builder setType(com.Renrivo.android.slitte.NavigationItem.NavigationItemType value) {
      copyOnWrite();
      instance.setType(value);
      return this;
    }
    /**
     * <pre>
     * The type of the navigation item
     * </pre>
     *
     * <code>.com.Renrivo.android.slitte.NavigationItem.NavigationItemType type = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearType() {
      copyOnWrite();
      instance.clearType();
      return this;
    }


    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    @java.lang.Override
    public boolean hasIcon() {
      return instance.hasIcon();
    }
    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    @java.lang.Override
    public com.Renrivo.android.slitte.Icon getIcon() {
      return instance.getIcon();
    }
    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    public Builder setIcon(com.Renrivo.android.slitte.Icon value) {
      copyOnWrite();
      instance.setIcon(value);
      return this;
      }
    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    public Builder setIcon(
        com.Renrivo.android.slitte.Icon.Builder builderForValue) {
      copyOnWrite();
      instance.setIcon(builderForValue.build());
      return this;
    }
    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    public Builder mergeIcon(com.Renrivo.android.slitte.Icon value) {
      copyOnWrite();
      instance.mergeIcon(value);
      return this;
    }
    /**
     * <code>.com.Renrivo.android.slitte.Icon icon = 6;</code>
     */
    public Builder clearIcon() {  copyOnWrite();
      instance.clearIcon();
      return this;
    }


    /**
     * <pre>
     * True if the menu should be hidden
     * </pre>
     *
     * <code>bool is_hidden = 7;</code>
     * @return The isHidden.
     */
    @java.lang.Override
    public boolean getIsHidden() {
      return instance.getIsHidden();
    }
    /**
     * <pre>
     * True if the menu should be hidden
     * </pre>
     *
     * <code>bool is_hidden = 7;</code>
     * @param value The isHidden to set.
     * @return This builder for chaining.
     */
    public Builder setIsHidden(boolean value) {
      copyOnWrite();
      instance.setIsHidden(value);
      return this;
    }
    /**
     * <pre>
     * True if the menu should be hidden
     * </pre>
     *
     * <code>bool is_hidden = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearIsHidden() {
      copyOnWrite();
      instance.clearIsHidden();
      return this;
    }


    /**
     * <code>string identifier = 8;</code>
     * @return The identifier.
     */
    @java.lang.Override
    public java.lang.String getIdentifier() {
      return instance.getIdentifier();
    }
    /**
     * <code>string identifier = 8;</code>
     * @return The bytes for identifier.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString
        getIdentifierBytes() {
      return instance.getIdentifierBytes();
    }
    /**
     * <code>string identifier = 8;</code>
     * @param value The identifier to set.
     * @return This builder for chaining.
     */
    public Builder setIdentifier(
        java.lang.String value) {
      copyOnWrite();
      instance.setIdentifier(value);
      return this;
    }
    /**
     * <code>string identifier = 8;</code>
     * @return This builder for chaining.
     */
    public Builder clearIdentifier() {
      copyOnWrite();
      instance.clearIdentifier();
      return this;
    }
    /**
     * <code>string identifier = 8;</code>
     * @param value The bytes for identifier to set.
     * @return This builder for chaining.
     */
    public Builder setIdentifierBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setIdentifierBytes(value);
      return this;
    }


    @java.lang.Override

    public int getQueryParametersCount() {
      return instance.getQueryParametersMap().size();
    }
    /**
     * <code>map&lt;string, string&gt; query_parameters = 9;</code>
     */

    @java.lang.Override
    public boolean containsQueryParameters(
        java.lang.String key) {
      key.getClass();
      return instance.getQueryParametersMap().containsKey(key);
    }

    public Builder clearQueryParameters() {
      copyOnWrite();
      instance.getMutableQueryParametersMap().clear();
      return this;
    }
    /**
     * <code>map&lt;string, string&gt; query_parameters = 9;</code>
     */

    public Builder removeQueryParameters(
        java.lang.String key) {
      key.getClass();
      copyOnWrite();
      instance.getMutableQueryParametersMap().remove(key);
      return this;
    }
    /**
     * Use {@link #getQueryParametersMap()} instead.
     */
    @java.lang.Override
    @java.lang.Deprecated
    public java.util.Map<java.lang.String, java.lang.String> getQueryParameters() {
      return getQueryParametersMap();
    }
    /**
     * <code>map&lt;string, string&gt; query_parameters = 9;</code>
     */
    @java.lang.Override

    public java.util.Map<java.lang.String, java.lang.String> getQueryParametersMap() {
      return java.util.Collections.unmodifiableMap(
          instance.getQueryParametersMap());
    }
    /**
     * <code>map&lt;string, string&gt; query_parameters = 9;</code>
     */
    @java.lang.Override

    public java.lang.String getQueryParametersOrDefault(
        java.lang.String key,
        java.lang.String defaultValue) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getQueryParametersMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; query_parameters = 9;</code>
     */
    @java.lang.Override

    public java.lang.String getQueryParametersOrThrow(
        java.lang.String key) {
      key.getClass();
      java.util.Map<java.lang.String, java.lang.String> map =
          instance.getQueryParametersMap();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    public Builder putQueryParameters(
        java.lang.String key,
        java.lang.String value) {
      key.getClass();
      value.getClass();
      copyOnWrite();
      instance.getMutableQueryParametersMap().put(key, value);
      return this;
    }

    public Builder putAllQueryParameters(
        java.util.Map<java.lang.String, java.lang.String> values) {
      copyOnWrite();
      instance.getMutableQueryParametersMap().putAll(values);
      return this;
    }


    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    @java.lang.Override
    public java.util.List<NavigationItem> getChildrenList() {
      return java.util.Collections.unmodifiableList(
          instance.getChildrenList());
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    @java.lang.Override
    public int getChildrenCount() {
      return instance.getChildrenCount();
    }/**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    @java.lang.Override
    public com.Renrivo.android.slitte.NavigationItem getChildren(int index) {
      return instance.getChildren(index);
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder setChildren(
        int index, com.Renrivo.android.slitte.NavigationItem value) {
      copyOnWrite();
      instance.setChildren(index, value);
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder setChildren(
        int index, com.Renrivo.android.slitte.NavigationItem.Builder builderForValue) {
      copyOnWrite();
      instance.setChildren(index, builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder addChildren(com.Renrivo.android.slitte.NavigationItem value) {
      copyOnWrite();
      instance.addChildren(value);
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder addChildren(
        int index, com.Renrivo.android.slitte.NavigationItem value) {
      copyOnWrite();
      instance.addChildren(index, value);
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder addChildren(
        com.Renrivo.android.slitte.NavigationItem.Builder builderForValue) {
      copyOnWrite();
      instance.addChildren(builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder addChildren(
        int index, com.Renrivo.android.slitte.NavigationItem.Builder builderForValue) {
      copyOnWrite();
      instance.addChildren(index, builderForValue.build());
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder addAllChildren(
        java.lang.Iterable<? extends NavigationItem> values) {
      copyOnWrite();
      instance.addAllChildren(values);
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder clearChildren() {
      copyOnWrite();
      instance.clearChildren();
      return this;
    }
    /**
     * <pre>
     * The submenus of the element
     * </pre>
     *
     * <code>repeated .com.Renrivo.android.slitte.NavigationItem children = 15;</code>
     */
    public Builder removeChildren(int index) {
      copyOnWrite();
      instance.removeChildren(index);
      return this;
    }

    // @@protoc_insertion_point(builder_scope:com.Renrivo.android.slitte.NavigationItem)
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.Renrivo.android.slitte.NavigationItem();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "id_",
            "source_",
            "showNames_",
            ShowNamesDefaultEntryHolder.defaultEntry,
            "menuNames_",
            MenuNamesDefaultEntryHolder.defaultEntry,
            "type_",
            "icon_",
            "isHidden_",
            "identifier_",
            "queryParameters_",
            QueryParametersDefaultEntryHolder.defaultEntry,
            "children_",
            com.Renrivo.android.slitte.NavigationItem.class,
          };
          java.lang.String info =
              "\u0000\n\u0000\u0000\u0001\u000f\n\u0003\u0001\u0000\u0001\u0004\u0002\u0208\u00032" +
              "\u00042\u0005\f\u0006\t\u0007\u0007\b\u0208\t2\u000f\u001b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<com.Renrivo.android.slitte.NavigationItem> parser = PARSER;
        if (parser == null) {
          synchronized (com.Renrivo.android.slitte.NavigationItem.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<com.Renrivo.android.slitte.NavigationItem>(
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


  // @@protoc_insertion_point(class_scope:com.Renrivo.android.slitte.NavigationItem)
  private static final com.Renrivo.android.slitte.NavigationItem DEFAULT_INSTANCE;
  static {
    NavigationItem defaultInstance = new NavigationItem();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      NavigationItem.class, defaultInstance);
  }

  public static com.Renrivo.android.slitte.NavigationItem getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<NavigationItem> PARSER;

  public static com.google.protobuf.Parser<NavigationItem> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
