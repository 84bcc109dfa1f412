/*
 * Cuts a bitmap into full-width horizontal strips, top to bottom, each at most maxHeight rows
 * tall, with any leftover rows in the last strip. The companion's split does all the work and
 * keeps no state.
 */
package bitmap

import android.graphics.Bitmap

class BitmapSplitter {

    companion object {

        @Volatile
        var instance: BitmapSplitter? = null

        @JvmStatic
        fun split(maxHeight:Int,source:Bitmap):ArrayList<Bitmap>{

            val bitmapWidth = source.width
            val bitmapHeight = source.height

            val exactBitmap = bitmapHeight%maxHeight == 0

            val generationCount=if (exactBitmap){
                bitmapHeight/maxHeight
            }else{
                // Example: height 1200 and maxHeight 500 give 2 + 1 = 3 strips, and the last one
                // is 1200 - 2*500 = 200 rows. A maxHeight of zero throws on the modulo above.
                bitmapHeight/maxHeight+1
            }

            var bitmapList= arrayListOf<Bitmap>()

            for (generation in 0 until generationCount){

                var bitmap=if (exactBitmap){
                    Bitmap.createBitmap(source,0,generation*maxHeight,bitmapWidth,maxHeight)
                }else{
                    if (generation==generationCount-1){
                        val remainHeight=bitmapHeight-generation*maxHeight
                        Bitmap.createBitmap(source,0,generation*maxHeight,bitmapWidth,remainHeight)
                    }else{
                        Bitmap.createBitmap(source,0,generation*maxHeight,bitmapWidth,maxHeight)
                    }
                }

                bitmapList.add(bitmap)
            }

            return bitmapList
        }
    }
}
