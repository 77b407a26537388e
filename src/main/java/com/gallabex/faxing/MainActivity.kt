/*
 * Hosts the navigation graph and binds the bottom bar to its controller, so picking a bar item
 * navigates to the destination with the same id. Screens call the hide and show methods to drop
 * the bar while they are open, and isShowing reports its state.
 */
package com.gallabex.faxing

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {
    private lateinit var bottomNavigationView: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The bar can only be found after setContentView, and the lateinit field stays unset until
        // here, so hide, show and isShowing throw if called before onCreate.
        bottomNavigationView = findViewById(R.id.bottomNavigationView)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment
        bottomNavigationView.setupWithNavController(navHostFragment.navController)
    }

    fun hideBottomNavigationView() {
        bottomNavigationView.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        bottomNavigationView.visibility = View.VISIBLE
    }

    /**
     * INVISIBLE also counts as not showing.
     */
    fun isShowing(): Boolean = bottomNavigationView.visibility == View.VISIBLE
}
