// Stand-in for the GPrinter SDK: builds ESC/POS receipt printer commands.
package com.gprinter.command

import android.graphics.Bitmap
import android.graphics.Color
import java.util.Vector

class EscCommand {
    val command = Vector<Byte>()

    private fun add(vararg bytes: Int) = bytes.forEach { command.add(it.toByte()) }

    fun addInitializePrinter() = add(0x1B, 0x40)

    /** GS v 0: the bitmap as a raster image, a dark pixel a 1 bit. */
    fun addRastBitImage(bitmap: Bitmap) {
        val widthBytes = (bitmap.width + 7) / 8
        add(0x1D, 0x76, 0x30, 0, widthBytes and 0xFF, widthBytes shr 8, bitmap.height and 0xFF, bitmap.height shr 8)
        command.addAll(rasterBits(bitmap).toList())
    }

    fun addPrintAndFeedLines(lines: Int) = add(0x1B, 0x64, lines)

    fun addCutPaper() = add(0x1D, 0x56, 0x01)

    /** ESC p: a pulse of t1 and t2 (units of 2 ms) on the cash drawer pin of foot. */
    fun addGeneratePlus(foot: LabelCommand.FOOT, t1: Byte, t2: Byte) {
        add(0x1B, 0x70, foot.ordinal)
        command.add(t1)
        command.add(t2)
    }
}

/**
 * Packs the bitmap row by row, eight pixels a byte with the leftmost in the high bit; a pixel that is
 * opaque and darker than mid-grey is a 1 bit, and a row is padded with 0 bits.
 */
internal fun rasterBits(bitmap: Bitmap): ByteArray {
    val widthBytes = (bitmap.width + 7) / 8
    val bits = ByteArray(widthBytes * bitmap.height)
    val row = IntArray(bitmap.width)
    for (y in 0 until bitmap.height) {
        bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
        row.forEachIndexed { x, pixel ->
            val luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
            if (Color.alpha(pixel) >= 128 && luma < 128) {
                val index = y * widthBytes + x / 8
                bits[index] = (bits[index].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
    }
    return bits
}
