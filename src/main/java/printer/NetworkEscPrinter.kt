/*
 * A PrinterTask tagged NetworkPrinter for an IP address and port, using ESC, whose port is an
 * EthernetPort.
 */
package printer

import android.content.Context
import com.gprinter.io.EthernetPort
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import com.gprinter.utils.ConnMethod

open class NetworkEscPrinter(override val context: Context, val ipAddress: String, val portNumber: Int) : PrinterTask("NetworkPrinter") {
    override val macAddress: String = ""

    override val command: Command? = Command.ESC

    /**
     * Builds the port settings with the WIFI connection method and this address and port.
     */
    override fun createPort(): PortManager {
        return EthernetPort(portSettings(ConnMethod.WIFI).setIpAddress(ipAddress).setPort(portNumber).build())
    }
}
