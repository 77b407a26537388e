package com.gallabex.faxing

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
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

/** The hair colour and save screens, each opened from its tab's photo page after a picked 200x150 photo. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    private lateinit var activity: MainActivity
    private val bottomNavigation get() = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)

    @Before
    fun openThePaidApp() {
        activity = launchPaidOnStandIn()
    }

    /** Picks the photo on the given tab's photo page; the stand-in's hair box is (50, 0, 100x50), all white. */
    private fun pickOnTab(tab: Int, screen: Int) {
        bottomNavigation.selectedItemId = tab
        waitUntil { activity.destination() == tab }
        assertEquals(View.VISIBLE, bottomNavigation.visibility)
        activity.pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile(activity, 200, 150))))
        waitUntil { activity.destination() == screen }
        assertEquals(View.GONE, bottomNavigation.visibility)
    }

    private fun ImageView.pixel(x: Int, y: Int) = (drawable as? BitmapDrawable)?.bitmap?.getPixel(x, y)

    @Test
    fun colourScreenTintsTheCutOutAndThePickerRetintsIt() {
        pickOnTab(R.id.fourShangseFragment, R.id.shangseFragment)
        val photo = activity.findViewById<ImageView>(R.id.yourImageViewOld)
        // white scaled by #E035DE's channels over 255 is #E035DE, inside the box only
        waitUntil { photo.pixel(50, 0) == Color.parseColor("#E035DE") }
        assertEquals(Color.parseColor("#E035DE"), photo.pixel(149, 49))
        assertEquals(Color.WHITE, photo.pixel(49, 0))
        assertEquals(Color.WHITE, photo.pixel(150, 0))
        assertEquals(Color.WHITE, photo.pixel(50, 50))

        // right of the wheel's centre is hue 0, red
        val picker = activity.findViewById<ColorPicker>(R.id.colorPicker)
        val now = SystemClock.uptimeMillis()
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, picker.width - 1f, picker.height / 2f, 0))
        val cutOut = activity.findViewById<ImageView>(R.id.yourImageViewNew)
        waitUntil { cutOut.pixel(0, 0) == Color.RED }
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
        waitUntil { ShadowToast.showedToast("图片保存到相册成功") }
        assertTrue(ShadowToast.showedToast("下载成功"))
        val saved = resolver.insertStatements.last().contentValues
        assertEquals("DCIM", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE))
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
        assertFalse(LianFragment().copyFile(File(activity.cacheDir, "none").path, copy.path))
    }
}
