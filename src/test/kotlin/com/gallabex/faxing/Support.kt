package com.gallabex.faxing

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.gallabex.faxing.standin.HairSegmentationService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper, its clock going on, until [done] holds, for work that other threads (Glide, the SDK) hand back. */
fun waitUntil(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

fun MainActivity.destination() = findNavController(R.id.navHostFragment).currentDestination!!.id

fun MainActivity.fragment(): Fragment =
    supportFragmentManager.findFragmentById(R.id.navHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

private fun Context.settings() = getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)

/** Points the SDK at the hair segmentation stand-in on this machine. */
fun useStandIn(context: Context) {
    val proxy = "http://127.0.0.1:${HairSegmentationService.start()}"
    context.settings().edit().putString("protocol", "http").putString("httpProxy", proxy).commit()
}

fun storePaid(context: Context) {
    context.settings().edit().putString("payed", "1").commit()
}
