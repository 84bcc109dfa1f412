/*
 * Reports a print outcome to the JS callback once. Success sends printed true, and failure sends a
 * message with the result code. The mission argument is not used.
 */
package app.printer.usb

import app.mission.Mission

import app.result.CommandResult

import com.valvanix.bridge.GPrinterModule

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import kotlin.jvm.internal.Ref

class PrintCallback(
    private val resultDelivered: Ref.BooleanRef,
    private val module: GPrinterModule,
    private val callback: UniJSCallback?
) : (Mission?, CommandResult) -> Unit {

    override fun invoke(mission: Mission?, result: CommandResult) {
        if (!resultDelivered.element) {
            resultDelivered.element = true
            // Because the flag is set before reporting, every later call holding it does nothing.
            if (result.isSuccess()) {
                module.success(callback, module.jsonObjectOf("printed" to true))
            } else {
                module.failure(callback, "Print failed", result.code)
            }
        }
    }
}
