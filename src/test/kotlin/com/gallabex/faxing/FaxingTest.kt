/*
 * Drives the try-on screen by navigating straight to faxingFragment with the arguments the upload
 * step passes, then reads the shown bitmap back to find where a style was drawn. hair() gives the
 * bounding box of the pixels that exactly match a style's top-left colour. assertHair polls with
 * it, since drawing finishes on the main looper after navigation returns. Expected boxes follow
 * from the box width times the gender's scale, a 30/40 height ratio, and an offset up and to the
 * left.
 */
package com.gallabex.faxing

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The try-on screen, opened as the upload step opens it, on a 200x150 photo with the hair box (40, 30, 60x40). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaxingTest {
    private val activity = launch()

    private fun open(gender: String) {
        // photoFile always writes cache/photo.png, so opening again overwrites the previous photo.
        val old = Uri.fromFile(photoFile(activity, 200, 150)).toString()
        activity.findNavController(R.id.navHostFragment).navigate(R.id.faxingFragment,
            bundleOf("old" to old, "new" to "", "x" to 40, "y" to 30, "w" to 60, "h" to 40, "gender" to gender))
        // The fragment is only committed when the main looper runs, which waitUntil does.
        waitUntil { activity.destination() == R.id.faxingFragment }
    }

    private fun colour(name: String): Int {
        val id = activity.resources.getIdentifier(name, "drawable", activity.packageName)
        return (ContextCompat.getDrawable(activity, id) as BitmapDrawable).bitmap.getPixel(0, 0)
    }

    private fun shown(): Bitmap? =
        (activity.findViewById<ImageView>(R.id.imageViewOriginal11).drawable as? BitmapDrawable)?.bitmap

    /** Where the shown picture has the given colour. */
    private fun hair(colour: Int): Rect? {
        val bitmap = shown() ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The box starts inverted, e.g. Rect(200, 150, 0, 0) for a 200x150 picture. Rect.union
        // replaces an empty rect with the first matched pixel and only grows it after that. When
        // nothing matches, the inverted rect comes back and equals no expected box.
        val box = Rect(bitmap.width, bitmap.height, 0, 0)
        pixels.forEachIndexed { i, pixel ->
            if (pixel == colour) box.union(i % bitmap.width, i / bitmap.width, i % bitmap.width + 1, i / bitmap.width + 1)
        }
        return box
    }

    private fun assertHair(colour: Int, expected: Rect) {
        // A timeout is swallowed so the assertion below reports the last box found instead of
        // "timed out".
        runCatching { waitUntil { hair(colour) == expected } }
        assertEquals(expected, hair(colour))
    }

    @Test
    fun showsThePhotoWithTheFirstStyleAtTheGendersScaleAndOffset() {
        open("male")
        // 60 x 1.1 = 66 wide, 66 x 30 / 40 = 49 high, 10px left of and above the box
        assertHair(colour("boy1"), Rect(30, 20, 96, 69))
        // (100, 30) lies right of the box ending at x = 96 and inside the photo's white top half,
        // so the picture outside the hair is left unchanged.
        assertEquals(Color.WHITE, shown()!!.getPixel(100, 30))
        assertEquals(View.GONE, activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility)
    }

    @Test
    fun listsTheGendersStylesAndATapRedraws() {
        open("female")
        val list = activity.findViewById<RecyclerView>(R.id.hairStylesRecyclerView)
        assertEquals(38, list.adapter!!.itemCount)
        // 60 x 1.2 = 72 wide, 20px left
        assertHair(colour("girl1"), Rect(20, 20, 92, 74))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertHair(colour("girl2"), Rect(20, 20, 92, 74))

        // Reopening as male after popping must rebuild the list for the new gender.
        activity.findNavController(R.id.navHostFragment).popBackStack()
        open("male")
        assertEquals(26, activity.findViewById<RecyclerView>(R.id.hairStylesRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun seekBarResizesTheHairDownToTheFloor() {
        open("male")
        assertHair(colour("boy1"), Rect(30, 20, 96, 69))
        val seekBar = activity.findViewById<SeekBar>(R.id.hairSizeSeekBar)
        // Progress 50 halves the male scale: 1.1 x 0.5 = 0.55, 60 x 0.55 = 33 wide, 33 x 30 / 40 =
        // 24 high, from the fixed corner (30, 20) to (63, 44).
        seekBar.progress = 50
        assertHair(colour("boy1"), Rect(30, 20, 63, 44))
        seekBar.progress = 0
        // scale 0.1: 60 x 0.11 = 6 wide
        assertHair(colour("boy1"), Rect(30, 20, 36, 24))
    }

    @Test
    fun touchCentresTheHairBoxOnIt() {
        open("male")
        assertHair(colour("boy1"), Rect(30, 20, 96, 69))
        val image = activity.findViewById<ImageView>(R.id.imageViewOriginal11)
        // the view shows the photo scaled to fit: touch where it shows the photo's pixel (100, 100)
        val touch = floatArrayOf(100.5f, 100.5f).also { image.imageMatrix.mapPoints(it) }
        val now = SystemClock.uptimeMillis()
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, touch[0], touch[1], 0))
        // The 60x40 box is centred on (100, 100) at (70, 80), then drawn 10px left and up at 66x49
        // as before: (60, 70) to (126, 119).
        assertHair(colour("boy1"), Rect(60, 70, 126, 119))
    }
}
