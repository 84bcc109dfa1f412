// Stand-in for the GPrinter SDK: builds TSPL label printer commands.
package com.gprinter.command

import android.graphics.Bitmap
import java.util.Vector

class LabelCommand {
    val command = Vector<Byte>()

    enum class FOOT { F2, F5 }

    private fun add(text: String) = command.addAll(text.toByteArray(Charsets.US_ASCII).toList())

    fun addSize(widthMm: Int, heightMm: Int) = add("SIZE $widthMm mm,$heightMm mm\r\n")

    fun addGap(gapMm: Int) = add("GAP $gapMm mm,0 mm\r\n")

    fun addCls() = add("CLS\r\n")

    /** BITMAP in overwrite mode; TSPL prints the 0 bits, so the raster is inverted. */
    fun addBitmap(x: Int, y: Int, bitmap: Bitmap) {
        add("BITMAP $x,$y,${(bitmap.width + 7) / 8},${bitmap.height},0,")
        command.addAll(rasterBits(bitmap).map { (it.toInt() xor 0xFF).toByte() })
        add("\r\n")
    }

    fun addPrint(copies: Int) = add("PRINT $copies\r\n")
}
