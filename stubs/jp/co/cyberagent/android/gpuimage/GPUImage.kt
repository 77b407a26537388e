/*
 * Stand-in for GPUImage: the real one renders through OpenGL ES, which the host (Robolectric)
 * lacks. This one draws the image through the filter's 4x5 colour matrix on a Canvas.
 */
package jp.co.cyberagent.android.gpuimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter

class GPUImage(context: Context) {
    private lateinit var image: Bitmap
    private var filter = GPUImageColorMatrixFilter()

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    /**
     * Takes only a colour matrix filter, whereas the library accepts any GPUImageFilter.
     */
    fun setFilter(filter: GPUImageColorMatrixFilter) {
        this.filter = filter
    }

    val bitmapWithFilterApplied: Bitmap
        get() {
            val result = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(filter.matrix) }
            Canvas(result).drawBitmap(image, 0f, 0f, paint)
            return result
        }
}
