/*
 * Hosts three tab fragments under a bottom navigation bar and keeps only the selected one visible.
 * Taps reach swapFragment, which hides the fragment tagged with the old tab index and shows, or
 * first adds, the one tagged with the new index, then records it in currentTab. currentTab is
 * saved with the instance state and fed back into swapFragment on recreation, while analytics
 * sessions follow onResume and onPause.
 */
package com.obsavo.speedtest.activity

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.view.MenuItem
import com.obsavo.speedtest.R
import com.obsavo.speedtest.util.ShiftModeHelper
import com.obsavo.speedtest.fragment.AboutFragment
import com.obsavo.speedtest.fragment.HistoryFragment
import com.obsavo.speedtest.fragment.SpeedFragment
import com.umeng.analytics.MobclickAgent

class MainActivity : BaseMainActivity() {

    /**
     * Index of the visible tab, 0 to 2; it doubles as that fragment's tag.
     */
    private var currentTab: Int = 0

    private val navigationListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_test -> {
                    swapFragment(currentTab, 0)
                    MobclickAgent.onEvent(this@MainActivity, "navigation_test")
                }
                R.id.navigation_history -> {
                    swapFragment(currentTab, 1)
                    MobclickAgent.onEvent(this@MainActivity, "navigation_history")
                }
                R.id.navigation_setting -> {
                    swapFragment(currentTab, 2)
                    MobclickAgent.onEvent(this@MainActivity, "navigation_setting")
                }
                else -> return false
            }
            // Returning true marks the tapped item as selected; unknown ids return false and leave
            // the selection alone.
            return true
        }
    }

    /**
     * These instances are used only when no fragment with the tab's tag exists yet; fragments
     * restored with the activity are found by tag instead.
     */
    private val speedFragment = SpeedFragment()
    private val historyFragment = HistoryFragment()
    private val aboutFragment = AboutFragment()

    private fun swapFragment(previousTab: Int, newTab: Int) {
        val transaction = supportFragmentManager.beginTransaction()

        var fragment: Fragment?
        fragment = supportFragmentManager.findFragmentByTag("" + previousTab)

        // Example: on a switch from 0 to 1, fragment "0" is hidden here and "1" is shown or added
        // below, all in one transaction.
        if (fragment != null) {
            transaction.hide(fragment)
        }

        fragment = supportFragmentManager.findFragmentByTag("" + newTab)
        if (fragment == null) {
            fragment = fragmentForTab(newTab)
            // fragmentForTab returns null for indexes outside 0 to 2, so the !! throws for them.
            transaction.add(R.id.fragmentContainer, fragment!!, "" + newTab)
        }

        currentTab = newTab

        transaction.show(fragment)

        transaction.commit()
    }


    private fun fragmentForTab(tab: Int): Fragment? {
        when (tab) {
            0 -> return speedFragment
            1 -> return historyFragment
            2 -> return aboutFragment
        }

        return null
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // -1 matches no tag, so nothing is hidden and only the saved tab (at first tab 0) is added
        // or shown; fragments restored with the activity keep their hidden state.
        swapFragment(-1, savedInstanceState?.getInt("currentTab") ?: 0)

        val navigation = findViewById<BottomNavigationView>(R.id.bottomTabBar)


        navigation.setOnNavigationItemSelectedListener(navigationListener)

        ShiftModeHelper.disableShiftMode(findViewById(R.id.bottomTabBar))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate to reopen the same tab.
        outState.putInt("currentTab", currentTab)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
