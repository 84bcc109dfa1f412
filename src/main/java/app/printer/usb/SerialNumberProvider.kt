/*
 * Reads a USB device's serial number on each call; it may be null.
 */
package app.printer.usb

import android.hardware.usb.UsbDevice

class SerialNumberProvider(private val device: UsbDevice) : () -> String? {
    override fun invoke(): String? = device.serialNumber
}
