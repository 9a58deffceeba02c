/*
 * Wraps the HTTP calls to a private file space service and its key store, using OkHttp and Gson.
 * Each suspend method builds a bearer-authenticated request and runs it blocking on the IO
 * dispatcher. It then checks the status and body and parses the JSON into a response model,
 * wrapping any other exception in ChaynsSpaceRequestException. The chunk upload and download
 * methods instead return unexecuted Call objects for the caller to run. Download progress works
 * only if initProgressListenerForDownloadClient runs before getDownloadEncryptedChunksCall creates
 * its fallback client.
 */
package com.Renrivo.android.slitte.privatechaynsspace

import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceRequestException
import com.Renrivo.android.slitte.privatechaynsspace.models.DownloadFileResponse
import com.Renrivo.android.slitte.privatechaynsspace.models.GetPrivateKeyResponse
import com.Renrivo.android.slitte.privatechaynsspace.models.GetPublicKeyResponse
import com.Renrivo.android.slitte.privatechaynsspace.models.GetSignedUploadResponse
import com.Renrivo.android.slitte.privatechaynsspace.models.GetSignedUploadUrlRequest
import com.Renrivo.android.slitte.privatechaynsspace.models.ProgressListener
import com.Renrivo.android.slitte.privatechaynsspace.models.ProgressRequestBody
import com.Renrivo.android.slitte.privatechaynsspace.models.ProgressResponseBody
import com.Renrivo.android.slitte.privatechaynsspace.models.UrlTypeModel
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * accessToken is sent as a Bearer header on every JSON request, and personId is the default path
 * segment and upload owner; useDev picks which host pair is used.
 */
class PrivateChaynsSpaceRequest(
    private val accessToken: String,
    private val personId: String,
    private val useDev: Boolean = false
) {
    /**
     * Resolved once on first access from useDev, which is a constructor value, so both base URLs
     * stay fixed for the object's lifetime.
     */
    private val chaynsSpaceGeneralApi by lazy {
        if (useDev) {
            "https://private-space-dev.example"
        } else {
            "https://private-space.example"
        }
    }
    private val chaynsSpaceKeyStorage by lazy {
        if (useDev) {
            "https://keystore-dev.example/private-space/keystorage/v1.0"
        } else {
            "https://keystore.example/private-space-keystorage/v1.0"
        }
    }

    /**
     * One client serves all JSON requests and chunk uploads; downloads go through downloadClient
     * instead.
     */
    private val client = OkHttpClient()
    private val gson = Gson()

    /**
     * The URL comes from getChaynsSpaceGeneralApiUrl plus "/publickey"; for example, a model with
     * siteId s and uacId u gives base/s/u/publickey.
     */
    suspend fun getPublicKey(model: UrlTypeModel?): ByteArray =
        withContext(Dispatchers.IO) {
            val publicKeyRequest = Request.Builder()
                .url(getChaynsSpaceGeneralApiUrl(model, personId) + "/publickey")
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .build()
            // The try covers both execute and parsing, so network and JSON errors also surface as
            // ChaynsSpaceRequestException, while use closes the response on every path.
            return@withContext try {
                client.newCall(publicKeyRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ChaynsSpaceRequestException("getPublicKey: request was not successful (" + response.code + ")")
                    }
                    // Checked before the !! below, so a missing body gives a named error rather
                    // than a NullPointerException.
                    if (response.body == null) {
                        throw ChaynsSpaceRequestException("getPublicKey: request returned an empty body")
                    }
                    // The key arrives as a string field, and its text bytes are passed through
                    // fromBase64 to give the returned ByteArray.
                    gson.fromJson(
                        response.body!!.charStream(),
                        GetPublicKeyResponse::class.java
                    ).publicKey
                        .encodeToByteArray().fromBase64()
                }
            } catch (e: Exception) {
                // Exceptions already thrown above are rethrown unchanged, so their messages are
                // not prefixed a second time.
                if (e is ChaynsSpaceRequestException) {
                    throw e
                }
                throw ChaynsSpaceRequestException("getPublicKey: " + e.message, e)
            }
        }

    /**
     * Unlike getPublicKey, the key storage URL never includes personId; only the model's siteId
     * and uacId can change it.
     */
    suspend fun getPrivateKey(model: UrlTypeModel?): ByteArray =
        withContext(Dispatchers.IO) {
            val privateKeyRequest = Request.Builder()
                .url(getChaynsSpaceKeyStorageUrl(model))
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .build()
            return@withContext try {
                client.newCall(privateKeyRequest).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw ChaynsSpaceRequestException("getPrivateKey: request was not successful (" + response.code + ")")
                    }
                    if (response.body == null) {
                        throw ChaynsSpaceRequestException("getPrivateKey: request returned an empty body")
                    }
                    gson.fromJson(
                        response.body!!.charStream(),
                        GetPrivateKeyResponse::class.java
                    ).privateKey
                        .encodeToByteArray().fromBase64()
                }
            } catch (e: Exception) {
                if (e is ChaynsSpaceRequestException) {
                    throw e
                }
                throw ChaynsSpaceRequestException("getPrivateKey: " + e.message, e)
            }
        }

    @Suppress("unused")
    suspend fun getSignedUpload(
        model: UrlTypeModel?,
        file: File,
        encryptedFileKey: ByteArray,
        path: List<String>,
        previewThumbnail: ByteArray? = null,
        users: ArrayList<User>
    ): GetSignedUploadResponse = withContext(Dispatchers.IO) {
        // The request model is built before any network work; previewThumbnail is encoded only
        // when present and otherwise passed as null.
        val getSignedUploadUrlRequest = GetSignedUploadUrlRequest.getModel(
            ownerPersonId = personId,
            file = file,
            path = path,
            encryptedFileKey = encryptedFileKey.toBase64(),
            previewThumbnail = previewThumbnail?.toBase64(),
            users = users
        )

        // POSTs the serialized model to the same owner-dependent base as getPublicKey, with
        // "/file" appended.
        val uploadRequest = Request.Builder()
            .url(getChaynsSpaceGeneralApiUrl(model, personId) + "/file")
            .method("POST", getSignedUploadUrlRequest.toRequestBody())
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .build()
        return@withContext try {
            client.newCall(uploadRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ChaynsSpaceRequestException("getSignedUploadUrl: request was not successful (" + response.code + ")")
                }
                if (response.body == null) {
                    throw ChaynsSpaceRequestException("getSignedUploadUrl: request returned an empty body")
                }
                gson.fromJson(
                    response.body!!.charStream(),
                    GetSignedUploadResponse::class.java
                )
            }
        } catch (e: Exception) {
            if (e is ChaynsSpaceRequestException) {
                throw e
            }
            throw ChaynsSpaceRequestException("getSignedUploadUrl: " + e.message, e)
        }
    }

    /**
     * Uses the bare general API base with no model or person segment, and the query asks for a
     * download URL in the response.
     */
    suspend fun getSignedDownloadUrl(
        fileId: String
    ): DownloadFileResponse = withContext(Dispatchers.IO) {
        val downloadRequest = Request.Builder()
            .url("$chaynsSpaceGeneralApi/file/$fileId/?withDownloadUrl=1")
            .header("Authorization", "Bearer $accessToken")
            .header("Accept", "application/json")
            .build()
        return@withContext try {
            client.newCall(downloadRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // A 404 gets its own message naming fileId; all other failing codes share the
                    // generic message.
                    if (response.code == 404) {
                        throw ChaynsSpaceRequestException("getSignedDownloadUrl: specified file not found ($fileId)")
                    }
                    throw ChaynsSpaceRequestException("getSignedDownloadUrl: request was not successful (" + response.code + ")")
                }
                if (response.body == null) {
                    throw ChaynsSpaceRequestException("getSignedDownloadUrl: request returned an empty body")
                }
                gson.fromJson(
                    response.body!!.charStream(),
                    DownloadFileResponse::class.java
                )
            }
        } catch (e: Exception) {
            if (e is ChaynsSpaceRequestException) {
                throw e
            }
            throw ChaynsSpaceRequestException("getSignedDownloadUrl: " + e.message, e)
        }
    }

    @Suppress("SpellCheckingInspection")
    fun getUploadEncryptedChunksCall(
        signedUrl: String,
        encryptedFileChunk: ByteArray,
        progressListener: ProgressListener?
    ): Call {
        // PUTs the raw chunk with an empty Content-Type. ProgressRequestBody wraps the bytes to
        // report write progress to progressListener, which may be null.
        val uploadRequest = Request.Builder()
            .url(signedUrl)
            .header("Content-Type", "")
            .method(
                "PUT",
                ProgressRequestBody(
                    content = encryptedFileChunk,
                    contentType = "",
                    progressListener = progressListener
                )
            )
            .build()
        // The Call is returned unexecuted, so the caller chooses execute or enqueue and can cancel
        // it.
        return client.newCall(uploadRequest)
    }

    /**
     * Stays null until initProgressListenerForDownloadClient or the first download call sets it;
     * reassigning it affects only calls created afterwards.
     */
    private var downloadClient: OkHttpClient? = null
    fun initProgressListenerForDownloadClient(progressListener: ProgressListener?) {
        // Builds a new client each time, discarding the previous one. Its network interceptor
        // swaps every response body for a ProgressResponseBody, so reading a download reports
        // progress to the listener.
        downloadClient = OkHttpClient.Builder()
            .addNetworkInterceptor(interceptor = Interceptor { chain ->
                val originalResponse: Response = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(
                        ProgressResponseBody(
                            responseBody = originalResponse.body,
                            progressListener = progressListener
                        )
                    )
                    .build()
            })
            .build()
    }

    fun getDownloadEncryptedChunksCall(
        signedUrl: String,
        position: Long,
        size: Long
    ): Call {
        // Fallback client without progress reporting; a later
        // initProgressListenerForDownloadClient call replaces it.
        if (downloadClient == null) {
            downloadClient = OkHttpClient()
        }
        val request = Request.Builder()
            .url(signedUrl)
            .header("Content-Type", "")

        // The Range end is inclusive, so position 100 and size 50 give bytes=100-149. A size of
        // zero or less sends no Range and requests the whole resource.
        if (size > 0) {
            request.header(
                name = "Range",
                value = "bytes=$position-${position + size - 1}"
            )
        }

        // Non-null here because the check above assigns a client when none exists.
        return downloadClient!!.newCall(request.build())
    }

    /** helper functions **/
    private fun getChaynsSpaceGeneralApiUrl(urlTypeModel: UrlTypeModel?, ownerPersonId: String): String {
        // siteId and uacId together take priority and give base/siteId/uacId. Otherwise
        // intercomThreadId gives base/thread/id. With neither, or a null model, the path falls
        // back to base/ownerPersonId.
        return if (urlTypeModel != null) {
            if (urlTypeModel.siteId != null && urlTypeModel.uacId != null) {
                "$chaynsSpaceGeneralApi/${urlTypeModel.siteId}/${urlTypeModel.uacId}"
            } else if (urlTypeModel.intercomThreadId != null) {
                "$chaynsSpaceGeneralApi/thread/${urlTypeModel.intercomThreadId}"
            } else {
                "$chaynsSpaceGeneralApi/$ownerPersonId"
            }
        } else {
            "$chaynsSpaceGeneralApi/$ownerPersonId"
        }
    }

    /**
     * Only the siteId and uacId pair adds segments, as in storage/user/siteId/uacId;
     * intercomThreadId is ignored, and every other case yields storage/user.
     */
    private fun getChaynsSpaceKeyStorageUrl(urlTypeModel: UrlTypeModel?): String {
        return if (urlTypeModel != null) {
            if (urlTypeModel.siteId != null && urlTypeModel.uacId != null) {
                "$chaynsSpaceKeyStorage/user/${urlTypeModel.siteId}/${urlTypeModel.uacId}"
            } else {
                "$chaynsSpaceKeyStorage/user"
            }
        } else {
            "$chaynsSpaceKeyStorage/user"
        }
    }
}
