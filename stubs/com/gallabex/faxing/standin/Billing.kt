/*
 * Stand-in for the billing service behind the payment screen, which is not rebuilt here. It answers
 * unpaid; only a test's own call may set answersPaid to make it answer paid.
 */
package com.gallabex.faxing.standin

object Billing {
    var answersPaid = false

    /** Asks the billing service to take the payment; true when it is paid. */
    fun pay(): Boolean = answersPaid
}
