/*
 * Shows an image whose URL arrives in the "new" argument and lets the user save it to the device
 * photo gallery. onViewCreated loads the image into a view with Glide and wires the button. A tap
 * calls saveImgToLocal, which has Glide download the URL to a cached file; when that succeeds,
 * saveToAlbum copies the file into a new MediaStore entry. Each outcome is reported with a toast.
 * copyFile is a separate byte copy between two file paths. onStart hides the host activity's
 * bottom navigation.
 */
package com.gallabex.muban.page2

import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.gallabex.faxing.MainActivity
import com.gallabex.faxing.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class LianFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lian, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val newImageUrl = arguments?.getString("new")

        // Without a "new" argument no image is loaded and the button gets no listener, so taps do
        // nothing.
        if (arguments?.getString("new") != null) {
            val imageView: ImageView = view.findViewById(R.id.yourImageView)
            Glide.with(this).load(newImageUrl).into(imageView)

            val button = view.findViewById<Button>(R.id.yourButton3)
            button.setOnClickListener {
                // requireContext is read at tap time, while the fragment is attached. The
                // empty-string fallback only satisfies the non-null parameter, since this block
                // runs only when the argument is present.
                saveImgToLocal(requireContext(), newImageUrl ?: "")
            }
        }
    }

    private fun saveImgToLocal(context: Context, imageUrl: String) {
        // downloadOnly asks Glide for the raw file in its disk cache rather than a decoded image.
        // preload starts the request with no view target, so the listener is the only place the
        // result is seen.
        Glide.with(context).downloadOnly().load(imageUrl)
            .listener(object : RequestListener<File> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<File>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show()
                    e?.printStackTrace()
                    // Returning false lets Glide carry on with its own failure handling after the
                    // toast.
                    return false
                }

                override fun onResourceReady(

                    resource: File,
                    model: Any?,
                    target: Target<File>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The success toast appears before the album copy, which then shows its own
                    // toast, so a good save shows two.
                    Toast.makeText(context, "下载成功", Toast.LENGTH_SHORT).show()
                    saveToAlbum(context, resource.absolutePath)
                    return false
                }
            })
            .preload()
    }

    /**
     * Copies the file at path byte for byte into a new gallery entry. Inserting the ContentValues
     * first makes MediaStore create an empty item and return its Uri; the bytes are then written
     * through that Uri. A null Uri, or any exception while opening or copying, ends in the failure
     * toast.
     */
    fun saveToAlbum(context: Context, path: String) {
        val contentValues = ContentValues().apply {
            // Millisecond time keeps names distinct between saves, e.g. content_12345.png.
            put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "content_" + System.currentTimeMillis() + ".png"
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // RELATIVE_PATH places the item under the DCIM folder of shared storage.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        }
        val resolver = context.contentResolver
        val uri =
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        if (uri != null) {
            try {
                // A null stream makes !! throw, which the catch below turns into the failure
                // toast. Streams opened before an exception are closed too.
                resolver.openOutputStream(uri)!!.use { outputStream ->
                    FileInputStream(File(path)).use { fileInputStream -> fileInputStream.copyTo(outputStream) }
                }

                Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT).show()
        }
    }
    @Throws(IOException::class)
    fun copyFile(srcPath: String, destPath: String): Boolean {
        val sourceFile = File(srcPath)
        val destinationFile = File(destPath)

        if (!sourceFile.exists()) {
            return false
        }

        var inputStream: FileInputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            inputStream = FileInputStream(sourceFile)
            outputStream = FileOutputStream(destinationFile)

            val buffer = ByteArray(1024)
            var length: Int

            // read returns -1 at end of file, which stops the loop. Each pass writes only the
            // bytes just read, e.g. a 2500-byte file goes 1024, 1024, 452.
            while (inputStream.read(buffer).also { length = it } > 0) {
                outputStream.write(buffer, 0, length)
            }

            // The finally block still runs after this return, closing both streams.
            return true
        } catch (e: Exception) {
            return false
        } finally {
            inputStream?.close()
            outputStream?.close()
        }
    }
    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        // The cast throws unless the host is MainActivity.
        val mainActivity = activity as MainActivity
        mainActivity.hideBottomNavigationView()
    }
}
