// Stand-in for the GPrinter SDK: the settings a port is opened with, made by its Build() builder.
package com.gprinter.bean

import android.content.Context
import android.hardware.usb.UsbDevice
import com.gprinter.utils.CallbackListener
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

/**
 * Immutable settings copied once from a Build builder whose setters chain; the port defaults to
 * 9100, and every other field stays null unless set.
 */
class PrinterDevices private constructor(builder: Build) {
    val context: Context? = builder.context
    val command: Command? = builder.command
    val connMethod: ConnMethod? = builder.connMethod
    val macAddress: String? = builder.macAddress
    val ipAddress: String? = builder.ipAddress
    val port: Int = builder.port
    val usbDevice: UsbDevice? = builder.usbDevice
    val callbackListener: CallbackListener? = builder.callbackListener

    class Build {
        internal var context: Context? = null
        internal var command: Command? = null
        internal var connMethod: ConnMethod? = null
        internal var macAddress: String? = null
        internal var ipAddress: String? = null
        internal var port: Int = 9100
        internal var usbDevice: UsbDevice? = null
        internal var callbackListener: CallbackListener? = null

        fun setContext(context: Context) = apply { this.context = context }
        fun setCommand(command: Command?) = apply { this.command = command }
        fun setConnMethod(connMethod: ConnMethod) = apply { this.connMethod = connMethod }
        fun setMacAddress(macAddress: String) = apply { this.macAddress = macAddress }
        fun setIpAddress(ipAddress: String) = apply { this.ipAddress = ipAddress }
        fun setPort(port: Int) = apply { this.port = port }
        fun setUsbDevice(usbDevice: UsbDevice) = apply { this.usbDevice = usbDevice }
        fun setCallbackListener(callbackListener: CallbackListener) = apply { this.callbackListener = callbackListener }
        fun build() = PrinterDevices(this)
    }
}
