/*
 * Hosts the Flutter UI. When the engine is configured, it binds the "orders" channel to
 * OrdersMethodHandler and attaches the Plugin to the same messenger. It then forwards new intents
 * and permission answers to that Plugin. It also lists launchable apps and checks whether
 * OrderListener is enabled in the secure settings.
 */
package com.vitar.freeware.orders

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import app.bridge.OrdersMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import plugin.Plugin

class MainActivity : FlutterActivity() {
    private val plugin = Plugin()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "orders").setMethodCallHandler(OrdersMethodHandler(this))
        plugin.attach(this, messenger)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so a later "initialIntent" call, which reads
        // activity.intent, sees this intent rather than the launch one.
        setIntent(intent)
        plugin.onNewIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        plugin.onPermissionResult(requestCode, grantResults)
    }

    /** Installed apps with a launcher activity, other than this one, as package and label. */
    fun candidates(): List<Map<String, String>> {
        val pm = packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One package can have several launcher activities, so package names are deduplicated
        // before each label is looked up. This app's own package is dropped from the list.
        return pm.queryIntentActivities(launcher, 0).map { it.activityInfo.packageName }.distinct()
            .filter { it != packageName }
            .map { mapOf("package" to it, "label" to pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString()) }
    }

    /** Whether the user has enabled OrderListener among the notification listeners. */
    fun isListenerEnabled(): Boolean {
        // The setting holds flattened component names separated by colons. When the setting is
        // absent, no listener counts as enabled.
        val enabled = Settings.Secure.getString(contentResolver, "enabled_notification_listeners") ?: return false
        val self = ComponentName(this, OrderListener::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
    }
}
