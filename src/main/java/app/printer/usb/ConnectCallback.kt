/*
 * Reports a connect outcome to the JS callback once. Success sends connected true, and failure
 * sends a message with the result code.
 */
package app.printer.usb

import app.result.CommandResult

import com.valvanix.bridge.GPrinterModule

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import kotlin.jvm.internal.Ref

class ConnectCallback(
    private val resultDelivered: Ref.BooleanRef,
    private val module: GPrinterModule,
    private val callback: UniJSCallback?
) : (CommandResult) -> Unit {

    override fun invoke(result: CommandResult) {
        // The shared flag is set before reporting, so any later call holding the same flag is
        // ignored.
        if (!resultDelivered.element) {
            resultDelivered.element = true
            if (result.isSuccess()) {
                module.success(callback, module.jsonObjectOf("connected" to true))
            } else {
                module.failure(callback, "Connection failed", result.code)
            }
        }
    }
}
