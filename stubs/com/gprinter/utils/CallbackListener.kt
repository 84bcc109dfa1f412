// Stand-in for the GPrinter SDK: what a port tells about its connection.
package com.gprinter.utils

import com.gprinter.bean.PrinterDevices

interface CallbackListener {
    fun onCheckCommand()
    fun onConnecting()
    fun onDisconnect()
    fun onFailure()
    fun onReceive(bytes: ByteArray?)
    fun onSuccess(devices: PrinterDevices?)
}
