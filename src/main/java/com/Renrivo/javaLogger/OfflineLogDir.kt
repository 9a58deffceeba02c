/*
 * Tracks the total size of the ".log" files in one directory and deletes the oldest ones once that
 * total reaches maxDirSize. The size is cached in dirSizeCached and computed from disk on first
 * use. Callers then adjust it through increaseDirSize and reduceDirSize as they write or remove
 * files, and syncLogDirSizeIfNecessary rescans it periodically. syncDirSize guards the cached
 * size, while clearFiles takes syncClearFiles first and then syncDirSize, so only one deletion
 * pass runs at a time. Instances come only from tryGetInstance.
 */
package com.renrivo.javaLogger

import java.io.File
import java.util.Arrays

class OfflineLogDir private constructor(
    private val maxDirSize: Int,
    private val logDirectory: File,
    private val syncDirSizeIntervalS: Int
) {
    private var lastSyncDirSize: Long = 0
    /**
     * -1 marks the size as not yet computed; initLogDirSize replaces it with the on-disk total on
     * the next use.
     */
    private var dirSizeCached: Long = -1
    private val syncDirSize = Object()
    private val syncClearFiles = Object()
    private val logFileNameMustContain = ".log"

    companion object {
        fun tryGetInstance(
            maxDirSize: Int,
            useFileBuffer: Boolean,
            logDirectory: File?,
            syncDirSizeIntervalS: Int
        ): OfflineLogDir? {
            // Returns null unless buffering is enabled, the limit is positive and the path exists
            // as a directory.
            if (maxDirSize > 0 && useFileBuffer && logDirectory?.isDirectory == true) {
                return OfflineLogDir(
                    maxDirSize,
                    logDirectory,
                    syncDirSizeIntervalS
                )
            }
            return null
        }
    }

    /**
     * The cached size is initialised before adding, so the first call counts existing files too;
     * clearFiles is called outside the size lock.
     */
    fun increaseDirSize(dirSizeToAdd: Long) {
        synchronized(syncDirSize) {
            initLogDirSize(false)
            dirSizeCached += dirSizeToAdd
        }
        clearFiles()
    }

    fun reduceDirSize(dirSizeToReduce: Long) {
        synchronized(syncDirSize) {
            initLogDirSize(false)
            dirSizeCached -= dirSizeToReduce
            // Clamped at zero so the cache never goes negative, which initLogDirSize would read as
            // unknown and rescan.
            if (dirSizeCached < 0) {
                dirSizeCached = 0
            }
        }
    }

    private fun initLogDirSize(forceCalculate: Boolean) {
        synchronized(syncDirSize) {
            try {
                if (dirSizeCached < 0 || forceCalculate) {
                    lastSyncDirSize = System.currentTimeMillis()
                    val files = listGenerellLogFiles(logDirectory)
                    // A directory that cannot be listed counts as 0 bytes.
                    dirSizeCached = if (files != null) getSize(files) else 0
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun syncLogDirSizeIfNecessary() {
        // disabled
        if (syncDirSizeIntervalS <= 0) {
            return
        }
        // The interval is in seconds and the clock in milliseconds: with 60 s, a rescan happens
        // once more than 60000 ms have passed since the last scan, and a lazy or forced scan also
        // resets that time.
        if (System.currentTimeMillis() - lastSyncDirSize > syncDirSizeIntervalS * 1000) {
            initLogDirSize(true)
            clearFiles()
        }
    }

    fun clearFiles() {
        synchronized(syncClearFiles) {
            try {
                synchronized(syncDirSize) {
                    initLogDirSize(false)
                    // Below the limit nothing is deleted, and the size lock is released before the
                    // directory is listed.
                    if (dirSizeCached < maxDirSize) {
                        return
                    }
                }
                val files = listGenerellLogFiles(logDirectory)
                if (files == null || files.isEmpty()) {
                    return
                }
                var allFilesSize = getSize(files)
                // keep 1 MiB of space below the maximum
                val deleteUntilSize = maxDirSize - 1048576

                // oldest first
                sortByCreationTime(files)
                for (file in files) {
                    val deletedSize = file.length()
                    file.delete()
                    allFilesSize -= deletedSize
                    // delete until there is space left
                    if (allFilesSize < deleteUntilSize) {
                        break
                    }
                }
                // Rescans after deleting so the cache reflects what actually remains on disk.
                initLogDirSize(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Ascending lastModified order serves as file age here.
     */
    private fun sortByCreationTime(files: Array<File>) {
        // oldest first
        Arrays.sort(files) { f1: File, f2: File ->
            java.lang.Long.compare(
                f1.lastModified(),
                f2.lastModified()
            )
        }
    }

    private fun listGenerellLogFiles(dir: File): Array<File>? {
        val filesList = dir.listFiles() ?: return null
        val filesFiltered = filesList.filter { file: File ->
            isLogFile(file)
        }
        return filesFiltered.toTypedArray()
    }

    private fun getSize(files: Array<File>): Long {
        var size: Long = 0
        for (file in files) {
            size += file.length()
        }
        return size
    }

    private fun isLogFile(file: File): Boolean {
        // Any regular file with ".log" anywhere in its name counts, so "app.log.1" matches as well
        // as "app.log".
        return file.isFile && file.name.contains(logFileNameMustContain)
    }

}
