/*
 * Client and server bindings for a service with four unary gRPC calls over protobuf-lite messages.
 * Four lazily built MethodDescriptor objects are the state every other part reads, each fixing a
 * full method name, the unary type and the lite marshallers. The three client stubs pass them with
 * their own channel and call options to ClientCalls. On the server side, bindService registers the
 * same descriptors, and MethodHandlers routes each incoming call by an integer id to an
 * overridable method of the base class. getServiceDescriptor groups the four under SERVICE_NAME,
 * and no call order is required because every accessor builds its descriptor on first use.
 */
package com.Renrivo.android.slitte;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * Service to request site settings
 * </pre>
 */
public final class SiteSettingsServiceGrpc {

  /**
   * The private constructor stops instantiation, so callers use only the static accessors, factory
   * methods and nested classes.
   */
  private SiteSettingsServiceGrpc() {}

  /**
   * getServiceDescriptor is the only reader of this constant, while the four descriptor accessors
   * spell out the same text as a literal, so a rename has to change all five places.
   */
  public static final String SERVICE_NAME = "com.renrivo.chaynsservice.rpc.siteSettings.SiteSettingsService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<BasicRequest,
      GetSettingsResponse> getGetSettingsMethod;

  /**
   * Double-checked locking: the volatile field is read once into a local and tested without the
   * lock, then re-read under the class lock so only one descriptor is ever published. Volatile
   * makes the fully built object visible to other threads, and returning the local avoids a second
   * volatile read.
   */
  public static io.grpc.MethodDescriptor<BasicRequest,
      GetSettingsResponse> getGetSettingsMethod() {
    io.grpc.MethodDescriptor<BasicRequest, GetSettingsResponse> getGetSettingsMethod;
    if ((getGetSettingsMethod = SiteSettingsServiceGrpc.getGetSettingsMethod) == null) {
      synchronized (SiteSettingsServiceGrpc.class) {
        if ((getGetSettingsMethod = SiteSettingsServiceGrpc.getGetSettingsMethod) == null) {
          // The chained assignment writes the static cache and the local together.
          // generateFullMethodName joins service and method with a slash, giving SERVICE_NAME
          // followed by "/GetSettings", which is the path both client and server must agree on.
          // Each marshaller is seeded with a default instance, which it uses to parse incoming
          // bytes into that message type.
          SiteSettingsServiceGrpc.getGetSettingsMethod = getGetSettingsMethod =
              io.grpc.MethodDescriptor.<BasicRequest, GetSettingsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.renrivo.chaynsservice.rpc.siteSettings.SiteSettingsService", "GetSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  BasicRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetSettingsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetSettingsMethod;
  }

  /**
   * Cache for the GetMultipleSettings descriptor, filled once by the accessor below.
   */
  private static volatile io.grpc.MethodDescriptor<GetMultipleSettingsRequest,
      GetMultipleSettingsResponse> getGetMultipleSettingsMethod;

  /**
   * Same lazy, lock-guarded build as getGetSettingsMethod, differing only in the method name and
   * the message types fed to the marshallers.
   */
  public static io.grpc.MethodDescriptor<GetMultipleSettingsRequest,
      GetMultipleSettingsResponse> getGetMultipleSettingsMethod() {
    io.grpc.MethodDescriptor<GetMultipleSettingsRequest, GetMultipleSettingsResponse> getGetMultipleSettingsMethod;
    if ((getGetMultipleSettingsMethod = SiteSettingsServiceGrpc.getGetMultipleSettingsMethod) == null) {
      synchronized (SiteSettingsServiceGrpc.class) {
        if ((getGetMultipleSettingsMethod = SiteSettingsServiceGrpc.getGetMultipleSettingsMethod) == null) {
          SiteSettingsServiceGrpc.getGetMultipleSettingsMethod = getGetMultipleSettingsMethod =
              io.grpc.MethodDescriptor.<GetMultipleSettingsRequest, GetMultipleSettingsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.renrivo.chaynsservice.rpc.siteSettings.SiteSettingsService", "GetMultipleSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetMultipleSettingsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetMultipleSettingsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetMultipleSettingsMethod;
  }

  /**
   * GetUacGroups takes BasicRequest like GetSettings, so the request type alone cannot tell the
   * two calls apart; only the full method name does.
   */
  private static volatile io.grpc.MethodDescriptor<BasicRequest,
      GetUacGroupsResponse> getGetUacGroupsMethod;

  /**
   * Built the same way as the other accessors, with GetUacGroupsResponse as the reply type.
   */
  public static io.grpc.MethodDescriptor<BasicRequest,
      GetUacGroupsResponse> getGetUacGroupsMethod() {
    io.grpc.MethodDescriptor<BasicRequest, GetUacGroupsResponse> getGetUacGroupsMethod;
    if ((getGetUacGroupsMethod = SiteSettingsServiceGrpc.getGetUacGroupsMethod) == null) {
      synchronized (SiteSettingsServiceGrpc.class) {
        if ((getGetUacGroupsMethod = SiteSettingsServiceGrpc.getGetUacGroupsMethod) == null) {
          SiteSettingsServiceGrpc.getGetUacGroupsMethod = getGetUacGroupsMethod =
              io.grpc.MethodDescriptor.<BasicRequest, GetUacGroupsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.renrivo.chaynsservice.rpc.siteSettings.SiteSettingsService", "GetUacGroups"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  BasicRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  GetUacGroupsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetUacGroupsMethod;
  }

  /**
   * Cache for the ResolveIds descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<ResolveIdsRequest,
      ResolveIdsResponse> getResolveIdsMethod;

  /**
   * Lazy, lock-guarded build as above, using the ResolveIds request and response messages.
   */
  public static io.grpc.MethodDescriptor<ResolveIdsRequest,
      ResolveIdsResponse> getResolveIdsMethod() {
    io.grpc.MethodDescriptor<ResolveIdsRequest, ResolveIdsResponse> getResolveIdsMethod;
    if ((getResolveIdsMethod = SiteSettingsServiceGrpc.getResolveIdsMethod) == null) {
      synchronized (SiteSettingsServiceGrpc.class) {
        if ((getResolveIdsMethod = SiteSettingsServiceGrpc.getResolveIdsMethod) == null) {
          SiteSettingsServiceGrpc.getResolveIdsMethod = getResolveIdsMethod =
              io.grpc.MethodDescriptor.<ResolveIdsRequest, ResolveIdsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(
                  "com.renrivo.chaynsservice.rpc.siteSettings.SiteSettingsService", "ResolveIds"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ResolveIdsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ResolveIdsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getResolveIdsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static SiteSettingsServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous StubFactory lets AbstractStub.newStub construct the stub without calling the
    // private constructor directly.
    io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceStub>() {
        @java.lang.Override
        public SiteSettingsServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SiteSettingsServiceStub(channel, callOptions);
        }
      };
    // The stub starts with default CallOptions; per-call settings are added later through the with
    // methods inherited from AbstractStub.
    return SiteSettingsServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static SiteSettingsServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub, producing a stub whose calls block the calling thread.
    io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceBlockingStub>() {
        @java.lang.Override
        public SiteSettingsServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SiteSettingsServiceBlockingStub(channel, callOptions);
        }
      };
    return SiteSettingsServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static SiteSettingsServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing a stub whose calls return a ListenableFuture.
    io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<SiteSettingsServiceFutureStub>() {
        @java.lang.Override
        public SiteSettingsServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new SiteSettingsServiceFutureStub(channel, callOptions);
        }
      };
    return SiteSettingsServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Service to request site settings
   * </pre>
   */
  public static abstract class SiteSettingsServiceImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Gets the site setting which is linked to the request key
     * </pre>
     */
    public void getSettings(BasicRequest request,
        io.grpc.stub.StreamObserver<GetSettingsResponse> responseObserver) {
      // By default this replies with an UNIMPLEMENTED status through the observer, so a subclass
      // must override each method it serves.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetSettingsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Gets the site settings which are linked to the request keys
     * </pre>
     */
    public void getMultipleSettings(GetMultipleSettingsRequest request,
        io.grpc.stub.StreamObserver<GetMultipleSettingsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetMultipleSettingsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Gets all available groups for the given account
     * </pre>
     */
    public void getUacGroups(BasicRequest request,
        io.grpc.stub.StreamObserver<GetUacGroupsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetUacGroupsMethod(), responseObserver);
    }

    /**
     * Without an override this also answers UNIMPLEMENTED, the same as the other three methods.
     */
    public void resolveIds(ResolveIdsRequest request,
        io.grpc.stub.StreamObserver<ResolveIdsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getResolveIdsMethod(), responseObserver);
    }

    /**
     * bindService is final, so subclasses change behaviour only by overriding the four call
     * methods. Each descriptor is paired with a MethodHandlers holding this instance and an id,
     * and asyncUnaryCall adapts it to a server call handler. Every id here must match a case in
     * MethodHandlers.invoke, or the call ends in an AssertionError.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                BasicRequest,
                GetSettingsResponse>(
                  this, METHODID_GET_SETTINGS)))
          .addMethod(
            getGetMultipleSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                GetMultipleSettingsRequest,
                GetMultipleSettingsResponse>(
                  this, METHODID_GET_MULTIPLE_SETTINGS)))
          .addMethod(
            getGetUacGroupsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                BasicRequest,
                GetUacGroupsResponse>(
                  this, METHODID_GET_UAC_GROUPS)))
          .addMethod(
            getResolveIdsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ResolveIdsRequest,
                ResolveIdsResponse>(
                  this, METHODID_RESOLVE_IDS)))
          .build();
    }
  }

  /**
   * <pre>
   * Service to request site settings
   * </pre>
   */
  public static final class SiteSettingsServiceStub extends io.grpc.stub.AbstractAsyncStub<SiteSettingsServiceStub> {
    /**
     * Private constructor, so instances come only from newStub or build.
     */
    private SiteSettingsServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever a with method changes the options, for example a deadline.
     * The caller gets a new stub on the same channel and the original keeps its old options.
     */
    @java.lang.Override
    protected SiteSettingsServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SiteSettingsServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets the site setting which is linked to the request key
     * </pre>
     */
    public void getSettings(BasicRequest request,
        io.grpc.stub.StreamObserver<GetSettingsResponse> responseObserver) {
      // Each invocation opens a fresh ClientCall with the stub's current options. The observer
      // receives one onNext followed by onCompleted, or a single onError carrying the failure
      // status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Gets the site settings which are linked to the request keys
     * </pre>
     */
    public void getMultipleSettings(GetMultipleSettingsRequest request,
        io.grpc.stub.StreamObserver<GetMultipleSettingsResponse> responseObserver) {
      // Same asynchronous pattern, using the GetMultipleSettings descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetMultipleSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Gets all available groups for the given account
     * </pre>
     */
    public void getUacGroups(BasicRequest request,
        io.grpc.stub.StreamObserver<GetUacGroupsResponse> responseObserver) {
      // Same asynchronous pattern, using the GetUacGroups descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetUacGroupsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same asynchronous pattern, using the ResolveIds descriptor.
     */
    public void resolveIds(ResolveIdsRequest request,
        io.grpc.stub.StreamObserver<ResolveIdsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getResolveIdsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * Service to request site settings
   * </pre>
   */
  public static final class SiteSettingsServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<SiteSettingsServiceBlockingStub> {
    /**
     * Private constructor, so instances come only from newBlockingStub or build.
     */
    private SiteSettingsServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy with new options, as in the async stub.
     */
    @java.lang.Override
    protected SiteSettingsServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SiteSettingsServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets the site setting which is linked to the request key
     * </pre>
     */
    public GetSettingsResponse getSettings(BasicRequest request) {
      // Blocks until the reply arrives and returns it; a non-OK status is thrown as a
      // StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetSettingsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Gets the site settings which are linked to the request keys
     * </pre>
     */
    public GetMultipleSettingsResponse getMultipleSettings(GetMultipleSettingsRequest request) {
      // Blocking call for several settings at once, with the same error behaviour.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetMultipleSettingsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Gets all available groups for the given account
     * </pre>
     */
    public GetUacGroupsResponse getUacGroups(BasicRequest request) {
      // Blocking call for the groups, with the same error behaviour.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetUacGroupsMethod(), getCallOptions(), request);
    }

    /**
     * Blocking ResolveIds call, with the same error behaviour.
     */
    public ResolveIdsResponse resolveIds(ResolveIdsRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getResolveIdsMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * Service to request site settings
   * </pre>
   */
  public static final class SiteSettingsServiceFutureStub extends io.grpc.stub.AbstractFutureStub<SiteSettingsServiceFutureStub> {
    /**
     * Private constructor, so instances come only from newFutureStub or build.
     */
    private SiteSettingsServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a copy with new options, as in the other stubs.
     */
    @java.lang.Override
    protected SiteSettingsServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new SiteSettingsServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets the site setting which is linked to the request key
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<GetSettingsResponse> getSettings(
        BasicRequest request) {
      // Returns at once. The future completes with the reply, or fails with the call's status, and
      // cancelling the future cancels the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetSettingsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Gets the site settings which are linked to the request keys
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<GetMultipleSettingsResponse> getMultipleSettings(
        GetMultipleSettingsRequest request) {
      // Future-based GetMultipleSettings call, with the same completion rules.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetMultipleSettingsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Gets all available groups for the given account
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<GetUacGroupsResponse> getUacGroups(
        BasicRequest request) {
      // Future-based GetUacGroups call, with the same completion rules.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetUacGroupsMethod(), getCallOptions()), request);
    }

    /**
     * Future-based ResolveIds call, with the same completion rules.
     */
    public com.google.common.util.concurrent.ListenableFuture<ResolveIdsResponse> resolveIds(
        ResolveIdsRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getResolveIdsMethod(), getCallOptions()), request);
    }
  }

  /**
   * These ids are the switch keys in MethodHandlers.invoke and the values passed in bindService,
   * so they must stay distinct and match in both places.
   */
  private static final int METHODID_GET_SETTINGS = 0;
  private static final int METHODID_GET_MULTIPLE_SETTINGS = 1;
  private static final int METHODID_GET_UAC_GROUPS = 2;
  private static final int METHODID_RESOLVE_IDS = 3;

  /**
   * Implementing all four ServerCalls interfaces lets one class back any method kind, though
   * bindService only wires it through asyncUnaryCall.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service instance whose overridden methods receive the dispatched calls.
     */
    private final SiteSettingsServiceImplBase serviceImpl;
    /**
     * Selects which service method invoke calls; it is fixed at construction.
     */
    private final int methodId;

    MethodHandlers(SiteSettingsServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * The unchecked casts match the types because bindService pairs each id only with the
     * descriptor whose request and response types fit that case. An id with no case throws
     * AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_SETTINGS:
          serviceImpl.getSettings((BasicRequest) request,
              (io.grpc.stub.StreamObserver<GetSettingsResponse>) responseObserver);
          break;
        case METHODID_GET_MULTIPLE_SETTINGS:
          serviceImpl.getMultipleSettings((GetMultipleSettingsRequest) request,
              (io.grpc.stub.StreamObserver<GetMultipleSettingsResponse>) responseObserver);
          break;
        case METHODID_GET_UAC_GROUPS:
          serviceImpl.getUacGroups((BasicRequest) request,
              (io.grpc.stub.StreamObserver<GetUacGroupsResponse>) responseObserver);
          break;
        case METHODID_RESOLVE_IDS:
          serviceImpl.resolveIds((ResolveIdsRequest) request,
              (io.grpc.stub.StreamObserver<ResolveIdsResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    /**
     * This streaming entry point has no cases, because none of the four methods streams, so any
     * call to it throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Cached service descriptor, published once by getServiceDescriptor.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Uses the same double-checked locking as the method accessors. Building it also initialises all
   * four method descriptors. ServiceDescriptor rejects methods whose service part differs from
   * SERVICE_NAME, so the literals in the accessors must agree with the constant.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (SiteSettingsServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getGetSettingsMethod())
              .addMethod(getGetMultipleSettingsMethod())
              .addMethod(getGetUacGroupsMethod())
              .addMethod(getResolveIdsMethod())
              .build();
        }
      }
    }
    // Returns the local rather than the field, avoiding another volatile read.
    return result;
  }
}
