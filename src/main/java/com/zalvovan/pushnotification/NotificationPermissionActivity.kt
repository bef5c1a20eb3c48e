package com.zalvovan.pushnotification

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * An invisible activity (declared in the manifest) that asks for the notification permission, so
 * that the answer comes back to the SDK whatever the game's activity does with its own; it hands
 * the answer to PushNotification and closes.
 */
class NotificationPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation. A recreated activity still receives the earlier request's
        // answer, so asking again would ask twice.
        if (savedInstanceState == null) {
            // Started only when the permission is missing, which requestNotificationPermission
            // limits to API 33 and above.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, counts as denied.
        PushNotification.onPermissionResult(grantResults.firstOrNull() ?: PackageManager.PERMISSION_DENIED)
        finish()
    }

    private companion object {
        const val REQUEST_CODE = 7001
    }
}
