/*
 * Listens to connection events from the printer library on behalf of a Printer. Most events are
 * only logged through task.log, while a disconnect logs through Log.d when logging is enabled and
 * then calls restart on the task.
 */
package printer

import android.util.Log
import com.gprinter.bean.PrinterDevices
import com.gprinter.utils.CallbackListener

class PrinterCallback(val task:Printer):CallbackListener{

    override fun onCheckCommand() {
        task.log("onCheckCommand")
    }

    override fun onConnecting() {
        task.log("onConnecting")
    }

    override fun onDisconnect() {
        if (task.logEnabled)Log.d(task.tag,"onDisconnect")
        task.restart()
    }

    override fun onFailure() {
        task.log("onFailure")
    }

    override fun onReceive(bytes: ByteArray?) {
        task.log("onReceive")
    }

    override fun onSuccess(devices: PrinterDevices?) {
        task.log("onSuccess")
    }

}
