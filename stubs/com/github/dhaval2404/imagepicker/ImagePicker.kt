/*
 * Stand-in for the ImagePicker library, which no registry here serves: it hands over a gallery
 * intent for the asked types. Cropping and compressing the picked image are not rebuilt.
 */
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object ImagePicker {
    const val RESULT_ERROR = Activity.RESULT_FIRST_USER
    const val EXTRA_ERROR = "extra.error"

    fun with(fragment: Fragment) = Builder()

    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error"

    class Builder {
        private var mimeTypes = arrayOf("image/*")

        fun compress(maxSize: Int) = this

        fun maxResultSize(width: Int, height: Int) = this

        fun galleryOnly() = this

        fun galleryMimeTypes(mimeTypes: Array<String>) = apply { this.mimeTypes = mimeTypes }

        /**
         * Unlike the library's own picker activity, this plain system intent never applies the
         * compress and maxResultSize limits, which are ignored here.
         */
        fun createIntent(onResult: (Intent) -> Unit) = onResult(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        )
    }
}
