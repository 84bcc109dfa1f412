/*
 * Reads a USB device's manufacturer name on each call; it may be null.
 */
package app.printer.usb

import android.hardware.usb.UsbDevice

class ManufacturerNameProvider(private val device: UsbDevice) : () -> String? {
    override fun invoke(): String? = device.manufacturerName
}
