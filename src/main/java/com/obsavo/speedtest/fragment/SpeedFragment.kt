/*
 * Runs a network speed test as a chain of states in a stateless4j state machine. Pressing start
 * plays the connecting animation and fires FetchBuckets. Each state's entry action then does one
 * stage (fetch buckets, pick the best bucket, ping, download, upload) and fires the trigger for
 * the next one. Results go into shared fields (pingSpeed, the two averages and the two sample
 * lists), which the labels, the spark graphs and the final TestRecord all read. Any stage can fire
 * the error trigger with a message; its entry action shows the message and resets to Ready, whose
 * entry releases the wake lock taken at start.
 */
package com.obsavo.speedtest.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.obsavo.speedtest.R
import com.obsavo.speedtest.ping.Pinger
import com.obsavo.speedtest.util.NetworkHelper
import com.obsavo.speedtest.util.SpeedFormatter
import com.obsavo.speedtest.model.ChangeSpeedRangeEvent
import com.obsavo.speedtest.model.ChangeUnitEvent
import com.obsavo.speedtest.model.NetworkStateChangeEvent
import com.obsavo.speedtest.model.ReloadHistoryEvent
import com.obsavo.speedtest.model.TestRecord
import com.obsavo.speedtest.oss.OssSpeedTester
import com.obsavo.speedtest.view.SpeedMeter
import com.github.oxo42.stateless4j.StateMachine
import com.github.oxo42.stateless4j.StateMachineConfig
import com.github.oxo42.stateless4j.delegates.Action
import com.github.oxo42.stateless4j.delegates.Action1
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.robinhood.spark.SparkAdapter
import com.robinhood.spark.SparkView
import com.umeng.analytics.MobclickAgent
import java.net.URL
import java.util.Date
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The machine and wake lock are built in onCreate, so onCreate must run before any view callback
 * or EventBus event fires a trigger.
 */
class SpeedFragment : Fragment() {

    private val msgTag = "SpeedFragment"

    /**
     * Starts in Ready. A trigger that the current state neither permits nor ignores is rejected by
     * the machine, so every callback must fire only the trigger its stage allows.
     */
    private lateinit var stateMachine: StateMachine<State, Trigger>
    /**
     * Carries the error text. It must be fired as fire(errorTrigger, msg) so that Error's
     * onEntryFrom receives the message.
     */
    private lateinit var errorTrigger: TriggerWithParameters1<String, State, Trigger>

    /**
     * Ping time rounded to a whole number. resetTestResult does not clear it, so if the ping
     * fails, the value from an earlier run (or 0) is what gets saved.
     */
    var pingSpeed: Long = 0
    /**
     * Overwritten by every progress callback, so after a stage finishes it holds the last value
     * the tester reported, in the tester's own units.
     */
    var averageDownloadSpeed: Long = 0
    var averageUploadSpeed: Long = 0
    /**
     * These lists are shared by reference with the SpeedSparkAdapter instances. They must be
     * changed in place (clear/add), never reassigned, or the graphs would keep drawing the old
     * list. They are only changed inside runOnUiThread.
     */
    var downloadSpeedData = ArrayList<Long>()
    var uploadSpeedData = ArrayList<Long>()

    /**
     * Acquired with a five-minute timeout when a test starts and released when Ready is entered
     * again.
     */
    lateinit var mWakeLock: PowerManager.WakeLock

    /**
     * Normal flow is Ready, FetchOSSBuckets, FetchBestBucket, Ping, Download, Upload and back to
     * Ready. Every working state may also move to Error, which only leads back to Ready.
     */
    private enum class State {
        Ready,
        FetchOSSBuckets,
        FetchBestBucket,
        Ping,
        Download,
        Upload,
        Error
    }

    /**
     * Reset is permitted only from Upload and Error; in Ready it is ignored, so a duplicate Reset
     * does nothing.
     */
    internal enum class Trigger {
        FetchBuckets,
        FindBestBucket,
        DoPing,
        DoDownload,
        DoUpload,
        HaveError,
        Reset
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Gets the shared tester with the activity before any stage runs; each stage calls
        // getInstance again.
        OssSpeedTester.getInstance(activity)

        val stateConfig = StateMachineConfig<State, Trigger>()

        // Ready ignores the stage triggers, so a late callback arriving after a reset does not
        // move the machine.
        stateConfig.configure(State.Ready)
            .onEntry(Action { onReady() })
            .permit(Trigger.FetchBuckets, State.FetchOSSBuckets)
            .permit(Trigger.HaveError, State.Error)
            .ignore(Trigger.FindBestBucket)
            .ignore(Trigger.DoPing)
            .ignore(Trigger.Reset)
            .ignore(Trigger.DoDownload)
            .ignore(Trigger.DoUpload)

        stateConfig.configure(State.FetchOSSBuckets)
            .onEntry(Action { fetchBuckets() })
            .permit(Trigger.FindBestBucket, State.FetchBestBucket)
            .permit(Trigger.HaveError, State.Error)

        stateConfig.configure(State.FetchBestBucket)
            .onEntry(Action { fetchBestBucket() })
            .permit(Trigger.DoPing, State.Ping)
            .permit(Trigger.HaveError, State.Error)

        stateConfig.configure(State.Ping)
            .onEntry(Action { doPing() })
            .permit(Trigger.DoDownload, State.Download)
            .permit(Trigger.HaveError, State.Error)

        // Ignoring DoPing here keeps a repeated DoPing from being rejected once Download has
        // started.
        stateConfig.configure(State.Download)
            .onEntry(Action { doDownload() })
            .permit(Trigger.DoUpload, State.Upload)
            .permit(Trigger.HaveError, State.Error)
            .ignore(Trigger.DoPing)

        // Reset from here goes to Ready, which runs onReady and releases the wake lock.
        stateConfig.configure(State.Upload)
            .onEntry(Action { doUpload() })
            .permit(Trigger.Reset, State.Ready)
            .permit(Trigger.HaveError, State.Error)
            .ignore(Trigger.DoPing)
            .ignore(Trigger.DoDownload)

        // Must be created before Error is configured, because onEntryFrom needs this parameterised
        // trigger.
        errorTrigger = TriggerWithParameters1(Trigger.HaveError, String::class.java)

        // Error permits nothing but Reset, so a second HaveError while in Error would be rejected;
        // onMessageEvent checks for Error for this reason.
        stateConfig.configure(State.Error)
            .onEntryFrom(errorTrigger, Action1<String> { showError(it) }, String::class.java)
            .permit(Trigger.Reset, State.Ready)

        stateMachine = StateMachine(State.Ready, stateConfig)

        // A partial wake lock keeps the CPU running while the screen may turn off during the test.
        val powerManager: PowerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "speedtest")
    }

    /**
     * Posts to the UI thread. It puts the "--" placeholder back (updateUnit checks for it) and
     * empties the sample lists in place, then notifies both adapters so the graphs redraw empty.
     */
    internal fun resetTestResult() {
        activity?.runOnUiThread {
            view!!.findViewById<TextView>(R.id.tvPingValue).text = "--"
            view!!.findViewById<TextView>(R.id.tvDownloadValue).text = "--"
            view!!.findViewById<TextView>(R.id.tvUploadValue).text = "--"
            downloadSpeedData.clear()
            uploadSpeedData.clear()
            view!!.findViewById<SparkView>(R.id.downloadSparkView).adapter.notifyDataSetChanged()
            view!!.findViewById<SparkView>(R.id.uploadSparkView).adapter.notifyDataSetChanged()
        }
    }

    /**
     * Entry action of Ready, reached through Reset after Upload or Error. isHeld is checked
     * because the lock may already have timed out or never been acquired. Any exception is only
     * logged.
     */
    private fun onReady() {
        Log.i(msgTag, "onReady")

        try {
            if(mWakeLock.isHeld) {
                mWakeLock.release()
            }
        } catch(e: Exception) {
            Log.e(tag, e.localizedMessage)
        }
    }

    /**
     * On success moves on to FindBestBucket. On failure the tester's own message goes into the
     * Error state.
     */
    private fun fetchBuckets() {
        Log.i(msgTag, "fetchBuckets")
        OssSpeedTester.getInstance(activity).fetchBuckets { success, errMsg ->
            if (success) {
                stateMachine.fire(Trigger.FindBestBucket)
            } else {
                stateMachine.fire(errorTrigger, errMsg)
            }
        }
    }

    /**
     * The callback gives only a boolean, so a failure shows the generic network_error string.
     */
    private fun fetchBestBucket() {
        Log.i(msgTag, "fetchBestBucket")

        OssSpeedTester.getInstance(activity).selectBestBucket {
            if (it) {
                stateMachine.fire(Trigger.DoPing)
            } else {
                stateMachine.fire(errorTrigger, getString(R.string.network_error))
            }
        }
    }

    /**
     * Runs on a new thread because the ping call blocks. DoDownload is fired whether or not the
     * ping succeeds, so a failed ping shows "N/A" but does not stop the test.
     */
    private fun doPing() {
        Log.i(msgTag, "doPing")

        Thread {
            var pingValue = "N/A"

            // Uses only the host of the bucket chosen in the previous stage.
            val url = URL(OssSpeedTester.getInstance(activity).bestBucket.link)
            val pingResult = Pinger.forHost(url.host).setTimes(2000).ping()

            if (!pingResult.hasError()) {
                // For example, a timeTaken of 23.6 rounds to 24, and the label shows "24".
                pingSpeed = pingResult.timeTaken.roundToInt().toLong()
                pingValue = "" + pingSpeed
            }

            activity?.runOnUiThread {
                view!!.findViewById<TextView>(R.id.tvPingValue).text = pingValue
            }

            stateMachine.fire(Trigger.DoDownload)
        }.start()
    }

    /**
     * Chained animations fade out the connecting ring and label, then fade in the meter.
     * Measurement starts only after the fade-in ends. The callback runs repeatedly, and isFinished
     * marks the last call.
     */
    private fun doDownload() {
        Log.i(msgTag, "doDownload")

        activity?.runOnUiThread {
            view!!.findViewById<ImageView>(R.id.connectingRing).animate()
                .alpha(0f)
                .withStartAction {
                    view!!.findViewById<TextView>(R.id.connectingLabel).animate().alpha(0f)
                }
                .withEndAction {
                    view!!.findViewById<SpeedMeter>(R.id.speedMeter).animate()
                        .alpha(1f)
                        .withEndAction {
                            OssSpeedTester.getInstance(activity).measureDownloadSpeed { downloadSpeed, isFinished ->
                                activity?.runOnUiThread {
                                    // If callbacks report 10, 20 and 15, the label ends up showing
                                    // 15 formatted, and the graph holds three points.
                                    averageDownloadSpeed = downloadSpeed
                                    view!!.findViewById<TextView>(R.id.tvDownloadValue).text = SpeedFormatter.formatSpeed(activity, averageDownloadSpeed)
                                    view!!.findViewById<SpeedMeter>(R.id.speedMeter).setCurrentValues(SpeedFormatter.convertSpeed(context, downloadSpeed))
                                    downloadSpeedData.add(downloadSpeed)
                                    view!!.findViewById<SparkView>(R.id.downloadSparkView).adapter.notifyDataSetChanged()
                                }

                                if (isFinished) {
                                    activity?.runOnUiThread {
                                        view!!.findViewById<SpeedMeter>(R.id.speedMeter).setCurrentValues(0f)
                                        // The Handler is created on the UI thread, so it posts to
                                        // the main looper: DoUpload fires one second after the
                                        // meter drops to zero.
                                        Handler().postDelayed({ stateMachine.fire(Trigger.DoUpload) }, 1000)
                                    }
                                }
                            }
                        }
                }
        }
    }

    /**
     * No animation is needed here because the meter is already visible from Download. The final
     * callback builds, saves and reports the TestRecord, then resets the machine.
     */
    private fun doUpload() {
        Log.i(msgTag, "doUpload")

        OssSpeedTester.getInstance(activity).measureUploadSpeed { uploadSpeed, isFinished ->
            activity?.runOnUiThread {
                averageUploadSpeed = uploadSpeed
                view!!.findViewById<TextView>(R.id.tvUploadValue).text = SpeedFormatter.formatSpeed(activity, averageUploadSpeed)
                view!!.findViewById<SpeedMeter>(R.id.speedMeter).setCurrentValues(SpeedFormatter.convertSpeed(context, uploadSpeed))
                uploadSpeedData.add(uploadSpeed)
                view!!.findViewById<SparkView>(R.id.uploadSparkView).adapter.notifyDataSetChanged()
            }

            if (isFinished) {
                activity?.runOnUiThread {
                    view!!.findViewById<SpeedMeter>(R.id.speedMeter).setCurrentValues(0f)
                }

                val testRecord = TestRecord()
                testRecord.date = Date()

                // Wi-Fi is checked before mobile. If neither matches, the record gets "unknown"
                // and an empty name.
                if (NetworkHelper.isWifi(activity!!)) {
                    testRecord.network = "wifi"
                    testRecord.networkName = NetworkHelper.getWifiSsid(activity!!)
                } else if (NetworkHelper.isMobile(activity!!)) {
                    testRecord.network = "mobile"
                    testRecord.networkName = getString(R.string.cellular)
                } else {
                    testRecord.network = "unknown"
                    testRecord.networkName = ""
                }

                testRecord.ping = pingSpeed
                testRecord.download = averageDownloadSpeed
                testRecord.upload = averageUploadSpeed

                testRecord.save()

                // Sends the three saved values as strings in one analytics event.
                val eventValues = HashMap<String, String>()
                eventValues["ping"] = "${testRecord.ping}"
                eventValues["download"] = "${testRecord.download}"
                eventValues["upload"] = "${testRecord.upload}"
                MobclickAgent.onEvent(activity, "SpeedTest", eventValues)

                // Fired before the UI is restored. Entering Ready releases the wake lock.
                stateMachine.fire(Trigger.Reset)

                activity?.runOnUiThread {
                    val startButton = view!!.findViewById<Button>(R.id.startButton)
                    startButton.alpha = 1f
                    // Posted after save(), so subscribers that reload history see the new record.
                    EventBus.getDefault().post(ReloadHistoryEvent())
                }
            }
        }
    }

    /**
     * Entry action of Error. It clears the results, then posts a toast and the animations that
     * hide the connecting ring and label and show the meter and start button again.
     */
    private fun showError(msg: String) {
        Log.i(msgTag, "showError: $msg")
        resetTestResult()

        activity?.runOnUiThread {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()

            view!!.findViewById<ImageView>(R.id.connectingRing).animate()
                .alpha(0f)
                .withStartAction {
                    view!!.findViewById<TextView>(R.id.connectingLabel).animate().alpha(0f)
                        .withEndAction {
                            view!!.findViewById<SpeedMeter>(R.id.speedMeter).animate().alpha(1f)
                            view!!.findViewById<Button>(R.id.startButton).animate().alpha(1f)
                        }
                }
        }

        // Fires without waiting for the posted UI work, returning the machine to Ready so a new
        // test can start.
        stateMachine.fire(Trigger.Reset)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_speed, container, false)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // Ad
        MobileAds.initialize(activity, "ca-app-pub-0000000000000000~0000000000")
        // The banner's listener only logs and reports analytics events; it does not touch the test
        // state.
        val adRequestWithBanner = AdRequest.Builder().build()
        val adView = v.findViewById<AdView>(R.id.adView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.i(tag, "onAdLoaded")
                super.onAdLoaded()
                MobclickAgent.onEvent(activity, "onBannerAdLoaded")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                Log.i(tag, "onAdFailedToLoad: $errorCode")
                MobclickAgent.onEvent(activity, "onBannerAdFailedToLoad")
            }
        }
        adView.loadAd(adRequestWithBanner)

        // Hides the meter and start button, shows the spinning ring and label, and only after the
        // label has faded in fires FetchBuckets and takes the wake lock. The button stays at alpha
        // 0 until the upload finishes or an error occurs.
        view!!.findViewById<Button>(R.id.startButton).setOnClickListener {
            MobclickAgent.onEvent(activity, "StartButton")

            resetTestResult()

            view!!.findViewById<SpeedMeter>(R.id.speedMeter).animate()
                .alpha(0f)
                .withStartAction {
                    view!!.findViewById<Button>(R.id.startButton).animate().alpha(0f)
                }
                .withEndAction {
                    view!!.findViewById<ImageView>(R.id.connectingRing).animate()
                        .alpha(1f)
                        .withStartAction {
                            val rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate)
                            rotation.interpolator = LinearInterpolator()
                            view!!.findViewById<ImageView>(R.id.connectingRing).startAnimation(rotation)
                            view!!.findViewById<TextView>(R.id.connectingLabel).animate()
                                .alpha(1f)
                                .withEndAction {
                                    stateMachine.fire(Trigger.FetchBuckets)
                                    mWakeLock.acquire(5 * 60 * 1000L /*5 minutes*/)
                                }
                        }
                }
        }

        // The adapters read the shared lists directly. With no spark animator, each
        // notifyDataSetChanged redraws the graph without animation.
        val downloadSparkView = view!!.findViewById<SparkView>(R.id.downloadSparkView)
        downloadSparkView.adapter = SpeedSparkAdapter(downloadSpeedData)
        downloadSparkView.sparkAnimator = null

        val uploadSparkView = view!!.findViewById<SparkView>(R.id.uploadSparkView)
        uploadSparkView.adapter = SpeedSparkAdapter(uploadSpeedData)
        uploadSparkView.sparkAnimator = null
    }

    /**
     * Reformats the shown values unless they still hold the "--" placeholder. It then sets the
     * unit labels and the meter scale from speedSteps[unit][range], using the last step as the
     * maximum. For example, steps ending in 100 give a meter maximum of 100.
     */
    private fun updateUnit() {
        val tvDownloadValue = view!!.findViewById<TextView>(R.id.tvDownloadValue)
        if (tvDownloadValue.text != "--") {
            tvDownloadValue.text = SpeedFormatter.formatSpeed(activity, averageDownloadSpeed)
        }
        val tvUploadValue = view!!.findViewById<TextView>(R.id.tvUploadValue)
        if (tvUploadValue.text != "--") {
            tvUploadValue.text = SpeedFormatter.formatSpeed(activity, averageUploadSpeed)
        }

        view!!.findViewById<TextView>(R.id.downloadUnit).text = SpeedFormatter.getUnitLabel(activity)
        view!!.findViewById<TextView>(R.id.uploadUnit).text = SpeedFormatter.getUnitLabel(activity)

        val unit = SpeedFormatter.getUnit(activity)
        val range = SpeedFormatter.getRange(activity)
        val speedMeterSteps = SpeedFormatter.speedSteps[unit][range]

        val speedMeter = view!!.findViewById<SpeedMeter>(R.id.speedMeter)
        speedMeter.setSpeedLabels(speedMeterSteps)
        speedMeter.setMaxValues(speedMeterSteps[speedMeterSteps.size - 1].toFloat())
        speedMeter.invalidate()
    }

    /**
     * Calling updateUnit here applies any unit or range change made while the fragment was not
     * visible.
     */
    override fun onResume() {
        super.onResume()

        updateUnit()

        MobclickAgent.onPageStart("SpeedFragment") // 统计页面
    }

    override fun onPause() {
        super.onPause()

        MobclickAgent.onPageEnd("SpeedFragment")
    }

    /**
     * Registration is tied to onStart/onStop, so no events arrive while the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()

        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Fires the error only while a stage is running (not in Ready or Error) and only when the
     * device reports no connection. Skipping Error matters because HaveError is not permitted
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NetworkStateChangeEvent) {
        Log.i(msgTag, "onMessageEvent NetworkStateChangeEvent")
        if (!stateMachine.isInState(State.Ready)) {

            if (!stateMachine.isInState(State.Error)) {
                if (!NetworkHelper.isConnected(activity!!)) {
                    Log.i(msgTag, "fire error")
                    stateMachine.fire(errorTrigger, getString(R.string.network_error))
                }
            }
        }
    }

    /**
     * Unit and range changes both rebuild labels and meter scale through updateUnit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChangeUnitEvent) {
        updateUnit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ChangeSpeedRangeEvent) {
        updateUnit()
    }

    /**
     * Reads the live list it is given, so its count grows as samples are added. Each point's x is
     * its index, and its y is the sample converted from Long to Float.
     */
    class SpeedSparkAdapter(data: ArrayList<Long>) : SparkAdapter() {

        private val yData: ArrayList<Long> = data

        override fun getCount(): Int {
            return yData.size
        }

        override fun getItem(index: Int): Any {
            return yData[index]
        }

        override fun getY(index: Int): Float {
            return yData[index].toFloat()
        }
    }
}
