/*
 * The USB printer, with TSC as its command language; the device lookup is unchanged.
 */
package printer

import android.content.Context
import com.gprinter.utils.Command

class UsbTscPrinter(context: Context, vendorId: Int, productId: Int, serialNumber: String) :
    UsbEscPrinter(context, vendorId, productId, serialNumber) {
    override val command: Command? = Command.TSC
}
