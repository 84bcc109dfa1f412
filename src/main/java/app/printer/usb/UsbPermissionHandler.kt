/*
 * Handles a USB permission answer. If permission is granted and a device is present, it connects
 * using the module's pending USB settings; otherwise it reports a denial.
 */
package app.printer.usb

import android.hardware.usb.UsbDevice

import com.valvanix.bridge.GPrinterModule

class UsbPermissionHandler(private val module: GPrinterModule) : (Boolean, UsbDevice?) -> Unit {

    override fun invoke(granted: Boolean, device: UsbDevice?) {
        val callback = module.pendingUSBCallback
        if (granted && device != null) {
            // A missing vendor or product id becomes 0, a missing serial becomes empty, and a
            // missing command type falls back to the module default.
            module.connectUSBInternal(
                callback = callback,
                vendorId = module.pendingUSBVendorId ?: 0,
                productId = module.pendingUSBProductId ?: 0,
                serialNumber = module.pendingUSBSerialNumber.orEmpty(),
                commandType = module.pendingUSBCommandType ?: GPrinterModule.DEFAULT_COMMAND_TYPE
            )
        } else {
            module.failure(callback, "USB device permission denied")
        }
        // Runs in both branches, so the pending settings are cleared after every answer.
        module.clearPendingUSB()
    }
}
