/*
 * Lets the user try hair styles on a photo by drawing a chosen hair image over it, with position
 * and size changed by touch and a seek bar. Arguments give the photo URL, an initial hair box (x,
 * y, w, h) and the gender, which picks the style list and the overlay scaling. Every change (style
 * pick, seek bar move, touch) reloads the photo through Glide and calls overlayHairImage. That
 * call composes a fresh bitmap and puts it in imageViewOriginal11. The hair box fields,
 * currentHairBitmap and currentHairStyleResId are the state shared between those callbacks.
 */
package com.gallabex.muban.page3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.gallabex.faxing.MainActivity
import com.gallabex.faxing.R
import com.gallabex.faxing.databinding.FragmentFaxingBinding

class FaxingFragment : Fragment() {

    /**
     * Set only from the arguments in onViewCreated; every redraw reloads the photo from it.
     */
    private lateinit var originalImageUrl: String
    private var _binding: FragmentFaxingBinding? = null

    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding: FragmentFaxingBinding
        get() = _binding!!

    /**
     * Top-left corner and size of the hair box in photo bitmap pixels. The touch handler moves the
     * corner, and overlayHairImage scales from the width.
     */
    private var hairX: Int = 0
    private var hairY: Int = 0
    private var hairWidth: Int = 0
    private var hairHeight: Int = 0

    private var currentHairBitmap: Bitmap? = null
    /**
     * Starts at toufa1, but onViewCreated replaces it with the first entry of the style list.
     */
    var currentHairStyleResId: Int = R.drawable.toufa1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding =
            FragmentFaxingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            originalImageUrl = it.getString("old", "")
            hairX = it.getInt("x", 0)
            hairY = it.getInt("y", 0)
            hairWidth = it.getInt("w", 0)
            hairHeight = it.getInt("h", 0)

            displayOriginalImage(originalImageUrl)
        }

        val gender = arguments?.getString("gender", "male")

        // A null arguments bundle gives a null gender here, and so the girl list. The names
        // boy1..boy26 or girl1..girl38 are looked up as drawable resources.
        val hairStyles: List<Int> = if (gender == "male")
            (1..26).map { resourceIdByName("boy$it") }
        else
            (1..38).map { resourceIdByName("girl$it") }


        val hairStyleAdapter = HairStyleAdapter(hairStyles) { drawableResId ->
            changeHairStyle(drawableResId)
        }
       binding.hairStylesRecyclerView.adapter = hairStyleAdapter
        binding.hairStylesRecyclerView.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

       // Progress 0..200 maps to scale 0..2, with 100 as the neutral 1.0.
       binding.hairSizeSeekBar.max = 200
       binding.hairSizeSeekBar.progress = 100
       binding.hairSizeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // For example, progress 150 gives 1.5; updateHairSize raises anything below 0.1.
                val scaleFactor = progress / 100.0f
                updateHairSize(scaleFactor)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Draws the first style at startup. displayOriginalImage also draws, and whichever load
        // finishes last sets the view.
        changeHairStyle(hairStyles.first())

       binding.imageViewOriginal11.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // Centres the box on the touch. For example, x=300 with hairWidth 200 gives
                    // hairX=200. The view shows the photo scaled to fit, so the touch is first
                    // mapped from view coordinates to bitmap pixels.
                    val touch = floatArrayOf(event.x, event.y)
                    Matrix().also { binding.imageViewOriginal11.imageMatrix.invert(it) }.mapPoints(touch)
                    hairX = touch[0].toInt() - hairWidth / 2
                    hairY = touch[1].toInt() - hairHeight / 2

                    // If progress was not already 100, this fires onProgressChanged, starting
                    // another redraw at scale 1.0 besides the one below.
                    binding.hairSizeSeekBar.progress = 100
                    Glide.with(this)
                        .asBitmap()
                        .load(originalImageUrl)
                        .into(object : CustomTarget<Bitmap>() {
                            override fun onResourceReady(
                                originalBitmap: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                overlayHairImage(originalBitmap, currentHairStyleResId, 1.0f)
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        })

                    // Returning true consumes DOWN, so the following MOVE events keep arriving
                    // here.
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Loads the photo once at startup and draws the current style on it.
     */
    private fun displayOriginalImage(imageUrl: String) {
        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    originalBitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The style chosen by then: this load may finish after changeHairStyle's.
                    overlayHairImage(originalBitmap, currentHairStyleResId)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    /**
     * Composes photo and hair into a new ARGB_8888 bitmap the size of the photo and shows it. The
     * hair image is reloaded only when the id differs from the current one. Width is hairWidth
     * times the gender scale, and height keeps the hair image's aspect ratio. Example: male,
     * scaleFactor 1.5, hairWidth 200 and a 400×300 hair image give hairScale 1.65, width 330 and
     * height 247, drawn at (hairX-10, hairY-10).
     */
    fun overlayHairImage(originalBitmap: Bitmap, hairDrawableResId: Int, scaleFactor: Float = 1.0f) {
        if (currentHairStyleResId != hairDrawableResId) {
            val hairDrawable = ContextCompat.getDrawable(requireContext(), hairDrawableResId) as BitmapDrawable
            currentHairBitmap = hairDrawable.bitmap
            currentHairStyleResId = hairDrawableResId
        }

        // Gender-specific scale and horizontal offset of the hair overlay
        var hairScale = scaleFactor
        var hairOffsetX = -10
        val gender = arguments?.getString("gender", "male")
        // Only "female" gets scale 1.2 and offset -20; any other value, including null, gets 1.1
        // and -10.
        if (gender == "female"){
            hairScale = scaleFactor*1.2f
            hairOffsetX = -10-10
        }
        else{
            hairScale = scaleFactor*1.1f
            hairOffsetX = -10-0
        }
        val hairBitmapWidth = currentHairBitmap?.width ?: 0
        val hairBitmapHeight = currentHairBitmap?.height ?: 0
        val scaledHairWidth = (hairWidth*hairScale).toInt()
        val scaledHairHeight = (scaledHairWidth * (hairBitmapHeight.toFloat() / hairBitmapWidth)).toInt()

        // When the box has no size, e.g. hairWidth 0 from a missing argument, the hair image is
        // drawn at its own size.
        val scaledHairBitmap = if (scaledHairWidth > 0 && scaledHairHeight > 0) {
            currentHairBitmap?.let { Bitmap.createScaledBitmap(it, scaledHairWidth, scaledHairHeight, true) }
        } else {
            currentHairBitmap
        }

        val combinedBitmap = Bitmap.createBitmap(originalBitmap.width, originalBitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(combinedBitmap)

        // The photo is drawn first and the hair second, so the hair sits on top.
        canvas.drawBitmap(originalBitmap, 0f, 0f, null)
        if (scaledHairBitmap != null) {
            val matrix = Matrix()
            // The vertical offset is a fixed -10 for both genders.
            matrix.postTranslate((hairX + hairOffsetX).toFloat(), (hairY + -10).toFloat())
            canvas.drawBitmap(scaledHairBitmap, matrix, null)
        }
        binding.imageViewOriginal11.setImageBitmap(combinedBitmap)
    }

    /**
     * Sets the style state at once so later redraws use it, resets the seek bar to neutral, then
     * reloads the photo and redraws at scale 1.0. Because currentHairStyleResId is already set,
     * overlayHairImage skips its own drawable reload.
     */
    private fun changeHairStyle(drawableResId: Int) {
        currentHairStyleResId = drawableResId
        val hairDrawable = ContextCompat.getDrawable(requireContext(), drawableResId) as BitmapDrawable
        currentHairBitmap = hairDrawable.bitmap
        binding.hairSizeSeekBar.progress = 100
        Glide.with(this)
            .asBitmap()
            .load(originalImageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    originalBitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    overlayHairImage(originalBitmap, drawableResId, 1.0f)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    private fun updateHairSize(scaleFactor: Float) {
        // Clamps rather than skips: progress 0..9 all draw at 0.1, so the hair never shrinks to
        // nothing.
        val minScaleFactor = maxOf(scaleFactor, 0.1f)

        Glide.with(this)
            .asBitmap()
            .load(originalImageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    originalBitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    overlayHairImage(originalBitmap, currentHairStyleResId, minScaleFactor)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }


    private fun resourceIdByName(resName: String): Int {
        // getIdentifier looks the drawable up by name at run time in this package's resources.
        return resources.getIdentifier(resName, "drawable", context?.getPackageName())
    }

    override fun onStart() {
        super.onStart()
        Log.d("mmm", "onStart onStart")
        // The cast throws unless the host is MainActivity.
        val mainActivity = activity as MainActivity
        mainActivity.hideBottomNavigationView()
    }
}
