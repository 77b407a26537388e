/*
 * Runs the payment screen, whose button asks Billing to take the payment. A paid answer records
 * "payed" = "1" through SharePayed and pops back to the screen that opened this one; an unpaid
 * answer shows the unpaid toast and stays.
 */
package com.gallabex.faxing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.gallabex.faxing.standin.Billing

class PayFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pay, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.payButton).setOnClickListener {
            if (Billing.pay()) {
                // FourFragment reads "payed" when its page is shown again
                SharePayed.putString("payed", "1", requireContext())
                // The value is written before popping, and apply() updates the in-memory
                // preferences at once, so the page returned to can already read it while the disk
                // write still runs.
                findNavController().popBackStack()
            } else {
                // Nothing is stored on this path, so getString keeps giving null for the key.
                Toast.makeText(requireContext(), R.string.unpaid, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
