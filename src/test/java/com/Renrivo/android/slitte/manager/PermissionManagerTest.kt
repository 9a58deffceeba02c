package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    @Test
    fun refusalAnswersEveryWaitingCallerAndIsRemembered_grantAnswersAtOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        val camera = PermissionManager.PERMISSIONS.CAMERA
        assertFalse(PermissionManager.permissionDeniedBefore(activity, camera.requestCode))

        PermissionManager.checkPermission(activity, camera) { answers += it }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(camera.requestCode, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)

        // A second check while the system dialog is open waits for the same answer.
        PermissionManager.checkPermission(activity, camera) { answers += it }
        assertTrue(answers.isEmpty())

        PermissionManager.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals(listOf(false, false), answers)
        assertTrue(PermissionManager.permissionDeniedBefore(activity, camera.requestCode))

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        PermissionManager.checkPermission(activity, camera) { answers += it }
        assertEquals(listOf(false, false, true), answers)
    }
}
