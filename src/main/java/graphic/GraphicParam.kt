/*
 * A print mission carrying raw bitmap bytes with its height, chunk length, critical height, width
 * and auto-height flag. Quality, enabled and offset are fixed values.
 */
package graphic

import app.mission.Mission

class GraphicParam(val bitmapData:ByteArray, var bitmapHeight:Int,val onceLength:Int=500, val criticalHeight:Int=1500,
                   val width:Int,val autoHeight:Boolean):Mission(){

    val graphicQuality:Int=100

    val enabled:Boolean=true

    val offset:Int=0

    /**
     * Prints neither bitmapData nor width and autoHeight.
     */
    override fun toString(): String {
        return "GraphicParam(bitmapHeight=$bitmapHeight, onceLength=$onceLength, criticalHeight=$criticalHeight, graphicQuality=$graphicQuality,${super.toString()}"
    }
}
