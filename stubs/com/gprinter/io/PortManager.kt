// Stand-in for the GPrinter SDK: a connection to a printer that takes raw command bytes.
package com.gprinter.io

import com.gprinter.bean.PrinterDevices
import java.util.Vector

abstract class PortManager(val printerDevices: PrinterDevices) {
    @Volatile
    private var connected = false

    /** Opens the connection, throwing when it cannot. */
    protected abstract fun open()

    protected abstract fun close()

    /** Sends all of bytes, throwing when they cannot be sent. */
    protected abstract fun write(bytes: ByteArray)

    fun openPort(): Boolean {
        val listener = printerDevices.callbackListener
        listener?.onConnecting()
        connected = try {
            open()
            true
        } catch (e: Exception) {
            runCatching { close() }
            false
        }
        if (connected) listener?.onSuccess(printerDevices) else listener?.onFailure()
        return connected
    }

    fun closePort(): Boolean {
        val wasConnected = connected
        connected = false
        runCatching { close() }
        if (wasConnected) printerDevices.callbackListener?.onDisconnect()
        return wasConnected
    }

    fun getConnectStatus(): Boolean = connected

    fun writeDataImmediately(data: Vector<Byte>): Boolean {
        if (!connected) return false
        return runCatching { write(data.toByteArray()) }.isSuccess
    }
}
