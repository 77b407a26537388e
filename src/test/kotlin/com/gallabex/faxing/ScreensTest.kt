/*
 * Tests the colour and save screens. Each test starts paid, with the SDK proxied to the local
 * HairSegmentationService, picks a generated photo on a tab's photo page, then checks what the
 * screen draws or saves. Colour checks read bitmap pixels at fractions of the picture and compare
 * the cut-out view's placement. Save checks capture the MediaStore insert through Robolectric's
 * shadow resolver. Two tests navigate directly with a cut-out URL the server answers with 404.
 */
package com.gallabex.faxing

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.gallabex.faxing.standin.HairSegmentationService
import com.gallabex.muban.page2.LianFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.madrapps.pikolo.ColorPicker
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The hair colour and save screens, each opened from its tab's photo page after a picked photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private lateinit var activity: MainActivity
    private val bottomNavigation get() = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    @Before
    fun openThePaidApp() {
        activity = launchPaidOnStandIn()
    }

    /** Picks a photo on the given tab's photo page; the stand-in's hair box is the middle half of its top third, all white. */
    private fun pickOnTab(tab: Int, screen: Int, width: Int = 200, height: Int = 150) {
        // Setting the item navigates like a tap on the bar; the photo page must show the bar and
        // the screen it opens must hide it.
        bottomNavigation.selectedItemId = tab
        waitUntil { activity.destination() == tab }
        assertEquals(View.VISIBLE, bottomNavigation.visibility)
        activity.pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile(activity, width, height))))
        waitUntil { activity.destination() == screen }
        assertEquals(View.GONE, bottomNavigation.visibility)
    }

    /**
     * Null while no bitmap is shown, so a comparison fails instead of throwing.
     */
    private fun ImageView.pixel(x: Int, y: Int) = (drawable as? BitmapDrawable)?.bitmap?.getPixel(x, y)

    /** Touches right of the wheel's centre: hue 0, red. */
    private fun pickRed() {
        val picker = activity.findViewById<ColorPicker>(R.id.colorPicker)
        val now = SystemClock.uptimeMillis()
        // width - 1 keeps the touch inside the view's bounds.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.width - 1f, picker.height / 2f, 0))
    }

    @Test
    fun colourScreenTintsTheCutOutAndThePickerRetintsIt() {
        // larger than the view; the hair box is the middle half of the top third, (100, 0, 200x100)
        pickOnTab(R.id.fourShangseFragment, R.id.shangseFragment, 400, 300)
        val photo = activity.findViewById<ImageView>(R.id.yourImageViewOld)
        // Reading at fractions holds at any decode size. On 400x300, x = 0.25 is 100, the box's
        // left edge; 0.749 is 299, its last column; 0.75 is 300, just outside. For y, 0.33 gives
        // 99 inside and 0.34 gives 102 outside.
        val at = { fx: Double, fy: Double ->
            (photo.drawable as? BitmapDrawable)?.bitmap?.run { getPixel((fx * width).toInt(), (fy * height).toInt()) } }
        // white scaled by #E035DE's channels over 255 is #E035DE, inside the box only
        waitUntil { at(0.25, 0.0) == Color.parseColor("#E035DE") }
        assertEquals(Color.parseColor("#E035DE"), at(0.749, 0.33))
        assertEquals(Color.WHITE, at(0.24, 0.0))
        assertEquals(Color.WHITE, at(0.75, 0.0))
        assertEquals(Color.WHITE, at(0.25, 0.34))
        // the cut-out's view lies over the box where the photo's view shows it
        val cutOut = activity.findViewById<ImageView>(R.id.yourImageViewNew)
        val shown = (photo.drawable as BitmapDrawable).bitmap
        // Mapping the box through the photo view's matrix gives where that view shows it.
        val box = RectF(shown.width / 4f, 0f, shown.width * 3 / 4f, shown.height / 3f).also { photo.imageMatrix.mapRect(it) }
        val placed = cutOut.layoutParams as FrameLayout.LayoutParams
        // Compared after truncation to Int, since margins and sizes are whole pixels.
        assertEquals(listOf(box.left, box.top, box.width(), box.height()).map { it.toInt() },
            listOf(placed.leftMargin, placed.topMargin, placed.width, placed.height))

        pickRed()
        // Polled because the retint lands on the main looper after the touch.
        waitUntil { cutOut.pixel(0, 0) == Color.RED }
    }

    @Test
    fun cutOutThatCannotBeFetchedLeavesThePhotoAndAPickedColourChangesNothing() {
        // start() returns the port of the server already running, whose GET handler answers 404
        // for a path with no stored cut-out.
        val missing = "http://127.0.0.1:${HairSegmentationService.start()}/missing.png"
        val old = Uri.fromFile(photoFile(activity, 200, 150)).toString()
        // Gathers exceptions left uncaught on other threads, such as one from the failed fetch.
        val crashes = crashesIn {
            activity.findNavController(R.id.navHostFragment).navigate(R.id.shangseFragment,
                bundleOf("old" to old, "new" to missing, "x" to 50, "y" to 0, "w" to 100, "h" to 50))
            waitUntil { activity.findViewById<ImageView>(R.id.yourImageViewOld).drawable != null }
            // No condition turns true here, so the looper simply runs long enough for the failed
            // fetch to come back.
            runFor(1000)
            pickRed()
            runFor(200)
        }
        assertEquals(listOf<Throwable>(), crashes)
        // (50, 0) is the box's left edge and white in the photo, so the photo was not tinted.
        assertEquals(Color.WHITE, activity.findViewById<ImageView>(R.id.yourImageViewOld).pixel(50, 0))
        assertEquals(null, activity.findViewById<ImageView>(R.id.yourImageViewNew).drawable)
    }

    @Test
    fun saveScreenDownloadsTheCutOutAndStoresItUnderDcim() {
        pickOnTab(R.id.fourLianFragment, R.id.lianFragment)
        waitUntil { activity.findViewById<ImageView>(R.id.yourImageView).drawable != null }
        val resolver = shadowOf(activity.contentResolver)
        // the shadow resolver answers the test's first insert with .../1
        val stored = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored)

        activity.findViewById<Button>(R.id.yourButton3).performClick()
        // Waits for the save toast; the download toast must also have been shown.
        waitUntil { ShadowToast.showedToast("图片保存到相册成功") }
        assertTrue(ShadowToast.showedToast("下载成功"))
        // The last insert is the saved image; its values give the folder and type.
        val saved = resolver.insertStatements.last().contentValues
        assertEquals("DCIM", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        // Fetching the same URL again shows the stored bytes are the downloaded file unchanged.
        assertArrayEquals(URL(activity.fragment().requireArguments().getString("new")).readBytes(), stored.toByteArray())
    }

    @Test
    fun cutOutThatCannotBeFetchedToastsDownloadFailed() {
        val missing = "http://127.0.0.1:${HairSegmentationService.start()}/missing.png"
        activity.findNavController(R.id.navHostFragment).navigate(R.id.lianFragment, bundleOf("new" to missing))
        waitUntil { activity.destination() == R.id.lianFragment }
        activity.findViewById<Button>(R.id.yourButton3).performClick()
        waitUntil { ShadowToast.showedToast("下载失败") }
    }

    @Test
    fun copyFileCopiesAndFailsWithoutASource() {
        val source = File(activity.cacheDir, "source").apply { writeText("hair") }
        val copy = File(activity.cacheDir, "copy")
        assertTrue(LianFragment().copyFile(source.path, copy.path))
        assertEquals("hair", copy.readText())
        // A missing source makes copyFile return false.
        assertFalse(LianFragment().copyFile(File(activity.cacheDir, "none").path, copy.path))
    }
}
