// Stand-in for the GPrinter SDK: a bulk OUT connection to the printer interface of a USB device.
package com.gprinter.io

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import com.gprinter.bean.PrinterDevices
import java.io.IOException

/**
 * Claims the first printer-class interface and its bulk OUT endpoint; write loops bulkTransfer in
 * chunks of at most 16384 bytes and fails on a count of zero or less.
 */
class UsbPort(devices: PrinterDevices) : PortManager(devices) {
    private var connection: UsbDeviceConnection? = null
    private var endpoint: UsbEndpoint? = null

    override fun open() {
        val device = printerDevices.usbDevice!!
        val manager = printerDevices.context!!.getSystemService(Context.USB_SERVICE) as UsbManager
        val usbInterface = (0 until device.interfaceCount).map { device.getInterface(it) }
            .first { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        endpoint = (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
            .first { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
        connection = manager.openDevice(device)?.apply {
            if (!claimInterface(usbInterface, true)) throw IOException("USB interface busy")
        } ?: throw IOException("USB device cannot be opened")
    }

    override fun close() {
        connection?.close()
        connection = null
    }

    override fun write(bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val sent = connection!!.bulkTransfer(endpoint, bytes, offset, minOf(CHUNK, bytes.size - offset), 5000)
            if (sent <= 0) throw IOException("USB write failed")
            offset += sent
        }
    }

    companion object {
        private const val CHUNK = 16384
    }
}
