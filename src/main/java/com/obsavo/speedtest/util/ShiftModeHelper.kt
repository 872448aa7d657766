/*
 * Turns off the shifting look of a bottom navigation bar. It sets a private flag of the bar's menu
 * view through reflection and then clears shifting on each item. When the field cannot be found or
 * set, it logs the error instead of failing.
 */
package com.obsavo.speedtest.util

import android.annotation.SuppressLint
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.util.Log

object ShiftModeHelper {
    @SuppressLint("RestrictedApi")
    fun disableShiftMode(view: BottomNavigationView) {
        // The menu view is taken as the bar's first child; this cast sits outside the try, so a
        // mismatch throws.
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            // turn off shifting through the menu view's private field
            val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
            shiftingMode.isAccessible = true
            shiftingMode.setBoolean(menuView, false)
            shiftingMode.isAccessible = false
            // Items are reset only when there are at most five of them.
            if (menuView.childCount < 6) {
                for (i in 0 until menuView.childCount) {
                    val item = menuView.getChildAt(i) as BottomNavigationItemView
                    item.setShiftingMode(false)
                    // reapply the item's checked state
                    item.setChecked(item.itemData.isChecked)
                }
            }
        } catch (e: NoSuchFieldException) {
            Log.e("BNVHelper", "Unable to get shift mode field", e)
        } catch (e: IllegalAccessException) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e)
        }

    }
}
