/*
 * Empties a directory depth-first and returns how many entries were deleted, leaving the directory
 * itself in place.
 */
package com.Renrivo.android.slitte

import com.renrivo.javaLogger.Log

import java.io.File

class SlitteAppClearCacheFolder(private val dir: File) {
    suspend fun execute(): Int {
        if (dir.isDirectory) {
            var deletedFiles = 0
            try {
                // A null listing means the directory could not be read, so 0 is returned.
                val files = dir.listFiles() ?: return 0
                for (file in files) {
                    // The subdirectory is emptied first because File.delete fails on a non-empty
                    // directory.
                    if (file.isDirectory) {
                        deletedFiles += SlitteApp.clearCacheFolder(file)
                    }
                    if (file.delete()) {
                        deletedFiles++
                    }
                }
            } catch (e: Exception) {
                Log.e(
                    SlitteApp.TAG,
                    String.format("Failed to delete cache folder, error %s", e.message)
                )
            }
            // After an exception, the count reached so far is returned.
            return deletedFiles
        }
        return 0
    }
}
