package com.Renrivo.android.slitte.privatechaynsspace

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import com.Renrivo.android.extensions.requestStoragePermission
import com.Renrivo.android.helpers.FileViewHelper
import com.Renrivo.android.helpers.extensionToMimeType
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceException
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceFileData
import com.Renrivo.android.slitte.privatechaynsspace.models.ChaynsSpaceInvalidDataException
import com.Renrivo.android.slitte.privatechaynsspace.models.DownloadFileInfo
import com.Renrivo.android.slitte.privatechaynsspace.models.DownloadFileResponse
import com.Renrivo.android.slitte.privatechaynsspace.models.KeyPair
import com.Renrivo.android.slitte.privatechaynsspace.models.ProgressListener
import com.Renrivo.android.slitte.privatechaynsspace.models.UrlTypeModel
import com.Renrivo.android.slitte.privatechaynsspace.models.User
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.channels.FileChannel
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.ceil
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.Call

/**
 * helper class for private chayns space. methods are suspending functions.
 *
 * [useDev] uses the development system instead of the production system
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class PrivateChaynsSpaceHelper(
    internal val context: BaseFragmentActivity,
    accessToken: String,
    private val personId: String,
    internal val model: UrlTypeModel? = null,
    useDev: Boolean = false
) {

    internal val chaynsSpaceRequest = PrivateChaynsSpaceRequest(accessToken, personId, useDev)

    enum class StatusTypes {
        SUCCESS,
        ERROR,
        INVALID_DATA,
        CANCELLED
    }

    /**
     *
     * Method to upload one or more files to chayns space.
     *
     * [files] files array list.
     *
     * [showUploadProgress] if true, the upload progress bar is shown.
     *
     * [path] target path in chayns space.
     *
     * [users] users with permission to read the files
     *
     * @return list of pairs of status and file data, one per file
     */
    suspend fun uploadFiles(
        files: List<File>,
        showUploadProgress: Boolean = false,
        path: List<String>? = null,
        users: ArrayList<User>? = null
    ): ArrayList<Pair<StatusTypes, ChaynsSpaceFileData?>> =
        withContext(Dispatchers.IO) {
            // Uploads do blocking file and network work, so they run on the IO dispatcher.
            uploadFilesInScope(files, showUploadProgress, this@PrivateChaynsSpaceHelper, path.orEmpty(), users)
        }

    /**
     *
     * Method to upload a file to chayns space.
     *
     * [file] file.
     *
     * [showUploadProgress] if true, the upload progress bar is shown.
     *
     * [path] target path in chayns space.
     *
     * [customProgressListener] optional listener for the upload progress
     *
     * [users] users with permission to read the file
     *
     * @return pair of status and file data
     */
    suspend fun uploadFile(
        file: File,
        showUploadProgress: Boolean = false,
        path: List<String>? = null,
        customProgressListener: ProgressListener? = null,
        users: ArrayList<User>? = null
    ): Pair<StatusTypes, ChaynsSpaceFileData?> =
        withContext(Dispatchers.IO) {
            uploadFileCoroutine(file, path.orEmpty(), users, showUploadProgress, customProgressListener)
        }

    /**
     * Method to download a file from chayns space.
     *
     * [fileId] the unique id of the file.
     *
     * [showDownloadProgress] if true, the download progress bar is shown.
     *
     * @return pair of status and file
     */
    suspend fun downloadFile(
        fileId: String,
        showDownloadProgress: Boolean = true,
        cacheOnly: Boolean = false
    ): Pair<StatusTypes, File?> =
        withContext(Dispatchers.IO) {
            // A supervisorScope keeps one failing child coroutine from cancelling the others
            // inside DownloadFileCoroutine.
            supervisorScope {
                DownloadFileCoroutine(this@PrivateChaynsSpaceHelper, fileId, cacheOnly, showDownloadProgress)(this)
            }
        }

    /**
     * @return jpeg data url as bytes, or null if file is not an image or could not be compressed below [maxSizeBytes]
     */
    @Throws(FileNotFoundException::class)
    internal fun compressBitmap(file: File, width: Int, height: Int, maxSizeBytes: Int): ByteArray? {
        if (!file.isImage) {
            return null
        }
        val options = BitmapFactory.Options()
        // First pass reads only the dimensions and allocates no pixels. The stream is opened again
        // below because this one has been read.
        options.inJustDecodeBounds = true
        FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }


        // Rounds up so the decoded image is never larger than the target. For example, 4000×3000
        // into 1000×1000 gives widthRatio 4 and heightRatio 3, so inSampleSize becomes 4.
        val heightRatio = ceil(options.outHeight.toFloat() / height.toFloat()).toInt()
        val widthRatio = ceil(options.outWidth.toFloat() / width.toFloat()).toInt()

        // If both of the ratios are greater than 1, one of the sides of the image is greater
        // than the screen.
        if (heightRatio > 1 || widthRatio > 1) {
            // Scaling down the bitmap size, so that the image is laid in it to fit the screen.
            options.inSampleSize = if (heightRatio > widthRatio) heightRatio else widthRatio
        }

        options.inJustDecodeBounds = false

        val bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        val firefoxStream = ByteArrayOutputStream()

        var lastSize: Int
        var quality = 80

        // Tries JPEG quality 80 down to 10 in steps of 5. It stops once the stream holds fewer
        // than maxSizeBytes bytes.
        do {
            firefoxStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, firefoxStream)
            val size = firefoxStream.toByteArray().size
            lastSize = size
            quality -= 5
        } while ((size >= maxSizeBytes && quality > 5))

        // Still too large even at the lowest quality tried, so the caller gets null rather than an
        // oversized image.
        if (lastSize >= maxSizeBytes) {
            Log.w(TAG, "compressBitmap: image is still to big after compression", LogData().apply {
                add("size", lastSize)
            })
            return null
        }

        val bitmapBytes = firefoxStream.toByteArray()

        val encodedImage = bitmapBytes.toBase64()

        val prefix = "data:image/jpeg;base64,"
        // Returns the whole data URL, prefix included, as UTF-8 bytes, not the raw JPEG.
        return (prefix + encodedImage.toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
    }

    @Throws(ChaynsSpaceInvalidDataException::class)
    internal suspend fun getFileData(
        downloadData: DownloadFileResponse,
        cipher: TweetCipherHelper
    ): DownloadFileInfo {
        val fileNameMetadata = downloadData.metadata.find { it.key == "fileName" }
        // A value flagged as encrypted is base64-decoded and then symmetrically decrypted. A
        // missing fileName throws instead of falling back.
        val fileName =
            fileNameMetadata?.value?.let { if (fileNameMetadata.isEncrypted) cipher.symmetricDecryption(it.toByteArray(Charsets.UTF_8).fromBase64()).toString(Charsets.UTF_8) else it }
                ?: throw ChaynsSpaceInvalidDataException("getFileData: metadata contains no fileName")

        val contentTypeMetadata = downloadData.metadata.find { it.key == "contentType" }
        val contentType =
            contentTypeMetadata?.value?.let { if (contentTypeMetadata.isEncrypted) cipher.symmetricDecryption(it.toByteArray(Charsets.UTF_8).fromBase64()).toString(Charsets.UTF_8) else it }
                ?: throw ChaynsSpaceInvalidDataException("getFileData: metadata contains no contentType")

        var name = fileName
        // A dot at index 0 does not count, so ".hidden" has no extension. "report.tar.gz" gives
        // extension "gz" and name "report.tar".
        val extension: String? = name.lastIndexOf('.').let { if (it > 0) name.substring(it + 1) else null }
        val mimeTypeFromType = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)

        name = fileName.lastIndexOf('.').let { if (it > 0) name.substring(0, it) else name }

        // let's prefer the extension in the file name, but if that does not exist try to find fitting extensions to the mimeType
        if (extension != null) {
            // The extension from the file name wins. contentType is used only when that
            // extension maps to nothing, and the call throws when contentType is also unknown.
            val mimeType = extension.extensionToMimeType() ?: mimeTypeFromType?.let { contentType }
                ?: throw ChaynsSpaceInvalidDataException("no valid mimeType found")
            return DownloadFileInfo(name, extension, mimeType)
        }

        // Without an extension in the name, mimeTypeFromType becomes the extension (empty when
        // unknown) and contentType is kept as the mime type.
        return DownloadFileInfo(name, mimeTypeFromType ?: "", contentType)
    }

    /**
     * suspending until fileviewhelper callback, if callback returns null means permission was denied -> throws CancellationException
     */
    internal suspend fun writeToDownloadDir(file: File, fileName: String, mimeType: String): Boolean {
        // Suspends until a Uri or null arrives. From Android Q the copy runs directly without a
        // permission request. Below Q the permission callback resumes the continuation.
        if (suspendCoroutine<Uri?> { continuation ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    continuation.resume(FileViewHelper.copyFileToDownloads(context, file, fileName, mimeType))
                } else {
                    context.requestStoragePermission(
                        downloadPermissionCallback(continuation, this, file, fileName, mimeType)
                    )
                }
            } == null) {
            // A null Uri means permission was denied. Throwing CancellationException makes callers
            // treat this as cancellation rather than an error.
            throw CancellationException("permission not granted")
        } else return true
    }

    internal fun delayedHideWaitCursor(show: Boolean, delay: Long? = null) {
        if (show) {
            // Posted to the main looper because the wait cursor is UI. It is only scheduled when
            // show is true, after 500 ms unless delay is given.
            Handler(Looper.getMainLooper()).postDelayed({
                context.hideWaitCursor(200)
            }, delay ?: 500)
        }
    }

    /**
     * @param downloadData file download data
     * @return list of prepared encrypted chunk download request calls with right start and end indices
     */
    internal fun getDownloadChunkCalls(downloadData: DownloadFileResponse): List<Call> {
        // Files with encryption version 0 are fetched in one call with both values set to 0.
        return if (downloadData.encryptionVersion == 0) {
            // encryption version 0 files are not split into chunks
            listOf(chaynsSpaceRequest.getDownloadEncryptedChunksCall(downloadData.downloadUrl, 0, 0))
        } else {
            // 10mb chunks, each encrypted chunk carries 40 extra bytes
            val totalAmountChunks = ceil(downloadData.size / (MEGABYTE * 10.0)).toLong()
            // Length of the last chunk: its plain size (a full 10 MiB when the size is a multiple of
            // 10 MiB) plus the 40-byte overhead.
            // For example, 25 MiB gives 3 chunks starting at 0, 10 MiB + 40 and 2 × (10 MiB + 40),
            // and the last one asks for 5 MiB + 40.
            val mod = (downloadData.size - 1) % CHUNK_BYTES + 1 + ENCRYPTED_CHUNK_OVERHEAD
            // Every chunk but the last asks for a full 10 MiB plus 40. Start offsets step over the
            // encrypted size, not the plain size.
            List(totalAmountChunks.toInt()) {
                chaynsSpaceRequest.getDownloadEncryptedChunksCall(
                    downloadData.downloadUrl,
                    it * (CHUNK_BYTES + ENCRYPTED_CHUNK_OVERHEAD).toLong(),
                    if (it == totalAmountChunks.toInt() - 1) mod.toLong() else CHUNK_BYTES + ENCRYPTED_CHUNK_OVERHEAD.toLong()
                )
            }
        }
    }

    /**
     * suspending function
     * @return list of bytearrays, each bytearray represents one [CHUNK_SIZE] mb big part of the [file]
     */
    internal suspend fun splitFileIntoChunks(file: File): List<ByteArray> =
        withContext(Dispatchers.IO) {
            splitFileIntoChunks(file, this@PrivateChaynsSpaceHelper)
        }

    /**
     * suspending function, reads [size] bytes from [channel] starting at [position]
     */
    internal suspend fun getChunkAsByteArray(channel: FileChannel, position: Long, size: Int): ByteArray =
        withContext(Dispatchers.IO) {
            getChunkAsByteArrayInIo(channel, size, position)
        }

    /**
     * generates the key and loads the database key in parallel and checks that they match
     * @return key pair of (generated key, database key)
     */
    internal suspend fun login(): KeyPair =
        withContext(Dispatchers.IO) {
            try {
                // Key generation and the database key load run in parallel. awaitAll fails as soon
                // as either one fails.
                val (generatedKey, databaseGeneratedKey) = listOf(
                    async { loginKeyGeneration(this@PrivateChaynsSpaceHelper) },
                    async { loginDatabaseKey(this@PrivateChaynsSpaceHelper) }
                ).awaitAll()

                if (!TweetCipherHelper.validatePrivateKey(generatedKey, databaseGeneratedKey)) {
                    throw ChaynsSpaceInvalidDataException("generated public key and database public key do not match")
                }

                return@withContext KeyPair(generatedKey, databaseGeneratedKey)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Every failure, including the key mismatch above, reaches the caller as
                // ChaynsSpaceException with the cause attached.
                throw ChaynsSpaceException("login failed", e)
            }
        }

    /**
     * users plus own id
     */
    internal fun getUserList(users: ArrayList<User>?): ArrayList<User> {
        val uploadUsers = arrayListOf<User>()
        users?.let { uploadUsers.addAll(it) }
        // The own person id is always appended last, so the uploader can always read the file.
        uploadUsers.add(User(personId))
        return uploadUsers
    }

    /**
     * companion object contains methods that run within an io thread
     */
    companion object {
        internal val TAG: String = PrivateChaynsSpaceHelper::class.java.name

        /**
         * Chunk size in MiB. CHUNK_BYTES is derived from it, so changing it changes both splitting
         * and download offsets.
         */
        private const val CHUNK_SIZE = 10 // 10 Mb
        private const val MEGABYTE = 1_048_576
        private const val CHUNK_BYTES = MEGABYTE * CHUNK_SIZE
        /**
         * Each encrypted chunk is 40 bytes longer than its plain data. Download offsets depend on
         * this value.
         */
        private const val ENCRYPTED_CHUNK_OVERHEAD = 40

        /**
         * downloads an encrypted chunk from endpoint using okhttp call, decrypts it, and writes it to provided file given by [channel]
         */
        internal suspend fun downloadAndWriteChunk(
            call: Call,
            cipher: TweetCipherHelper,
            encryptionVersion: Int,
            channel: FileChannel,
            position: Long
        ): Boolean =
            withContext(Dispatchers.IO) {
                com.Renrivo.android.slitte.privatechaynsspace.downloadAndWriteChunk(call, cipher, encryptionVersion, channel, position)
            }
    }
}
