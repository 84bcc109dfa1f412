// Stand-in for the GPrinter SDK: an RFCOMM serial-port connection to a paired Bluetooth printer.
package com.gprinter.io

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.gprinter.bean.PrinterDevices
import java.util.UUID

/**
 * Connects an RFCOMM socket to macAddress on the serial-port UUID; write flushes after each call.
 */
class BluetoothPort(devices: PrinterDevices) : PortManager(devices) {
    private var socket: BluetoothSocket? = null

    override fun open() {
        val manager = printerDevices.context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device = manager.adapter.getRemoteDevice(printerDevices.macAddress)
        socket = device.createRfcommSocketToServiceRecord(SPP_UUID).apply { connect() }
    }

    override fun close() {
        socket?.close()
        socket = null
    }

    override fun write(bytes: ByteArray) {
        socket!!.outputStream.apply {
            write(bytes)
            flush()
        }
    }

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
