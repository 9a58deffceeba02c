package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import com.renrivo.javaLogger.Log

/*
* This file contains methods for app communication with intercom app
* */

/**
 * Start Intercom app
 * @param params optional data uri passed to the intercom app
 */
fun Activity.startIntercomApp(params: String? = null): Boolean {
    // Check if intercom app is installed
    if (this.isIntercomAppInstalled() && this.isSamePerson()) {
        // Returns false when the app is installed but has no launch intent.
        getIntercomLaunchIntent(params)?.let { intent ->

            // Launch intercom app
            this.startActivity(intent)
            return true
        }
    }
    return false
}

/**
 * Check if intercom app installed
 *
 * @return installed
 */
fun Activity.isIntercomAppInstalled(): Boolean {
    return try {
        // getPackageInfo throws NameNotFoundException when the package is absent, which maps to
        // false.
        packageManager.getPackageInfo(INTERCOM_APP_PACKAGE_NAME, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * Get intercom launch intent
 * @return intercom launch intent
 */
private fun Activity.getIntercomLaunchIntent(params: String? = null): Intent? {

    // With null params no data URI is set and the app opens with just ACTION_VIEW.
    val uri = params?.let(Uri::parse)
    val launchIntent = packageManager.getLaunchIntentForPackage(INTERCOM_APP_PACKAGE_NAME)

    // Set intent action
    launchIntent?.action = Intent.ACTION_VIEW

    // Set needed data link
    if (uri != null) {
        launchIntent?.data = uri
    }

    return launchIntent
}

/**
 * Check whether Intercom user is the same the User
 * is currently logged in
 * @return same person
 */
fun Activity.isSamePerson(): Boolean {
    // Check if intercom app is installed
    if (!isIntercomAppInstalled()) return false

    // Returns false when the provider yields no id, when LoginManager is null, or when no person
    // is logged in.
    val intercomPersonId = getIntercomPersonIdByProvider()
    var samePerson = false
    LoginManager.getInstance()?.currentPersonId?.let { chaynsPersonId ->
        // Compare intercom and chayns person ids
        if (intercomPersonId != null && intercomPersonId == chaynsPersonId) {
            samePerson = true
        }
    }
    return samePerson
}

/**
 * Get intercom person id from content provider
 * @return person id of the intercom app
 */
private fun Activity.getIntercomPersonIdByProvider(): String? {
    var result: String? = null
    val uri: Uri = Uri.parse(PERSON_ID_URI)
    val projection = arrayOf(PERSON_ID_QUERY)
    var cursor: Cursor? = null

    // Get the cursor
    try {
        // A failed query is logged and leaves the cursor null, so the result is null.
        cursor = contentResolver.query(uri, projection, null, null, null)
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("IntercomAppCommunicationManager", e, "Provider query exception")
    }

    if (cursor != null) {
        try {

            // Check if cursor is valid
            if (cursor.count > 0) {
                // getColumnIndex returns -1 if the column is missing. The resulting error is
                // caught below and the result stays null.
                cursor.moveToFirst()

                // Get value column index
                val columnIndex = cursor.getColumnIndex(PERSON_ID_COLUMN)

                // Loop through cursor
                do {
                    // Every row overwrites the result, so with several rows the last one wins.
                    result = cursor.getString(columnIndex)
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("IntercomAppCommunicationManager", e, "Handle provider cursor error")
        } finally {
            // The cursor is closed in finally, even when reading fails.
            cursor.close()
        }
    }
    return result
}

private const val INTERCOM_APP_PACKAGE_NAME = "com.renrivo.android.intercom"

private val PERSON_ID_URI = "content://" + "com.android.tobit.intercom.provider" + '/' + "personid"

private const val PERSON_ID_QUERY = "personid"

private const val PERSON_ID_COLUMN = "personid"
