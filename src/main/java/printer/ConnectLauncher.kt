/*
 * Connects the Printer on the IO dispatcher and starts its queue, doing nothing if the coroutine
 * is no longer active. A port that is already connected goes straight to processQueue. Otherwise
 * the old port is closed and, after a one-second pause, a new one is created and opened. On
 * success connectHandler receives the result and the queue starts, passing 5000 for USB. An open
 * failure sets code -2 and an exception sets -3; when isSuccess then reports failure,
 * connectHandler is told and printNext is called.
 */
package printer

import android.util.Log
import app.result.CommandResult
import com.gprinter.utils.ConnMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class ConnectLauncher(private val task: Printer) {

    suspend fun launch() {
        withContext(Dispatchers.IO){
            if (!isActive) {
                if (task.logEnabled)Log.d(task.tag,"Jobs state is not active")
                return@withContext
            }
            val commandResult = CommandResult()
            try {
                if (task.port!=null&&task.port!!.getConnectStatus()){
                    task.processQueue(0)
                    return@withContext
                }
                task.port?.closePort()
                delay(1000)
                task.port= task.createPort()
                //open success
                if (task.port?.openPort() == true ) {
                    task.connectHandler?.invoke(commandResult)
                    task.processQueue(if(ConnMethod.USB==task.port?.printerDevices?.connMethod)5000 else 0)
                }else{
                    commandResult.code=-2
                }

            }catch (e:Exception){
                commandResult.code=-3
                task.log("to connect throw exception = ${e.message}")
            }finally {
                if (!commandResult.isSuccess()){
                    task.connectHandler?.invoke(commandResult)
                    task.printNext()
                }
            }
        }

    }
}
