/*
 * Launches the app and checks four things: the start destination with the bottom bar showing, the
 * gender label following the switch both ways, and the photo page's web view being sent to the
 * packaged intro page.
 */
package com.gallabex.faxing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /** The README's start command: opens the app on the stand-in and leaves target/screen.png. */
    @Test
    fun startsOnThePhotoPageWithTheBottomNavigation() {
        // The proxy settings are written before launch, so they are in place when the activity
        // starts.
        useStandIn(RuntimeEnvironment.getApplication())
        val activity = launch()
        assertEquals(R.id.fourFragment, activity.destination())
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility)

        val screen = activity.window.decorView
        // setup() has already laid out the decor view, so its size is non-zero; createBitmap
        // throws for a zero width or height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and outputStream throws
        // FileNotFoundException if no target folder exists there.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun genderLabelFollowsTheSwitch() {
        val activity = launch()
        val label = activity.findViewById<TextView>(R.id.genderTextView)
        val switch = activity.findViewById<Switch>(R.id.genderSwitch)
        // The checked switch gives this label at start; each change below must update the text
        // again, not only the first.
        assertEquals("当前性别: 男性", label.text)
        switch.isChecked = false
        assertEquals("当前性别: 女性", label.text)
        switch.isChecked = true
        assertEquals("当前性别: 男性", label.text)
    }

    @Test
    fun photoPageLoadsThePackedIntroPage() {
        val activity = launch()
        val webView = activity.findViewById<WebView>(R.id.yourWebView4)
        // The shadow records the URL but loads nothing, so the asset is opened next; open throws
        // IOException if it is not packaged.
        assertEquals("file:///android_asset/json/yasuo/index4.html", shadowOf(webView).lastLoadedUrl)
        activity.assets.open("json/yasuo/index4.html").use { assert(it.readBytes().isNotEmpty()) }
    }
}
