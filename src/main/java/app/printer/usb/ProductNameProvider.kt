/*
 * Reads a USB device's product name on each call; it may be null.
 */
package app.printer.usb

import android.hardware.usb.UsbDevice

class ProductNameProvider(private val device: UsbDevice) : () -> String? {
    override fun invoke(): String? = device.productName
}
