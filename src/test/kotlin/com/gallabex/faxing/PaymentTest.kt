/*
 * Runs the payment flow from the photo page's start button. With Billing unpaid, paying toasts,
 * stores nothing and stays on the pay screen. With it paid, "payed" becomes "1", the app returns
 * to the photo page, and the same button then starts the image picker.
 */
package com.gallabex.faxing

import android.content.Intent
import android.widget.Button
import com.gallabex.faxing.standin.Billing
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Billing is one object for the whole JVM, so a paid answer set by one test would carry into
     * the next without this reset.
     */
    @After
    fun billingAnswersUnpaidAgain() {
        Billing.answersPaid = false
    }

    @Test
    fun unpaidStartOpensThePaymentScreenAndPayingLeavesTheAppUnpaid() {
        val activity = launch()
        activity.findViewById<Button>(R.id.yourButton4).performClick()
        // Navigation commits only when the main looper runs, hence the wait.
        waitUntil { activity.destination() == R.id.payFragment }
        activity.findViewById<Button>(R.id.payButton).performClick()
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast())
        assertNull(SharePayed.getString("payed", activity))
        assertEquals(R.id.payFragment, activity.destination())
    }

    @Test
    fun paidBillingStoresPayedAndTheStartButtonThenOpensThePicker() {
        Billing.answersPaid = true
        val activity = launch()
        activity.findViewById<Button>(R.id.yourButton4).performClick()
        waitUntil { activity.destination() == R.id.payFragment }
        activity.findViewById<Button>(R.id.payButton).performClick()
        waitUntil { activity.destination() == R.id.fourFragment }
        assertEquals("1", SharePayed.getString("payed", activity))

        activity.findViewById<Button>(R.id.yourButton4).performClick()
        // The shadow records started intents instead of launching them; the next one is the picker
        // the button opened.
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertArrayEquals(arrayOf("image/png", "image/jpg", "image/jpeg"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }
}
