/*
 * Base for printers whose port is built from a context, a MAC address and a command set; the
 * default createPort opens a Bluetooth port. processQueue prints the head mission according to its
 * type and currentCommand. On failure it retries at once until maxRetries failures, then reports
 * through printHandler and moves on with printNext, calling connect first if the port is down.
 * Successes are reported and followed by printNext in the same way.
 */
package printer

import android.content.Context
import app.result.CommandResult
import com.gprinter.bean.PrinterDevices
import com.gprinter.io.BluetoothPort
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod
import graphic.GraphicParam
import mission.GPrinterMission

abstract class PrinterTask( mTag:String):Printer(mTag){

    private var retryCount=0

    abstract val context:Context

    abstract val macAddress:String

    abstract val command:Command?


    override fun createPort(): PortManager {
        return  BluetoothPort(PrinterDevices.Build()
            .setContext(context)
            .setCommand(command?.also {
                // Records the command the port was built with so processQueue can choose the print
                // routine; a null command leaves currentCommand unchanged.
                currentCommand=it
            })
            .setConnMethod(ConnMethod.BLUETOOTH)
            .setMacAddress(macAddress)
            .setCallbackListener(printerCallback)
            .build())
    }

    /** Settings shared by the ports that override createPort, recording the command as it does. */
    protected fun portSettings(connMethod: ConnMethod): PrinterDevices.Build {
        // Unlike createPort, a null command here clears currentCommand.
        currentCommand = command
        return PrinterDevices.Build()
            .setContext(context)
            .setCommand(command)
            .setConnMethod(connMethod)
            .setCallbackListener(printerCallback)
    }

    override fun restart() {
        printNext()
    }



    public override fun processQueue(delay:Long) {
        // Only peeks, so a failing mission is retried in place; an empty queue does nothing.
        missions.peekFirst()?.let { fromQueue ->
            var printResult=when(fromQueue){
                is GraphicParam-> {
                    when(currentCommand){
                        Command.TSC->printGraphicTsc(fromQueue)
                        Command.ESC->printGraphicEsc(fromQueue)
                        else ->{
                            // The same CommandResult(3) is returned for command missions under
                            // anything but ESC and for unknown mission types.
                            CommandResult(3)
                        }
                    }
                }
                is GPrinterMission-> {
                    when(currentCommand){
                        Command.ESC-> Printer.printEsc(this,fromQueue)
                        else-> CommandResult(3)
                    }
                }
                else ->{
                    CommandResult(3)
                }
            }
            log("打印结果$printResult,$fromQueue")
            //打印失败，重试或report
            if (!printResult.isSuccess()){
                retryCount+=1
                // Example: with maxRetries 3, the first two failures recurse into processQueue(0)
                // and the third reports and moves on, resetting the count.
                if (retryCount==maxRetries){
                    printHandler?.invoke(peekMission(),printResult)

                    retryCount=0

                    if (isConnected()){
                        retryCount=0
                        printNext()
                    }else{
                        // The mission is given up whether or not the reconnect succeeds.
                        connect()
                        printNext()
                    }


                }else{
                    // Retries the same head mission immediately, by recursion.
                    processQueue(0)
                }
            }else{
                //打印成功，取下一个
                printHandler?.invoke(fromQueue,printResult)
                retryCount=0
                if (isConnected()){
                    retryCount=0
                    printNext()
                }else{
                    // The port is down, so connect is started before moving on.
                    connect()
                    printNext()
                }


            }
        }
    }
}
