/*
 * Checks and requests the contacts read permission and relays the permission result to the callers
 * that asked for it. Each request adds its listener to one shared list, and the result this object
 * receives goes to those listeners in order. Listeners stay in the list until removeListener drops
 * them.
 */
package contacts.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry

object ContactsPermissions : PluginRegistry.RequestPermissionsResultListener {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun hasContactsPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    }

    fun removeListener(listener: PluginRegistry.RequestPermissionsResultListener): Boolean {
        return listeners.remove(listener)
    }

    fun requestContactsPermission(activity: Activity, listener: PluginRegistry.RequestPermissionsResultListener) {
        // Every request uses code 5498, so listeners should check the request code they receive.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), 5498)
        listeners.add(listener)
    }

    // Forwards the result to the registered listeners; true once one of them handles it.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // any stops at the first true, so later listeners never see the result, and an empty list
        // gives false.
        return listeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
