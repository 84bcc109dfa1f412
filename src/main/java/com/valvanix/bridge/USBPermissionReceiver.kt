/*
 * Receives the broadcast that answers a USB permission request. It passes whether access was
 * granted, with the device, to a callback kept in a shared static field, and ignores intents with
 * other actions.
 */
package com.valvanix.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

class USBPermissionReceiver :BroadcastReceiver() {
    companion object{ const val ACTION_USB_PERMISSION = "com.valvanix.bridge.USB_PERMISSION"

        /**
         * Assigned elsewhere in the module; while it is null, permission results are dropped.
         */
        @Volatile
        internal var onPermissionResult: ((granted: Boolean, device: UsbDevice?) -> Unit)? = null

    }
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action == ACTION_USB_PERMISSION) {
            synchronized(this) {
                // API 33 and later use the typed getParcelableExtra, and older versions fall back
                // to the untyped overload.
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    intent.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                }
                // A missing extra reads as denied.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                onPermissionResult?.invoke(granted, device)
            }
        }
    }
}
