package app.printer.usb

import app.mission.Mission

import app.result.CommandResult

import com.valvanix.bridge.GPrinterModule

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import kotlin.jvm.internal.Ref

/**
 * Reports a print result to JS at most once, using the same once-only flag pattern as the connect
 * callback.
 */
class PrintCallback(
    private val connected: Ref.BooleanRef,
    private val printer: GPrinterModule,
    private val callback: UniJSCallback?
) : (Mission?, CommandResult) -> Unit {

    override fun invoke(mission: Mission?, result: CommandResult) {
        // Only the first result per flag is forwarded; any further invocations are silently
        // dropped.
        if (!connected.element) {
            connected.element = true
            if (result.isSuccess()) {
                printer.success(callback, printer.jsonObjectOf("printed" to true))
            } else {
                printer.failure(callback, "Print failed", result.code)
            }
        }
    }
}
