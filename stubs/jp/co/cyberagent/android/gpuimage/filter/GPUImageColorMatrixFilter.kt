/* Stand-in for GPUImage's colour matrix filter (see GPUImage.kt): it holds a 4x5 colour matrix. */
package jp.co.cyberagent.android.gpuimage.filter

class GPUImageColorMatrixFilter {
    /**
     * The library's colour matrix is 4x4.
     */
    var matrix = floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f)
        private set

    fun setColorMatrix(colorMatrix: FloatArray) {
        matrix = colorMatrix
    }
}
