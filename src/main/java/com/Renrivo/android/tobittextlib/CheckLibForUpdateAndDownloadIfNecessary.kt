/*
 * Asks TobitTextLibAPI.getLibIfOutdated for the lib's status and acts on it. Only OUTDATED changes
 * stored data: it hands the new tag, text and downloadTime to a TobitTextLibData.Updater and
 * saves. Every other branch only logs through TobitTextLib.log, which does nothing while log is
 * null.
 */
package com.renrivo.android.tobittextlib

import android.content.Context
import com.renrivo.loggerInterface.LogData

internal suspend fun checkLibForUpdateAndDownloadIfNecessary(context: Context, libName: String, language: String) {
    val response = TobitTextLibAPI.getLibIfOutdated(context, libName, language)

    when (response.status) {
        TobitTextLibAPI.TextLibStatus.EMPTY -> {
            TobitTextLib.log?.w(TobitTextLibAPI.TAG, "\"$libName:$language\" is empty. Is the libName correct? Does the lib exist?")
        }
        TobitTextLibAPI.TextLibStatus.UP_TO_DATE -> {
            TobitTextLib.log?.v(TobitTextLibAPI.TAG, "\"$libName:$language\" is up-to-date")
        }
        TobitTextLibAPI.TextLibStatus.OUTDATED -> {
            // OUTDATED without data cannot be applied, so the stored lib is left unchanged.
            if (response.data == null) {
                TobitTextLib.log?.e(TobitTextLibAPI.TAG, "Lib is outdated but unable to download new version")
                return
            }
            // An empty tag or text is treated as missing, so a partial update never replaces
            // stored content.
            if (response.data.eTag.isNullOrEmpty() || response.data.text.isNullOrEmpty()) {
                TobitTextLib.log?.e(TobitTextLibAPI.TAG, "Lib update data does not include etag or text")
                return
            }
            TobitTextLibData.Updater(context)
                .updateLib(libName, language, response.data.downloadTime, response.data.eTag, response.data.text)
                .save()
            TobitTextLib.log?.d(TobitTextLibAPI.TAG, "Updated \"$libName:$language\"")
        }
        TobitTextLibAPI.TextLibStatus.DOES_NOT_EXIST -> {
            // Either the code or the message may be null when the response carries no data.
            TobitTextLib.log?.i(TobitTextLibAPI.TAG, "$libName:$language apparently doesn't exist.", LogData()
                .add("code", response.data?.errorCode)
                .add("message", response.data?.errorMessage)
            )
        }
        TobitTextLibAPI.TextLibStatus.ERROR -> {
            TobitTextLib.log?.w(TobitTextLibAPI.TAG, "Failed to check \"$libName:$language\" for updates.")
        }
    }
}
