package com.Renrivo.android.slitte;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class PageServiceGrpc {

  private PageServiceGrpc() {}

  public static final java.lang.String SERVICE_NAME = "com.Renrivo.android.slitte.PageService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetPageResponse> getGetPageMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetPage",
      requestType = com.Renrivo.android.slitte.BasicRequest.class,
      responseType = com.Renrivo.android.slitte.GetPageResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetPageResponse> getGetPageMethod() {
    io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetPageResponse> getGetPageMethod;
    if ((getGetPageMethod = PageServiceGrpc.getGetPageMethod) == null) {
      synchronized (PageServiceGrpc.class) {
        if ((getGetPageMethod = PageServiceGrpc.getGetPageMethod) == null) {
          PageServiceGrpc.getGetPageMethod = getGetPageMethod =
              io.grpc.MethodDescriptor.<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetPageResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetPage"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.BasicRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.GetPageResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetPageMethod;
  }

  private static volatile io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetPagesResponse> getGetPagesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetPages",
      requestType = com.Renrivo.android.slitte.BasicRequest.class,
      responseType = com.Renrivo.android.slitte.GetPagesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest,
      com.Renrivo.android.slitte.GetPagesResponse> getGetPagesMethod() {
    io.grpc.MethodDescriptor<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetPagesResponse> getGetPagesMethod;
    if ((getGetPagesMethod = PageServiceGrpc.getGetPagesMethod) == null) {
      synchronized (PageServiceGrpc.class) {
        if ((getGetPagesMethod = PageServiceGrpc.getGetPagesMethod) == null) {
          PageServiceGrpc.getGetPagesMethod = getGetPagesMethod =
              io.grpc.MethodDescriptor.<com.Renrivo.android.slitte.BasicRequest, com.Renrivo.android.slitte.GetPagesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetPages"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.BasicRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.Renrivo.android.slitte.GetPagesResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetPagesMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static PageServiceStub newStub(io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<PageServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PageServiceStub>() {
        @java.lang.Override
        public PageServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PageServiceStub(channel, callOptions);
        }
      };
    return PageServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static PageServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<PageServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PageServiceBlockingV2Stub>() {
        @java.lang.Override
        public PageServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PageServiceBlockingV2Stub(channel, callOptions);
        }
      };
    return PageServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static PageServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<PageServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PageServiceBlockingStub>() {
        @java.lang.Override
        public PageServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PageServiceBlockingStub(channel, callOptions);
        }
      };
    return PageServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static PageServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    io.grpc.stub.AbstractStub.StubFactory<PageServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<PageServiceFutureStub>() {
        @java.lang.Override
        public PageServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new PageServiceFutureStub(channel, callOptions);
        }
      };
    return PageServiceFutureStub.newStub(factory, channel);
  }

  /**
   */
  public interface AsyncService {

    /**
     */
    default void getPage(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPageResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetPageMethod(), responseObserver);
    }

    /**
     */
    default void getPages(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPagesResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetPagesMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service PageService.
   */
  public static abstract class PageServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      return PageServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service PageService.
   */
  public static final class PageServiceStub
      extends io.grpc.stub.AbstractAsyncStub<PageServiceStub> {
    private PageServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PageServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PageServiceStub(channel, callOptions);
    }

    /**
     */
    public void getPage(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPageResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetPageMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     */
    public void getPages(com.Renrivo.android.slitte.BasicRequest request,
        io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPagesResponse> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetPagesMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service PageService.
   */
  public static final class PageServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<PageServiceBlockingV2Stub> {
    private PageServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PageServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PageServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetPageResponse getPage(com.Renrivo.android.slitte.BasicRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetPageMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetPagesResponse getPages(com.Renrivo.android.slitte.BasicRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetPagesMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service PageService.
   */
  public static final class PageServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<PageServiceBlockingStub> {
    private PageServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PageServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PageServiceBlockingStub(channel, callOptions);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetPageResponse getPage(com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetPageMethod(), getCallOptions(), request);
    }

    /**
     */
    public com.Renrivo.android.slitte.GetPagesResponse getPages(com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetPagesMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service PageService.
   */
  public static final class PageServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<PageServiceFutureStub> {
    private PageServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected PageServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new PageServiceFutureStub(channel, callOptions);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.Renrivo.android.slitte.GetPageResponse> getPage(
        com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetPageMethod(), getCallOptions()), request);
    }

    /**
     */
    public com.google.common.util.concurrent.ListenableFuture<com.Renrivo.android.slitte.GetPagesResponse> getPages(
        com.Renrivo.android.slitte.BasicRequest request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetPagesMethod(), getCallOptions()), request);
    }
  }

  private static final int METHODID_GET_PAGE = 0;
  private static final int METHODID_GET_PAGES = 1;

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
        case METHODID_GET_PAGE:
          serviceImpl.getPage((com.Renrivo.android.slitte.BasicRequest) request,
              (io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPageResponse>) responseObserver);
          break;
        case METHODID_GET_PAGES:
          serviceImpl.getPages((com.Renrivo.android.slitte.BasicRequest) request,
              (io.grpc.stub.StreamObserver<com.Renrivo.android.slitte.GetPagesResponse>) responseObserver);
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
          getGetPageMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.Renrivo.android.slitte.BasicRequest,
              com.Renrivo.android.slitte.GetPageResponse>(
                service, METHODID_GET_PAGE)))
        .addMethod(
          getGetPagesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.Renrivo.android.slitte.BasicRequest,
              com.Renrivo.android.slitte.GetPagesResponse>(
                service, METHODID_GET_PAGES)))
        .build();
  }

  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (PageServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .addMethod(getGetPageMethod())
              .addMethod(getGetPagesMethod())
              .build();
        }
      }
    }
    return result;
  }
}
