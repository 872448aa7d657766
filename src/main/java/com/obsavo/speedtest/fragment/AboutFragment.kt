/*
 * Settings screen with an about list and two tab strips for the speed unit and the speed range.
 * The strips start from the values SpeedFormatter returns. Each pick is written back through
 * SpeedFormatter and announced on the default EventBus so other screens can update. A unit change
 * also swaps the range strip's titles through updateSpeedRange.
 */
package com.obsavo.speedtest.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.obsavo.speedtest.R
import com.obsavo.speedtest.util.SpeedFormatter
import com.obsavo.speedtest.model.ChangeSpeedRangeEvent
import com.obsavo.speedtest.model.ChangeUnitEvent
import com.obsavo.speedtest.view.NavigationTabStrip
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("AboutFragment")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("AboutFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each string in about_list becomes one row, shown in the text1 view of the arrow row
        // layout.
        val adapter = ArrayAdapter(
            context, R.layout.simple_list_item_with_arrow, R.id.text1, resources
            .getStringArray(R.array.about_list)
        )

        val listView = view.findViewById<ListView>(R.id.aboutList)
        listView.adapter = adapter

        view.findViewById<ListView>(R.id.aboutList).setOnItemClickListener { _, _, position, _ ->
            when (position) {
                // Only the first row reacts, opening a viewer chosen by ACTION_VIEW; activity is
                // null-checked, so a detached fragment does nothing.
                0 -> {
                    val uri = Uri.parse("http://forms.example/feedback")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity?.startActivity(intent)
                }
            }
        }

        // Both strips are set from the stored values before their listeners are attached below.
        view.findViewById<NavigationTabStrip>(R.id.unitTab).setSelectedIndex(SpeedFormatter.getUnit(context), true)

        view.findViewById<NavigationTabStrip>(R.id.scaleTab).setSelectedIndex(SpeedFormatter.getRange(context), true)

        updateSpeedRange()

        val unitTab = view.findViewById<NavigationTabStrip>(R.id.unitTab)
        unitTab.setOnTabStripSelectedIndexListener(object : NavigationTabStrip.TabSelectedListener {
            override fun onStartTabSelected(s: String, i: Int) {
            }

            // Order matters: the unit is stored before the range titles are rebuilt and before the
            // event is posted, since both of those read the stored unit.
            override fun onEndTabSelected(s: String, index: Int) {
                SpeedFormatter.setUnit(context, index)
                updateSpeedRange()
                EventBus.getDefault().post(ChangeUnitEvent())
            }
        })


        val scaleTab = view.findViewById<NavigationTabStrip>(R.id.scaleTab)
        scaleTab.setOnTabStripSelectedIndexListener(object : NavigationTabStrip.TabSelectedListener {
            override fun onStartTabSelected(s: String, i: Int) {
            }

            override fun onEndTabSelected(s: String, index: Int) {
                // A range pick leaves the titles alone; it only stores the index and posts its
                // event.
                SpeedFormatter.setRange(context, index)
                EventBus.getDefault().post(ChangeSpeedRangeEvent())
            }
        })
    }

    /**
     * Units 0, 1 and 2 each select their own title array, and any other value keeps the current
     * titles; view!! means this must run while the view exists.
     */
    fun updateSpeedRange() {
        when (SpeedFormatter.getUnit(context)) {
            0 -> view!!.findViewById<NavigationTabStrip>(R.id.scaleTab).setTitles(*resources.getStringArray(R.array.speed_scale_entries_0))
            1 -> view!!.findViewById<NavigationTabStrip>(R.id.scaleTab).setTitles(*resources.getStringArray(R.array.speed_scale_entries_1))
            2 -> view!!.findViewById<NavigationTabStrip>(R.id.scaleTab).setTitles(*resources.getStringArray(R.array.speed_scale_entries_2))
        }
    }

    /**
     * 获取 Activity 截屏
     */
    private fun captureScreen(activity: Activity): Bitmap {
        // The decor view is drawn at its current size into a 4-byte-per-pixel bitmap, so 1080 by
        // 1920 takes 8,294,400 bytes; before layout the width is 0 and createBitmap throws.
        val decorView = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decorView.draw(canvas)
        return bitmap
    }
}
