/*
 * Covers the photo page's upload path. Picking a photo shows the spinner while it is uploaded and
 * segmented through HairSegmentationService, then opens the try-on screen with the photo URI, hair
 * box, gender and cut-out URL. Leaving the page mid-upload must crash nothing and stay where the
 * user went. A non-image file, a picker error and a cancel must each toast and stay.
 */
package com.gallabex.faxing

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.Switch
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The photo page behind the payment check, with the SDK pointed at the segmentation stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest {
    private lateinit var activity: MainActivity

    @Before
    fun openThePaidPhotoPage() {
        activity = launchPaidOnStandIn()
    }

    @Test
    fun pickedPhotoReachesTheTryOnScreenWithTheHairBox() {
        val photo = photoFile(activity, 200, 150)
        // Unchecked means female, as the gender argument below shows.
        activity.findViewById<Switch>(R.id.genderSwitch).isChecked = false
        val spinner = activity.findViewById<View>(R.id.spin_kit4)
        // answerPicker leaves the looper unrun, so the spinner can be seen while the upload is
        // under way.
        activity.answerPicker(Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(View.VISIBLE, spinner.visibility)
        waitUntil { activity.destination() == R.id.faxingFragment }
        assertEquals(View.GONE, spinner.visibility)

        val arguments = activity.fragment().requireArguments()
        assertEquals(Uri.fromFile(photo).toString(), arguments.getString("old"))
        // The server's box for a 200x150 photo: x = 200 / 4 = 50, y = 0, w = 200 / 2 = 100, h =
        // 150 / 3 = 50.
        assertEquals(listOf(50, 0, 100, 50), listOf("x", "y", "w", "h").map { arguments.getInt(it) })
        assertEquals("female", arguments.getString("gender"))
        // The cut-out is fetched over HTTP and matches the box's 100x50 size.
        val cutOut = URL(arguments.getString("new")).openStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(100 to 50, cutOut.width to cutOut.height)
    }

    @Test
    fun leavingThePageDuringTheUploadStaysOnThePageLeftTo() {
        val bottomNavigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bottomNavigation.selectedItemId = R.id.fourShangseFragment
        waitUntil { activity.destination() == R.id.fourShangseFragment }
        val crashes = crashesIn {
            activity.answerPicker(Activity.RESULT_OK, Intent().setData(Uri.fromFile(photoFile(activity, 200, 150))))
            // the upload is running: back to the first tab, this page gone before the main looper runs again
            val page = activity.fragment()
            bottomNavigation.selectedItemId = R.id.fourFragment
            // Removes the page now, before the upload's result can come back to it.
            page.parentFragmentManager.executePendingTransactions()
            // Gives the upload time to finish and post its result after the page is gone.
            runFor(2000)
        }
        assertEquals(listOf<Throwable>(), crashes)
        assertEquals(R.id.fourFragment, activity.destination())
    }

    @Test
    fun fileThatIsNoImageToastsAndStays() {
        // If it reaches SegmentHair, ImageIO.read gives null and the server answers 400 with
        // InvalidFile.Content.
        val file = File(activity.cacheDir, "notes.jpg").apply { writeText("not a photo") }
        activity.pick(Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // A hidden spinner marks the failed upload as finished.
        waitUntil { activity.findViewById<View>(R.id.spin_kit4).visibility == View.GONE }
        assertEquals("图片不符合要求，请选择有人像的jpg、png图片", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.fourFragment, activity.destination())
    }

    @Test
    fun pickerErrorAndCancelToast() {
        // The picker's error message is shown as the toast.
        activity.pick(ImagePicker.RESULT_ERROR, Intent().putExtra(ImagePicker.EXTRA_ERROR, "读取失败"))
        assertEquals("读取失败", ShadowToast.getTextOfLatestToast())
        activity.pick(Activity.RESULT_CANCELED, null)
        assertEquals("Task Cancelled", ShadowToast.getTextOfLatestToast())
    }
}
