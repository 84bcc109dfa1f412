// Stand-in for the GPrinter SDK: a raw TCP connection to a network printer.
package com.gprinter.io

import com.gprinter.bean.PrinterDevices
import java.net.InetSocketAddress
import java.net.Socket

class EthernetPort(devices: PrinterDevices) : PortManager(devices) {
    private var socket: Socket? = null

    override fun open() {
        socket = Socket().apply { connect(InetSocketAddress(printerDevices.ipAddress, printerDevices.port), 5000) }
    }

    override fun close() {
        socket?.close()
        socket = null
    }

    override fun write(bytes: ByteArray) {
        socket!!.getOutputStream().apply {
            write(bytes)
            flush()
        }
    }
}
