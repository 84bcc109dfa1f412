/*
 * The Bluetooth printer, with TSC as its command language instead of ESC.
 */
package printer

import android.content.Context
import com.gprinter.utils.Command

class BluetoothTscPrinter(context: Context, macAddress: String) : BluetoothEscPrinter(context, macAddress) {
    override val command: Command? = Command.TSC
}
