/*
 * Turns a render result into a JS reply. A failure reports the throwable's message, and a success
 * sends the Base64 image with its width, height and two lengths.
 */
package app.printer.usb

import com.valvanix.bridge.GPrinterModule

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import render.RenderResult

class HtmlImageRenderCallback(
    private val module: GPrinterModule,
    private val callback: UniJSCallback?
) : (Result<RenderResult>) -> Unit {
    override fun invoke(result: Result<RenderResult>) {
        result.exceptionOrNull()?.let { throwable ->
            module.failure(callback, "Render html image error: ${throwable.message}")
            // Returning here keeps getOrThrow below from ever throwing.
            return
        }
        val output = result.getOrThrow()
        // imageBase64Length is the character count of the Base64 text, sent beside the byte length
        // from the render output.
        module.success(
            callback,
            module.jsonObjectOf(
                "imageBase64" to output.imageBase64,
                "width" to output.width,
                "height" to output.height,
                "imageByteLength" to output.imageByteLength,
                "imageBase64Length" to output.imageBase64.length
            )
        )
    }
}
