package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.WebviewResource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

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
