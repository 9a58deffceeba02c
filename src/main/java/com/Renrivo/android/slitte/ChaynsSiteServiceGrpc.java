package com.Renrivo.android.slitte;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class ChaynsSiteServiceGrpc {

  private ChaynsSiteServiceGrpc() {}

  public static final java.lang.String SERVICE_NAME = "com.Renrivo.android.slitte.ChaynsSiteService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetNavigationItemsResponse> getGetNavigationItemsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetNavigationItems",
      requestType = com.Renrivo.android.slitte.BasicRequest.class,
      responseType = com.Renrivo.android.slitte.GetNavigationItemsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetNavigationItemsResponse> getGetNavigationItemsMethod() {
    io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetNavigationItemsResponse> getGetNavigationItemsMethod;
    if ((getGetNavigationItemsMethod = ChaynsSiteServiceGrpc.getGetNavigationItemsMethod) == null) {
      synchronized (ChaynsSiteServiceGrpc.class) {
        if ((getGetNavigationItemsMethod = ChaynsSiteServiceGrpc.getGetNavigationItemsMethod) == null) {
          ChaynsSiteServiceGrpc.getGetNavigationItemsMethod = getGetNavigationItemsMethod =
              io.grpc.MethodDescriptor.<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetNavigationItemsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetNavigationItems"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.BasicRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.GetNavigationItemsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetNavigationItemsMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ChaynsSiteServiceStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceStub>() {
        @java.lang.Override
        public ChaynsSiteServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ChaynsSiteServiceStub(channel, callOptions);
        }
      };
    return ChaynsSiteServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static ChaynsSiteServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceBlockingV2Stub>() {
        @java.lang.Override
        public ChaynsSiteServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ChaynsSiteServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return ChaynsSiteServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ChaynsSiteServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceBlockingStub>() {
        @java.lang.Override
        public ChaynsSiteServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ChaynsSiteServiceBlockingStub(channel, callOptions);
        }
      };
    return ChaynsSiteServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ChaynsSiteServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<ChaynsSiteServiceFutureStub>() {
        @java.lang.Override
        public ChaynsSiteServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new ChaynsSiteServiceFutureStub(channel, callOptions);
        }
      };
    return ChaynsSiteServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void getNavigationItems(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetNavigationItemsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetNavigationItemsMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service ChaynsSiteService.
   */
  public static abstract class ChaynsSiteServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return ChaynsSiteServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service ChaynsSiteService.
   */
  public static final class ChaynsSiteServiceStub
      extends io.grpc.stub.AbstractAsyncStub<ChaynsSiteServiceStub> {
    private ChaynsSiteServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ChaynsSiteServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ChaynsSiteServiceStub(channel, callOptions);
    }

    /**
     */
    public void getNavigationItems(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetNavigationItemsResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetNavigationItemsMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service ChaynsSiteService.
   */
  public static final class ChaynsSiteServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<ChaynsSiteServiceBlockingV2Stub> {
    private ChaynsSiteServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ChaynsSiteServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ChaynsSiteServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetNavigationItemsResponse getNavigationItems(com.Renrivo.android.slitte.BasicRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetNavigationItemsMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service ChaynsSiteService.
   */
  public static final class ChaynsSiteServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<ChaynsSiteServiceBlockingStub> {
    private ChaynsSiteServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ChaynsSiteServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ChaynsSiteServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetNavigationItemsResponse getNavigationItems(com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetNavigationItemsMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service ChaynsSiteService.
   */
  public static final class ChaynsSiteServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<ChaynsSiteServiceFutureStub> {
    private ChaynsSiteServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected ChaynsSiteServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ChaynsSiteServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.Renrivo.android.slitte.GetNavigationItemsResponse> getNavigationItems(
        com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetNavigationItemsMethod(), getCallOptions()), request);
    }
  }

  private static final int METHODID_GET_NAVIGATION_ITEMS = 0;

  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_NAVIGATION_ITEMS:
          serviceImpl.getNavigationItems((com.Renrivo.android.slitte.BasicRequest) request,
              (io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetNavigationItemsResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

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

  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getGetNavigationItemsMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.Renrivo.android.slitte.BasicRequest,
              com.Renrivo.android.slitte.GetNavigationItemsResponse>(
                service, METHODID_GET_NAVIGATION_ITEMS)))
        .build();
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (ChaynsSiteServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getGetNavigationItemsMethod())
              .build();
        }
      }
    }
    return result;
  }
}
