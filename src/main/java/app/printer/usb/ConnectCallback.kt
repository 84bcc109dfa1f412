package app.printer.usb

import app.result.CommandResult

import com.valvanix.bridge.GPrinterModule

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import kotlin.jvm.internal.Ref

/**
 * Reports a connect result to JS at most once; the shared flag guards against repeated
 * invocations.
 */
class ConnectCallback(
    private val connected: Ref.BooleanRef,
    private val printer: GPrinterModule,
    private val callback: UniJSCallback?
) : (CommandResult) -> Unit {

    override fun invoke(result: CommandResult) {
        // Only the first result is forwarded; later calls find the flag set and are ignored.
        if (!connected.element) {
            connected.element = true
            // A zero result code means success; otherwise the code is passed through with the
            // failure message.
            if (result.isSuccess()) {
                printer.success(callback, printer.jsonObjectOf("connected" to true))
            } else {
                printer.failure(callback, "Connection failed", result.code)
            }
        }
    }
}
