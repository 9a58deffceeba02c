package com.Renrivo.android.slitte;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class Slideshow extends GeneratedMessageLite<Slideshow, Slideshow.Builder>
  implements SlideshowOrBuilder {
  public static final int GALLERY_ID_FIELD_NUMBER = 1;
  public static final int INTERVAL_SECONDS_FIELD_NUMBER = 2;
  public static final int IMAGES_FIELD_NUMBER = 3;
  public static final int ANIMATION_EFFECT_FIELD_NUMBER = 4;
  public static final int SLIDESHOW_SOURCE_TYPE_FIELD_NUMBER = 5;
  public static final int MAX_IMAGE_HEIGHT_FIELD_NUMBER = 10;
  public static final int MAX_IMAGE_WIDTH_FIELD_NUMBER = 11;

  private int galleryId_;
  private int intervalSeconds_;
  private Internal.ProtobufList<Image> images_ = emptyProtobufList();
  private int animationEffect_;
  private int slideshowSourceType_;
  private int maxImageHeight_;
  private int maxImageWidth_;

  private Slideshow() {}

  /**
   * <pre>
   * A unique id of the gallery
   * </pre>
   *
   * <code>int32 gallery_id = 1;</code>
   */
  @Override
  public int getGalleryId() {
    return galleryId_;
  }
  private void setGalleryId(int value) {
    
    galleryId_ = value;
  }
  private void clearGalleryId() {
    
    galleryId_ = 0;
  }

  /**
   * <pre>
   * The interval for changing the picture in seconds
   * </pre>
   *
   * <code>int32 interval_seconds = 2;</code>
   */
  @Override
  public int getIntervalSeconds() {
    return intervalSeconds_;
  }
  private void setIntervalSeconds(int value) {
    
    intervalSeconds_ = value;
  }
  private void clearIntervalSeconds() {
    
    intervalSeconds_ = 0;
  }

  /**
   * <code>repeated .Image images = 3;</code>
   */
  @Override
  public List<Image> getImagesList() {
    return images_;
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  public List<? extends ImageOrBuilder> getImagesOrBuilderList() {
    return images_;
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  @Override
  public int getImagesCount() {
    return images_.size();
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  @Override
  public Image getImages(int index) {
    return images_.get(index);
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  public ImageOrBuilder getImagesOrBuilder(
      int index) {
    return images_.get(index);
  }
  private void ensureImagesIsMutable() {
    Internal.ProtobufList<Image> tmp = images_;
    if (!tmp.isModifiable()) {
      images_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }

  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void setImages(
      int index, Image value) {
    value.getClass();  ensureImagesIsMutable();
    images_.set(index, value);
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void addImages(Image value) {
    value.getClass();  ensureImagesIsMutable();
    images_.add(value);
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void addImages(
      int index, Image value) {
    value.getClass();  ensureImagesIsMutable();
    images_.add(index, value);
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void addAllImages(
      Iterable<? extends Image> values) {
    ensureImagesIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, images_);
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void clearImages() {
    images_ = emptyProtobufList();
  }
  /**
   * <code>repeated .Image images = 3;</code>
   */
  private void removeImages(int index) {
    ensureImagesIsMutable();
    images_.remove(index);
  }

  /**
   * <pre>
   * The type of animation when switching the pictures
   * </pre>
   *
   * <code>.AnimationEffect animation_effect = 4;</code>
   */
  @Override
  public int getAnimationEffectValue() {
    return animationEffect_;
  }
  /**
   * <pre>
   * The type of animation when switching the pictures
   * </pre>
   *
   * <code>.AnimationEffect animation_effect = 4;</code>
   */
  @Override
  public AnimationEffect getAnimationEffect() {
    AnimationEffect result = AnimationEffect.forNumber(animationEffect_);
    return result == null ? AnimationEffect.UNRECOGNIZED : result;
  }
  /**
   * <pre>
   * The type of animation when switching the pictures
   * </pre>
   *
   * <code>.AnimationEffect animation_effect = 4;</code>
   */
  private void setAnimationEffectValue(int value) {
      animationEffect_ = value;
  }
  /**
   * <pre>
   * The type of animation when switching the pictures
   * </pre>
   *
   * <code>.AnimationEffect animation_effect = 4;</code>
   */
  private void setAnimationEffect(AnimationEffect value) {
    animationEffect_ = value.getNumber();
    
  }
  /**
   * <pre>
   * The type of animation when switching the pictures
   * </pre>
   *
   * <code>.AnimationEffect animation_effect = 4;</code>
   */
  private void clearAnimationEffect() {
    
    animationEffect_ = 0;
  }

  /**
   * <pre>
   * The type of source where the pictures are located
   * </pre>
   *
   * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
   */
  @Override
  public int getSlideshowSourceTypeValue() {
    return slideshowSourceType_;
  }
  /**
   * <pre>
   * The type of source where the pictures are located
   * </pre>
   *
   * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
   */
  @Override
  public SlideshowSourceType getSlideshowSourceType() {
    SlideshowSourceType result = SlideshowSourceType.forNumber(slideshowSourceType_);
    return result == null ? SlideshowSourceType.UNRECOGNIZED : result;
  }
  /**
   * <pre>
   * The type of source where the pictures are located
   * </pre>
   *
   * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
   */
  private void setSlideshowSourceTypeValue(int value) {
      slideshowSourceType_ = value;
  }
  /**
   * <pre>
   * The type of source where the pictures are located
   * </pre>
   *
   * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
   */
  private void setSlideshowSourceType(SlideshowSourceType value) {
    slideshowSourceType_ = value.getNumber();
    
  }
  /**
   * <pre>
   * The type of source where the pictures are located
   * </pre>
   *
   * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
   */
  private void clearSlideshowSourceType() {
    
    slideshowSourceType_ = 0;
  }

  /**
   * <pre>
   * Defines the Fit Height size for the pictures
   * </pre>
   *
   * <code>int32 max_image_height = 10;</code>
   */
  @Override
  public int getMaxImageHeight() {
    return maxImageHeight_;
  }
  private void setMaxImageHeight(int value) {
    
    maxImageHeight_ = value;
  }
  private void clearMaxImageHeight() {
    
    maxImageHeight_ = 0;
  }

  /**
   * <pre>
   * Defines the Fit Width size for the pictures
   * </pre>
   *
   * <code>int32 max_image_width = 11;</code>
   */
  @Override
  public int getMaxImageWidth() {
    return maxImageWidth_;
  }
  private void setMaxImageWidth(int value) {
    
    maxImageWidth_ = value;
  }
  private void clearMaxImageWidth() {
    
    maxImageWidth_ = 0;
  }

  public static Slideshow parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Slideshow parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Slideshow parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Slideshow parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Slideshow parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static Slideshow parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Slideshow parseFrom(InputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static Slideshow parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Slideshow parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static Slideshow parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Slideshow parseFrom(
      CodedInputStream input)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static Slideshow parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(Slideshow prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code Slideshow}
   */
  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        Slideshow, Builder> implements
      // @@protoc_insertion_point(builder_implements:Slideshow)
      SlideshowOrBuilder {
    // Construct using Slideshow.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <pre>
     * A unique id of the gallery
     * </pre>
     *
     * <code>int32 gallery_id = 1;</code>
     */
    @Override
    public int getGalleryId() {
      return instance.getGalleryId();
    }
    /**
     * <pre>
     * A unique id of the gallery
     * </pre>
     *
     * <code>int32 gallery_id = 1;</code>
     */
    public Builder setGalleryId(int value) {
      copyOnWrite();
      instance.setGalleryId(value);
      return this;
    }
    /**
     * <pre>
     * A unique id of the gallery
     * </pre>
     *
     * <code>int32 gallery_id = 1;</code>
     */
    public Builder clearGalleryId() {
      copyOnWrite();
      instance.clearGalleryId();
      return this;
    }

    /**
     * <pre>
     * The interval for changing the picture in seconds
     * </pre>
     *
     * <code>int32 interval_seconds = 2;</code>
     */
    @Override
    public int getIntervalSeconds() {
      return instance.getIntervalSeconds();
    }
    /**
     * <pre>
     * The interval for changing the picture in seconds
     * </pre>
     *
     * <code>int32 interval_seconds = 2;</code>
     */
    public Builder setIntervalSeconds(int value) {
      copyOnWrite();
      instance.setIntervalSeconds(value);
      return this;
    }
    /**
     * <pre>
     * The interval for changing the picture in seconds
     * </pre>
     *
     * <code>int32 interval_seconds = 2;</code>
     */
    public Builder clearIntervalSeconds() {
      copyOnWrite();
      instance.clearIntervalSeconds();
      return this;
    }

    /**
     * <code>repeated .Image images = 3;</code>
     */
    @Override
    public List<Image> getImagesList() {
      return java.util.Collections.unmodifiableList(
          instance.getImagesList());
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    @Override
    public int getImagesCount() {
      return instance.getImagesCount();
    }/**
     * <code>repeated .Image images = 3;</code>
     */
    @Override
    public Image getImages(int index) {
      return instance.getImages(index);
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder setImages(
        int index, Image value) {
      copyOnWrite();
      instance.setImages(index, value);
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder setImages(
        int index, Image.Builder builderForValue) {
      copyOnWrite();
      instance.setImages(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder addImages(Image value) {
      copyOnWrite();
      instance.addImages(value);
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder addImages(
        int index, Image value) {
      copyOnWrite();
      instance.addImages(index, value);
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder addImages(
        Image.Builder builderForValue) {
      copyOnWrite();
      instance.addImages(builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder addImages(
        int index, Image.Builder builderForValue) {
      copyOnWrite();
      instance.addImages(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder addAllImages(
        Iterable<? extends Image> values) {
      copyOnWrite();
      instance.addAllImages(values);
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder clearImages() {
      copyOnWrite();
      instance.clearImages();
      return this;
    }
    /**
     * <code>repeated .Image images = 3;</code>
     */
    public Builder removeImages(int index) {
      copyOnWrite();
      instance.removeImages(index);
      return this;
    }

    /**
     * <pre>
     * The type of animation when switching the pictures
     * </pre>
     *
     * <code>.AnimationEffect animation_effect = 4;</code>
     */
    @Override
    public int getAnimationEffectValue() {
      return instance.getAnimationEffectValue();
    }
    /**
     * <pre>
     * The type of animation when switching the pictures
     * </pre>
     *
     * <code>.AnimationEffect animation_effect = 4;</code>
     */
    public Builder setAnimationEffectValue(int value) {
      copyOnWrite();
      instance.setAnimationEffectValue(value);
      return this;
    }
    /**
     * <pre>
     * The type of animation when switching the pictures
     * </pre>
     *
     * <code>.AnimationEffect animation_effect = 4;</code>
     */
    @Override
    public AnimationEffect getAnimationEffect() {
      return instance.getAnimationEffect();
    }
    /**
     * <pre>
     * The type of animation when switching the pictures
     * </pre>
     *
     * <code>.AnimationEffect animation_effect = 4;</code>
     */
    public Builder setAnimationEffect(AnimationEffect value) {
      copyOnWrite();
      instance.setAnimationEffect(value);
      return this;
    }
    /**
     * <pre>
     * The type of animation when switching the pictures
     * </pre>
     *
     * <code>.AnimationEffect animation_effect = 4;</code>
     */
    public Builder clearAnimationEffect() {
      copyOnWrite();
      instance.clearAnimationEffect();
      return this;
    }

    /**
     * <pre>
     * The type of source where the pictures are located
     * </pre>
     *
     * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
     */
    @Override
    public int getSlideshowSourceTypeValue() {
      return instance.getSlideshowSourceTypeValue();
    }
    /**
     * <pre>
     * The type of source where the pictures are located
     * </pre>
     *
     * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
     */
    public Builder setSlideshowSourceTypeValue(int value) {
      copyOnWrite();
      instance.setSlideshowSourceTypeValue(value);
      return this;
    }
    /**
     * <pre>
     * The type of source where the pictures are located
     * </pre>
     *
     * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
     */
    @Override
    public SlideshowSourceType getSlideshowSourceType() {
      return instance.getSlideshowSourceType();
    }
    /**
     * <pre>
     * The type of source where the pictures are located
     * </pre>
     *
     * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
     */
    public Builder setSlideshowSourceType(SlideshowSourceType value) {
      copyOnWrite();
      instance.setSlideshowSourceType(value);
      return this;
    }
    /**
     * <pre>
     * The type of source where the pictures are located
     * </pre>
     *
     * <code>.SlideshowSourceType slideshow_source_type = 5;</code>
     */
    public Builder clearSlideshowSourceType() {
      copyOnWrite();
      instance.clearSlideshowSourceType();
      return this;
    }

    /**
     * <pre>
     * Defines the Fit Height size for the pictures
     * </pre>
     *
     * <code>int32 max_image_height = 10;</code>
     */
    @Override
    public int getMaxImageHeight() {
      return instance.getMaxImageHeight();
    }
    /**
     * <pre>
     * Defines the Fit Height size for the pictures
     * </pre>
     *
     * <code>int32 max_image_height = 10;</code>
     */
    public Builder setMaxImageHeight(int value) {
      copyOnWrite();
      instance.setMaxImageHeight(value);
      return this;
    }
    /**
     * <pre>
     * Defines the Fit Height size for the pictures
     * </pre>
     *
     * <code>int32 max_image_height = 10;</code>
     */
    public Builder clearMaxImageHeight() {
      copyOnWrite();
      instance.clearMaxImageHeight();
      return this;
    }

    /**
     * <pre>
     * Defines the Fit Width size for the pictures
     * </pre>
     *
     * <code>int32 max_image_width = 11;</code>
     */
    @Override
    public int getMaxImageWidth() {
      return instance.getMaxImageWidth();
    }
    /**
     * <pre>
     * Defines the Fit Width size for the pictures
     * </pre>
     *
     * <code>int32 max_image_width = 11;</code>
     */
    public Builder setMaxImageWidth(int value) {
      copyOnWrite();
      instance.setMaxImageWidth(value);
      return this;
    }
    /**
     * <pre>
     * Defines the Fit Width size for the pictures
     * </pre>
     *
     * <code>int32 max_image_width = 11;</code>
     */
    public Builder clearMaxImageWidth() {
      copyOnWrite();
      instance.clearMaxImageWidth();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:Slideshow)
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Slideshow();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "galleryId_",
            "intervalSeconds_",
            "images_",
            Image.class,
            "animationEffect_",
            "slideshowSourceType_",
            "maxImageHeight_",
            "maxImageWidth_",
          };
          String info =
              "\u0000\u0007\u0000\u0000\u0001\u000b\u0007\u0000\u0001\u0000\u0001\u0004\u0002" +
              "\u0004\u0003\u001b\u0004\f\u0005\f\n\u0004\u000b\u0004";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<Slideshow> parser = PARSER;
        if (parser == null) {
          synchronized (Slideshow.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<Slideshow>(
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


  // @@protoc_insertion_point(class_scope:Slideshow)
  private static final Slideshow DEFAULT_INSTANCE;
  static {
    // New instances are implicitly initialized to their default values, so we need to do nothing.
    DEFAULT_INSTANCE = new Slideshow();
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      Slideshow.class, DEFAULT_INSTANCE);
  }

  public static Slideshow getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<Slideshow> PARSER;

  public static com.google.protobuf.Parser<Slideshow> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

  /**
   * Protobuf enum {@code SlideshowSourceType}
   */
  public enum SlideshowSourceType
      implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>SLIDESHOW_SOURCE_TYPE_UNSPECIFIED = 0;</code>
     */
    SLIDESHOW_SOURCE_TYPE_UNSPECIFIED(0),
    /**
     * <code>SLIDESHOW_SOURCE_TYPE_CHAYNS_GALLERY = 1;</code>
     */
    SLIDESHOW_SOURCE_TYPE_CHAYNS_GALLERY(1),
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>SLIDESHOW_SOURCE_TYPE_UNSPECIFIED = 0;</code>
     */
    public static final int SLIDESHOW_SOURCE_TYPE_UNSPECIFIED_VALUE = 0;
    /**
     * <code>SLIDESHOW_SOURCE_TYPE_CHAYNS_GALLERY = 1;</code>
     */
    public static final int SLIDESHOW_SOURCE_TYPE_CHAYNS_GALLERY_VALUE = 1;


    @Override
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static SlideshowSourceType valueOf(int value) {
      return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static SlideshowSourceType forNumber(int value) {
      switch (value) {
        case 0: return SLIDESHOW_SOURCE_TYPE_UNSPECIFIED;
        case 1: return SLIDESHOW_SOURCE_TYPE_CHAYNS_GALLERY;
        default: return null;
      }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<SlideshowSourceType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
        SlideshowSourceType> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<SlideshowSourceType>() {
            @Override
            public SlideshowSourceType findValueByNumber(int number) {
              return SlideshowSourceType.forNumber(number);
            }
          };

    public static com.google.protobuf.Internal.EnumVerifier 
        internalGetVerifier() {
      return SlideshowSourceTypeVerifier.INSTANCE;
    }

    private static final class SlideshowSourceTypeVerifier implements 
         com.google.protobuf.Internal.EnumVerifier { 
            static final com.google.protobuf.Internal.EnumVerifier           INSTANCE = new SlideshowSourceTypeVerifier();
            @Override
            public boolean isInRange(int number) {
              return SlideshowSourceType.forNumber(number) != null;
            }
          };

    private final int value;

    private SlideshowSourceType(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:SlideshowSourceType)
  }

}
