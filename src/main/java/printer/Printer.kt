package printer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.mission.MissionScheduler
import app.mission.Mission
import app.result.CommandResult
import bitmap.BitmapSplitter
import com.gprinter.command.EscCommand
import com.gprinter.command.LabelCommand
import com.gprinter.io.PortManager
import com.gprinter.utils.Command
import graphic.GraphicParam
import kotlinx.coroutines.Job
import mission.GPrinterMission
import java.util.Timer
import java.util.Vector
import kotlin.math.roundToInt

/**
 * A printer behind one port: queues missions, opens the port and turns each mission into the bytes
 * of its command language.
 */
abstract class Printer(tag: String) : MissionScheduler(tag) {

    /**
     * Null until the first connect.
     */
    @Volatile
    var port: PortManager? = null

    /** Reads as null once the connect coroutine has ended, so the timer starts the next round. */
    @Volatile
    var connectJob: Job? = null
        get() = field?.takeIf { it.isActive }

    val heartbeat: Timer by lazy(TimerFactory)

    val printerCallback = PrinterCallback(this)

    @Volatile
    var currentCommand: Command? = null

    /**
     * A mission whose write keeps failing is tried this many times before it is reported and
     * dropped.
     */
    val maxRetries = 3

    abstract fun createPort(): PortManager

    abstract fun restart()

    abstract fun processQueue(delay: Long)

    fun submit(mission: Mission) = addMission(mission)

    /**
     * Stops any connect in progress and empties the queue; the port itself is left as it is.
     */
    fun release() {
        connectJob?.cancel()
        missions.clear()
    }

    /**
     * False while there is no port.
     */
    fun isConnected(): Boolean = port?.getConnectStatus() == true

    /**
     * Any old port is closed first. The new port is stored only after openPort returns.
     */
    fun connect() {
        port?.closePort()
        port = createPort().apply { openPort() }
    }

    fun printNext() = removeHeaderMission()

    fun printGraphicEsc(param: GraphicParam): CommandResult {
        val bitmap = decode(param) ?: return CommandResult(-1)
        // decode must run first, because it may rewrite bitmapHeight. A 5-row image split into
        // strips of 2 goes out as 2, 2 and 1 rows.
        val strips = if (param.bitmapHeight > param.criticalHeight) BitmapSplitter.split(param.onceLength, bitmap) else listOf(bitmap)
        // Each copy is: initialise, the raster strips, feed 3 lines, cut.
        val commands = listOf(EscCommand().apply { addInitializePrinter() }) +
            strips.map { strip -> EscCommand().apply { addRastBitImage(strip) } } +
            EscCommand().apply {
                addPrintAndFeedLines(3)
                addCutPaper()
            }
        // A count of 0 sends nothing and still succeeds.
        repeat(param.count) {
            // all stops at the first failed write, so a copy that breaks partway fails the whole
            // mission.
            if (!commands.all { write(it.command) }) return CommandResult(-1)
        }
        return CommandResult()
    }

    fun printGraphicTsc(param: GraphicParam): CommandResult {
        val bitmap = decode(param) ?: return CommandResult(-1)
        if (param.count == 0) return CommandResult()
        // A single label holds the whole image, and the printer repeats it count times. For
        // example, 16 x 4 dots gives SIZE 2 mm,1 mm.
        val label = LabelCommand().apply {
            // 8 dots per mm, rounded up so the whole image fits on the label.
            addSize((bitmap.width + 7) / 8, (bitmap.height + 7) / 8)
            addGap(2)
            addCls()
            addBitmap(0, 0, bitmap)
            addPrint(param.count)
        }
        return if (write(label.command)) CommandResult() else CommandResult(-1)
    }

    /**
     * Decodes the image at the mission's width (its own when 0) and height; with autoHeight or no
     * height the height keeps the image's proportions.
     */
    private fun decode(param: GraphicParam): Bitmap? {
        // Null when the bytes are not a decodable image.
        val source = BitmapFactory.decodeByteArray(param.bitmapData, 0, param.bitmapData.size) ?: return null
        val width = if (param.width > 0) param.width else source.width
        // The computed height is written back into param. For example, a 200 x 100 image at width
        // 100 gets height 50, and it is never less than 1.
        if (param.autoHeight || param.bitmapHeight <= 0) {
            param.bitmapHeight = (source.height * width.toFloat() / source.width).roundToInt().coerceAtLeast(1)
        }
        return Bitmap.createScaledBitmap(source, width, param.bitmapHeight, true)
    }

    /**
     * False when there is no port or the write fails.
     */
    private fun write(data: Vector<Byte>): Boolean = port?.writeDataImmediately(data) == true

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun printEsc(printer: Printer, mission: GPrinterMission): CommandResult =
            CommandResult(if (printer.write(mission.command as Vector<Byte>)) 0 else -1)
    }
}
