package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.WebviewResource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * The web resources kept on the device for tapps with resource caching: files in
 * resources/webview, listed by URL in resources/webview/index.json.
 */
class ResourceManager private constructor(private val directory: File?) {

    private val resources: MutableMap<String, WebviewResource> = loadIndex()

    private fun loadIndex(): MutableMap<String, WebviewResource> {
        val index = directory?.let { File(it, INDEX) }?.takeIf { it.exists() } ?: return HashMap()
        return try {
            val list: List<WebviewResource> = Gson().fromJson(index.readText(), object : TypeToken<List<WebviewResource>>() {}.type)
            list.associateByTo(HashMap()) { it.url }
        } catch (e: Exception) {
            HashMap()
        }
    }

    fun getResource(url: String): WebviewResource? = synchronized(resources) { resources[url] }

    /** The URLs of all kept resources. */
    val urls: List<String>
        get() = synchronized(resources) { resources.keys.toList() }

    /** Keeps the content under the URL (replacing an older copy) and lists it in the index. */
    fun addResource(url: String, mimeType: String, encoding: String?, content: InputStream) {
        val dir = directory ?: return
        dir.mkdirs()
        val resource = WebviewResource(url, UUID.nameUUIDFromBytes(url.toByteArray()).toString(), mimeType, encoding)
        File(dir, resource.id).outputStream().use { content.copyTo(it) }
        synchronized(resources) {
            resources[url] = resource
            saveIndex()
        }
    }

    /** Deletes the given URLs' resources; the number deleted. */
    fun removeResources(urls: Collection<String>): Int = synchronized(resources) {
        val removed = urls.mapNotNull { resources.remove(it) }
        removed.forEach { resource -> directory?.let { File(it, resource.id).delete() } }
        saveIndex()
        removed.size
    }

    private fun saveIndex() {
        directory?.takeIf { it.exists() }?.let { File(it, INDEX).writeText(Gson().toJson(resources.values.toList())) }
    }

    /** Forgets and deletes all kept resources. */
    fun clearINSTANCE() {
        synchronized(resources) { resources.clear() }
        directory?.deleteRecursively()
        instance = null
    }

    object Builder {
        /** Loads the index once; later calls keep the loaded manager. */
        fun build(): ResourceManager = getINSTANCE()
    }

    companion object {
        private const val INDEX = "index.json"
        private var instance: ResourceManager? = null

        @JvmStatic
        @Synchronized
        fun getINSTANCE(): ResourceManager = instance ?: ResourceManager(
            SlitteApp.appContext?.let { File(FileManager.getAppPath(it) + "/resources/webview") }
        ).also { instance = it }
    }
}
