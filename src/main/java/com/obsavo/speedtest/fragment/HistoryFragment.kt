/*
 * Shows stored test records as a list. reload reads every TestRecord and sorts them, getData turns
 * each record into a map of display values, and a SimpleAdapter binds those maps to list rows; an
 * empty list reveals the empty view. The list is rebuilt on resume and on ReloadHistoryEvent. On
 * ChangeUnitEvent the unit labels are refreshed before the rebuild, so the speeds are reformatted
 * in the new unit.
 */
package com.obsavo.speedtest.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import com.obsavo.speedtest.R
import com.obsavo.speedtest.util.SpeedFormatter
import com.obsavo.speedtest.model.ChangeUnitEvent
import com.obsavo.speedtest.model.ReloadHistoryEvent
import com.obsavo.speedtest.model.TestRecord
import com.umeng.analytics.MobclickAgent
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HistoryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Events arrive only between onStart and onStop, which also covers the time the tab is
        // hidden, and only after the view exists, so the view!! calls in the handlers find it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        reload()
        updateUnit()
        MobclickAgent.onPageStart("HistoryFragment")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("HistoryFragment")
    }

    private fun reload(): Unit {
        // Keys in from pair by position with the ids in to ("img" to networkType … "upload" to
        // upload). Keep both arrays in the same order and matching the map keys in getData.
        val from = arrayOf(
            "img",
            "network",
            "date",
            "ping",
            "download",
            "upload"
        )
        val to = intArrayOf(
            R.id.networkType,
            R.id.networkName,
            R.id.date,
            R.id.ping,
            R.id.download,
            R.id.upload
        )
        val simpleAdapter = SimpleAdapter(
            activity,
            getData(),
            R.layout.history_record_list_item,
            from,
            to
        )

        // A fresh adapter is set on each call rather than the old one being updated.
        val listView = view!!.findViewById<ListView>(R.id.listView)
        listView.adapter = simpleAdapter
        OverScrollDecoratorHelper.setUpOverScroll(listView)

        // INVISIBLE keeps the empty view's layout space, unlike GONE.
        if (simpleAdapter.count == 0) {
            view!!.findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.emptyView).visibility = View.INVISIBLE
        }
    }

    private fun getData(): List<HashMap<String, Any>> {
        val records = TestRecord.listAll(TestRecord::class.java)
        // sort uses TestRecord's own natural ordering.
        records.sort()

        val list = ArrayList<HashMap<String, Any>>()
        for (i in records.indices) {
            val record = records[i]
            val map = HashMap<String, Any>()
            map["img"] = networkToImage(record.network)
            map["network"] = record.networkName
            // 24-hour pattern in the default locale and time zone.
            map["date"] =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.date)
            map["ping"] = record.ping
            // Speeds are formatted in the unit stored at this moment, which is why a unit change
            // must call reload.
            map["download"] =
                SpeedFormatter.formatSpeed(activity, record.download)
            map["upload"] = SpeedFormatter.formatSpeed(activity, record.upload)
            list.add(map)
        }

        return list
    }

    /**
     * Delivered on the main thread, since reload touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ReloadHistoryEvent) {
        reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChangeUnitEvent) {
        updateUnit()
    }

    private fun updateUnit() {
        view!!.findViewById<TextView>(R.id.downloadUnit).text =
            SpeedFormatter.getUnitLabel(activity)
        view!!.findViewById<TextView>(R.id.uploadUnit).text =
            SpeedFormatter.getUnitLabel(activity)
        reload()
    }

    /**
     * Example: "wifi" gives the Wi-Fi icon, "mobile" gives the mobile one, and any other string,
     * such as "ethernet", gives the question icon.
     */
    private fun networkToImage(network: String): Int {
        when (network) {
            "mobile" -> return R.drawable.ic_mobile
            "wifi" -> return R.drawable.ic_wifi_inner
        }
        return R.drawable.ic_question
    }
}
