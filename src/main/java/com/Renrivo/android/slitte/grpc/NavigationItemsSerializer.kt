/*
 * Stores the navigation-items protobuf response for AndroidX DataStore. Reads parse the stream
 * with the generated parser and rewrap any parse failure as a CorruptionException, which DataStore
 * treats as a damaged file. Writes hand off to the message's own writeTo.
 */
package com.Renrivo.android.slitte.grpc

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.Renrivo.android.slitte.GetNavigationItemsResponse
import java.io.InputStream
import java.io.OutputStream

object NavigationItemsSerializer : Serializer<GetNavigationItemsResponse> {
    /**
     * DataStore returns this empty default instance when nothing has been stored yet.
     */
    override var defaultValue: GetNavigationItemsResponse =
        GetNavigationItemsResponse.getDefaultInstance()

    override suspend fun readFrom(input: InputStream): GetNavigationItemsResponse {
        try {
            return GetNavigationItemsResponse.parseFrom(input)
        } catch (exception: Exception) {
            throw CorruptionException("Cannot read proto.", exception)
        }
    }

    override suspend fun writeTo(
        t: GetNavigationItemsResponse,
        output: OutputStream,
    ) = t.writeTo(output)
}
