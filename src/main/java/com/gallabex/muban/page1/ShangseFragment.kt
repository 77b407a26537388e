/*
 * Shows an old photo and lays a color-tinted copy of a new image over one box of it, given as x,
 * y, w, h in the photo's pixels. onViewCreated reads those values from the arguments, loads the
 * old image at full size and places the new view over the box. A coroutine then loads the new
 * image, tints it through GPUImage, waits until the old image is on screen, draws the tinted image
 * into a copy of the old bitmap, and moves the new view to where the box shows on screen. The
 * gpuImage field holds the new bitmap, so later picks from the color picker can retint it.
 * saveImgToLocal and saveToAlbum download a URL through Glide's cache and copy the file into the
 * media store under DCIM.
 */
package com.gallabex.muban.page1

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.gallabex.faxing.MainActivity
import com.gallabex.faxing.R
import com.madrapps.pikolo.ColorPicker
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener

import java.io.File
import java.io.FileInputStream

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShangseFragment : Fragment() {
    private lateinit var gpuImage: GPUImage
    private  lateinit var newImageView: ImageView
    val deepRedColor = Color.parseColor("#E035DE")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_shangse, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 获取传递过来的图片 URL
        val oldImageUrl = arguments?.getString("old")
        val newImageUrl = arguments?.getString("new")

        // getInt returns 0 for a missing key, and the elvis covers missing arguments, so either
        // case gives a zero origin or a zero-size box.
        val x = arguments?.getInt("x") ?: 0
        val y = arguments?.getInt("y") ?: 0
        val w = arguments?.getInt("w") ?: 0
        val h = arguments?.getInt("h") ?: 0

        // 使用 Glide 加载旧图片，保持原尺寸：x、y、w、h 是照片的像素
        val oldImageView: ImageView = view.findViewById(R.id.yourImageViewOld)
        // Target.SIZE_ORIGINAL keeps the decoded bitmap at the photo's own size, so x, y, w and h
        // index its pixels when it is composited later.
        Glide.with(this).load(oldImageUrl).apply(RequestOptions().centerInside().override(Target.SIZE_ORIGINAL)).into(oldImageView)

        newImageView = view.findViewById(R.id.yourImageViewNew)
        // These are FrameLayout params, so the new view's parent must be a FrameLayout; w and h
        // are photo pixels until the old image is shown, then the box where the old view shows it.
        val layoutParams = FrameLayout.LayoutParams(w, h)
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
        newImageView.layoutParams = layoutParams

        // lifecycleScope runs on the main dispatcher and is cancelled with the view, so the delay
        // loop below ends if the fragment goes away first.
        viewLifecycleOwner.lifecycleScope.launch {
            val context = requireContext()
            // submit().get() blocks until the load finishes, so it must stay off the main thread.
            // If the new image can't be loaded, only the old one is shown.
            val bitmap = try {
                withContext(Dispatchers.IO) {
                    Glide.with(context)
                        .asBitmap()
                        .load(newImageUrl)
                        .submit(w, h)
                        .get()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Leaves gpuImage unassigned, which is what makes later color picks do nothing.
                return@launch
            }

            val deepRedColorFilter = GPUImageColorMatrixFilter().apply {
                setDeepRedColorFilter()
            }

            // 创建一个 GPUImage 对象，并设置要处理的图片和深红色滤镜
            gpuImage = GPUImage(context).apply {
                setImage(bitmap)
                setFilter(deepRedColorFilter)
            }
            // 获取处理后的图片
            val filteredBitmap = gpuImage.bitmapWithFilterApplied


            // 获取 oldImageView 中的图片：新图片可能先加载完，先等 Glide 把旧图片显示出来
            while (oldImageView.drawable == null) delay(20)
            val oldImageDrawable = oldImageView.drawable
            // Compositing happens only if the old image is a BitmapDrawable; otherwise the old view
            // is left unchanged.
            val oldBitmap = (oldImageDrawable as? BitmapDrawable)?.bitmap

            if (oldBitmap != null) {
                // 创建一个新的可变位图作为画布
                val canvasBitmap = Bitmap.createBitmap(
                    oldBitmap.width,
                    oldBitmap.height,
                    oldBitmap.config
                )

                // 创建 Canvas 对象
                val canvas = Canvas(canvasBitmap)

                // 在画布上绘制旧图片
                canvas.drawBitmap(oldBitmap, 0f, 0f, null)

                // 缩放处理后的图片到指定尺寸
                val resizedNewBitmap =
                    Bitmap.createScaledBitmap(filteredBitmap, w, h, true)

                // 在画布上绘制新的位图，设置偏移量为 x，y
                canvas.drawBitmap(resizedNewBitmap, x.toFloat(), y.toFloat(), null)

                withContext(Dispatchers.Main) {
                    // 将画布应用到 oldImageView 上
                    oldImageView.setImageBitmap(canvasBitmap)
                    // 新图片放在旧图片视图显示这块区域的位置（照片按视图缩放）
                    val box = RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat())
                    // mapRect rewrites box in place from drawable coordinates into view
                    // coordinates; for example, a 2000 px wide photo fitted into a 1000 px view at
                    // scale 0.5 turns x=400, w=200 into left 200, width 100.
                    oldImageView.imageMatrix.mapRect(box)
                    // These params replace the photo-pixel ones set earlier, so the new view lines
                    // up with the box as drawn on screen.
                    newImageView.layoutParams = FrameLayout.LayoutParams(box.width().toInt(), box.height().toInt())
                        .apply { leftMargin = box.left.toInt(); topMargin = box.top.toInt() }
                }
            }

        }

        val colorPicker = view.findViewById<ColorPicker>(R.id.colorPicker)
        // Called for each color the picker reports, so the new view is re-rendered on every
        // selection.
        colorPicker.setColorSelectionListener(object : SimpleColorSelectionListener() {
            override fun onColorSelected(selectedColor: Int) {

                updateImageWithSelectedColor(selectedColor)
            }
        })
    }


    /**
     * Needs gpuImage, which is assigned only after the new image has loaded in onViewCreated; a
     * color picked earlier, or after the new image failed to load, changes nothing.
     */
    private fun updateImageWithSelectedColor(selectedColor: Int) {
        if (!::gpuImage.isInitialized) return
        val colorFilter = GPUImageColorMatrixFilter().apply {
            setTintColorFilter(selectedColor)
        }
        // setFilter replaces the previous filter on the same source bitmap, so successive tints do
        // not build on each other.
        gpuImage.setFilter(colorFilter)
        // Rendering runs on the IO dispatcher and only the view update returns to the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // 获取处理后的图片
            val filteredBitmap = gpuImage.bitmapWithFilterApplied

            withContext(Dispatchers.Main){
                newImageView.setImageBitmap(filteredBitmap)
            }

        }
    }


    companion object {
        const val RC_WRITE_EXTERNAL_STORAGE = 123 // 任意唯一的整数
    }


    override fun onStart() {
        super.onStart()

        Log.d("mmm","onStart onStart")
        (activity as MainActivity).hideBottomNavigationView()
    }

    /**
     * Sets a 4x5 row-major color matrix that scales each channel by the picked color's channel and
     * leaves alpha unchanged; with red 255, green 128 and blue 0, a pixel (200, 200, 200) becomes
     * about (200, 100, 0).
     */
    fun GPUImageColorMatrixFilter.setTintColorFilter(color:Int) {
        setColorMatrix(
            floatArrayOf(
                Color.red(color) / 255f, 0f, 0f, 0f, 0f,
                0f, Color.green(color) / 255f, 0f, 0f, 0f,
                0f, 0f, Color.blue(color) / 255f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }

    /**
     * Uses the same channel-scaling matrix as setTintColorFilter, but with deepRedColor's
     * channels.
     */
    fun GPUImageColorMatrixFilter.setDeepRedColorFilter() {
        setColorMatrix(
            floatArrayOf(
                Color.red(deepRedColor) / 255f, 0f, 0f, 0f, 0f,
                0f, Color.green(deepRedColor) / 255f, 0f, 0f, 0f,
                0f, 0f, Color.blue(deepRedColor) / 255f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }


    /**
     * downloadOnly fetches the URL into Glide's disk cache and hands back that cached File;
     * preload starts the request without a view target.
     */
    private fun saveImgToLocal(context: Context, url: String) {
        Glide.with(context)
            .downloadOnly()
            .load(url)
            .listener(object : RequestListener<File> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<File>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide carry on with its default failure handling;
                    // nothing is saved and no message is shown.
                    return false
                }

                override fun onResourceReady(
                    resource: File?,
                    model: Any?,
                    target: Target<File>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // 下载完成后把缓存文件保存到相册
                    resource?.let { this@ShangseFragment.saveToAlbum(context, it.absolutePath) }
                    return false
                }
            })
            .preload()
    }

    /**
     * Creates a media-store row named from the current time in DCIM, then streams the source
     * file's bytes into it; a success or failure toast reports the outcome.
     */
    internal fun saveToAlbum(context: Context, srcPath: String) {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "content_${System.currentTimeMillis()}.png")
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)

        val contentResolver = context.contentResolver
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        uri?.let {
            try {
                // A null stream makes the !! below throw, which the catch turns into the failure
                // toast.
                contentResolver.openOutputStream(it).use { outputStream ->
                    FileInputStream(File(srcPath)).use { inputStream ->
                        inputStream.copyTo(outputStream!!)
                    }
                }
                Toast.makeText(context, "图片保存到相册成功", Toast.LENGTH_SHORT)
                    .show()
            } catch (e: Exception) {
                Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT)
                    .show()

                e.printStackTrace()
            }
        } ?: run {
            // Reached when insert returns no URI, so there is no row to write to.
            Toast.makeText(context, "图片保存到相册失败", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
