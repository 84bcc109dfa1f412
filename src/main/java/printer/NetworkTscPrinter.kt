/*
 * The network printer, with TSC as its command language instead of ESC.
 */
package printer

import android.content.Context
import com.gprinter.utils.Command

class NetworkTscPrinter(context: Context, ipAddress: String, portNumber: Int) : NetworkEscPrinter(context, ipAddress, portNumber) {
    override val command: Command? = Command.TSC
}
