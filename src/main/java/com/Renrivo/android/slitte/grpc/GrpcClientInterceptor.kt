package com.Renrivo.android.slitte.grpc

import com.Renrivo.android.slitte.manager.LoginManager
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor

/**
 * Adds the user's token as "Authorization: Bearer ..." to every gRPC call while logged in. The
 * token is read per call, so a renewed token is used without building a new channel.
 */
class GrpcClientInterceptor : ClientInterceptor {
    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel
    ): ClientCall<ReqT, RespT> {
        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            override fun start(responseListener: Listener<RespT>, headers: Metadata) {
                val loginManager = LoginManager.getInstance()
                val token = if (loginManager.isLoggedIn) loginManager.currentToken else null
                if (!token.isNullOrEmpty()) {
                    headers.put(AUTHORIZATION, "Bearer $token")
                }
                super.start(responseListener, headers)
            }
        }
    }

    companion object {
        private val AUTHORIZATION: Metadata.Key<String> = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)
    }
}
