package app.printer.usb

import android.hardware.usb.UsbDevice

import com.valvanix.bridge.GPrinterModule

/**
 * Handles the result of a USB permission request by replaying the connect parameters stashed
 * before the request.
 */
class UsbPermissionHandler(private val printer: GPrinterModule) : (Boolean, UsbDevice?) -> Unit {

    override fun invoke(granted: Boolean, device: UsbDevice?) {
        // Read before clearPendingUSB, which runs last on both paths.
        val callback = printer.pendingUSBCallback
        if (granted && device != null) {
            printer.connectUSBInternal(
                callback = callback,
                vendorId = printer.pendingUSBVendorId ?: 0,
                productId = printer.pendingUSBProductId ?: 0,
                serialNumber = printer.pendingUSBSerialNumber.orEmpty(),
                commandType = printer.pendingUSBCommandType ?: "ESC"
            )
        } else {
            printer.failure(callback, "USB device permission denied")
        }
        // Cleared on grant and denial alike, so a later request never reuses stale parameters.
        printer.clearPendingUSB()
    }
}
