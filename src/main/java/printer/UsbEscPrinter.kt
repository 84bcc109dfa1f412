/*
 * A PrinterTask tagged UsbPrinter, choosing its device by vendor id, product id and, optionally,
 * serial number, using ESC.
 */
package printer

import android.content.Context
import android.hardware.usb.UsbManager
import com.gprinter.io.PortManager
import com.gprinter.io.UsbPort
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

open class UsbEscPrinter(
    override val context: Context,
    val vendorId: Int,
    val productId: Int,
    val serialNumber: String
) : PrinterTask("UsbPrinter") {
    override val macAddress: String = ""

    override val command: Command? = Command.ESC

    /** Throws when no attached device has these ids (and this serial number, when one is given). */
    override fun createPort(): PortManager {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // An empty serialNumber matches any device with both ids. For example, vendor 0x6868 and
        // product 2 with no serial picks the first such device. When nothing matches, first throws
        // NoSuchElementException.
        val device = usbManager.deviceList.values.first {
            it.vendorId == vendorId && it.productId == productId && (serialNumber.isEmpty() || it.serialNumber == serialNumber)
        }
        return UsbPort(portSettings(ConnMethod.USB).setUsbDevice(device).build())
    }
}
