/*
 * File and media helpers: they build timestamp-named files in the cache, pictures or movies
 * directories, read a video frame as a thumbnail, take the last path segment of a Uri and append
 * to a LiveData list from any thread.
 */
package com.Renrivo.android.slitte.ar

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment

import androidx.lifecycle.MutableLiveData

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Precise to the second, so two calls within the same second return the same name; the name
 * contains colons.
 */
fun filename() =
    SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.GERMAN).format(Date())

fun cacheFileNamed(context: Context, fileName: String) = File(context.cacheDir, fileName)

/**
 * When the name is taken, _1, _2 and so on are appended until an unused one is found; the
 * timestamp is recomputed on each try.
 */
fun imageFile(context: Context, extension: String): File {
    var count = 1
    var imageFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename() + extension)
    while (imageFile.exists()) {
        imageFile = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename() + "_$count" + extension)
        count++
    }
    return imageFile
}

/**
 * Unlike imageFile, this does not check whether the file already exists.
 */
fun videoFile(context: Context, extension: String) =
    File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), filename() + extension)

fun getThumbnail(context: Context, uri: Uri): Bitmap? {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        mediaMetadataRetriever.setDataSource(context, uri)
        return mediaMetadataRetriever.frameAtTime
    } finally {
        mediaMetadataRetriever.release()
    }
}

fun getThumbnail(context: Context, uri: Uri, size: Int): Bitmap? {
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        mediaMetadataRetriever.setDataSource(context, uri)
        // A negative time lets the retriever return any frame it considers representative, scaled
        // to fit within size by size.
        return mediaMetadataRetriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, size, size)
    } finally {
        mediaMetadataRetriever.release()
    }
}

val Uri.fileName: String get() {
    val fullPath = toString()
    return fullPath.substring(fullPath.lastIndexOf('/') + 1, fullPath.length)
}

fun <T> MutableLiveData<ArrayList<T>>.add(element: T) {
    (value ?: arrayListOf()).apply {
        add(element)
        postValue(this)
    }
}
