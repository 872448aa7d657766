/*
 * Base activity whose onCreate styles the window: the home background, a resource colour for the
 * navigation bar and a transparent status bar.
 */
package com.obsavo.speedtest.activity

import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.obsavo.speedtest.R

open class BaseMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupSystemBars()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setupSystemBars() {
        // Without this flag the window does not draw the bar backgrounds, so the two colours set
        // below would have no effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setBackgroundDrawableResource(R.drawable.home_background)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorNaviBarColor)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
    }
}
