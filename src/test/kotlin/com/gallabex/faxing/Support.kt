/*
 * Shared helpers for the Robolectric tests: launching MainActivity, optionally paid and with the
 * SDK proxied to HairSegmentationService; answering the image picker; stepping the main looper
 * until a condition holds; catching uncaught exceptions; reading the current destination and
 * fragment; and writing photos. Image loading and HTTP finish on other threads and post back to
 * the main looper, which Robolectric only runs when told. So waitUntil and runFor alternate idling
 * the looper with real sleeps.
 */
package com.gallabex.faxing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.gallabex.faxing.standin.HairSegmentationService
import java.io.File
import java.time.Duration
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * setup() takes the activity through create, start, resume and visible.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Launches the app behind the payment check, "payed" stored by the test, with the SDK on the stand-in. */
fun launchPaidOnStandIn(): MainActivity {
    // Stored before launch, so the first screen finds the payment already recorded.
    SharePayed.putString("payed", "1", RuntimeEnvironment.getApplication())
    useStandIn(RuntimeEnvironment.getApplication())
    return launch()
}

/** Clicks the photo page's start button and answers the picker it opens. */
fun MainActivity.pick(resultCode: Int, data: Intent?) {
    answerPicker(resultCode, data)
    shadowOf(Looper.getMainLooper()).idle()
}

/** As [pick], the main looper not yet run: what the answer starts is still under way. */
fun MainActivity.answerPicker(resultCode: Int, data: Intent?) {
    findViewById<Button>(R.id.yourButton4).performClick()
    // The shadow records the activity the click started for a result; receiveResult hands the
    // answer back under that same request.
    val picker = shadowOf(this).nextStartedActivityForResult
    shadowOf(this).receiveResult(picker.intent, resultCode, data)
}

/** Runs the main looper, its clock going on, until [done] holds, for work that other threads (Glide, the SDK) hand back. */
fun waitUntil(done: () -> Boolean) {
    // Up to 1000 rounds of 20 ms looper time plus a 20 ms real sleep, so at least 20 s of real
    // time before "timed out".
    repeat(1000) {
        // Advancing the looper clock also makes delayed posts due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        // The real sleep lets other threads finish and post back.
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** Runs the main looper for about [millis], for work that must not come back. */
fun runFor(millis: Long) = repeat((millis / 40).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    Thread.sleep(20)
}

/** What [block] left uncaught on any thread: on a device, each is a crash. */
fun crashesIn(block: () -> Unit): List<Throwable> {
    // Synchronized because the handler runs on whichever thread failed.
    val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
    val before = Thread.getDefaultUncaughtExceptionHandler()
    // An exception thrown inside block() on the calling thread is not collected; it leaves through
    // the finally and fails the test directly.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
    try {
        block()
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(before)
    }
    return crashes
}

fun MainActivity.destination() = findNavController(R.id.navHostFragment).currentDestination!!.id

fun MainActivity.fragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

/** Points the SDK at the hair segmentation stand-in on this machine. */
fun useStandIn(context: Context) {
    // start() returns the same port on every call in one JVM.
    val proxy = "http://127.0.0.1:${HairSegmentationService.start()}"
    // commit() writes before returning, so the values are there when launch() reads them.
    context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).edit()
        .putString("protocol", "http").putString("httpProxy", proxy).commit()
}

/** A photo file of the given size: white over the top half, black below. */
fun photoFile(activity: Activity, width: Int, height: Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // For a 150-high photo, rows 0 to 74 are white.
    Canvas(bitmap).drawRect(0f, 0f, width.toFloat(), height / 2f, Paint().apply { color = Color.WHITE })
    return File(activity.cacheDir, "photo.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
