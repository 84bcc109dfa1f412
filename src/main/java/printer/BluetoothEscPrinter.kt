/*
 * A PrinterTask tagged BluetoothPrinter, for a device address, using the ESC command language.
 */
package printer

import android.content.Context
import com.gprinter.utils.Command

open class BluetoothEscPrinter(override val context: Context, override val macAddress: String) : PrinterTask("BluetoothPrinter") {
    override val command: Command? = Command.ESC
}
