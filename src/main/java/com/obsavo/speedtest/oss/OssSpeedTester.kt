/*
 * Measures network speed against storage buckets: it loads a bucket list over HTTP, times a HEAD
 * request to each endpoint to pick the fastest, then measures download and upload throughput
 * against that bucket. The shared singleton holds the bucket list, the chosen bucket, the storage
 * client and the last measured speeds, so the calls must run in order: getInstance, fetchBuckets,
 * selectBestBucket, then either measurement. Each step reports back through a callback on a worker
 * or library thread. Both measurements run two transfers in parallel, sample the byte counters
 * every 50 ms and stop after 10 seconds.
 */
package com.obsavo.speedtest.oss

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.obsavo.speedtest.R
import com.obsavo.speedtest.util.NetworkHelper
import com.obsavo.speedtest.model.Bucket
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.concurrent.Semaphore

class OssSpeedTester {
  companion object {
    @SuppressLint("StaticFieldLeak")
    val instance = OssSpeedTester()

    /**
     * Configures the storage client only while the stored context is null, so every later call
     * returns the same instance with its first context and client.
     */
    @Synchronized
    fun getInstance(context: Context?): OssSpeedTester {
      instance.apply {
        if (null == this.context) {
          this.context = context

          val configuration = ClientConfiguration().apply {
            setConnectionTimeout(15 * 1000)
            // Allows at most five concurrent requests and two retries per failed request, with a
            // 15-second connection timeout.
            setMaxConcurrentRequest(5)
            setMaxErrorRetry(2)
          }

          oss = OSSClient(
              context,
              "http://oss-cn-hangzhou.aliyuncs.com",
              OSSAuthCredentialsProvider("https://speedtest.example:3000"),
              configuration)
        }
      }

      return instance
    }
  }

  private val logTag = "OssHelper"

  private var context: Context? = null
  private lateinit var oss: OSS

  /**
   * Filled by fetchBuckets; selectBestBucket reads it and sorts it in place.
   */
  private val buckets = ArrayList<Bucket>()

  /**
   * Set only when selectBestBucket finds a reachable bucket; reading it before that throws because
   * it is lateinit.
   */
  lateinit var bestBucket: Bucket

  /**
   * Speeds are kept in KiB per second and hold the last sample taken by the observer thread.
   */
  private var downloadSpeed = 0L
  private var uploadSpeed = 0L

  fun fetchBuckets(listener: (Boolean, String?) -> Unit) {
    Fuel.get("https://speedtest.example:3000/static/bucket.json").responseJson(
        ListBucketsCallback(listener))
  }

  /**
   * Parses the bucket JSON on success, or reports a localized message on failure, choosing a
   * network error over a server error when the device is offline.
   */
  private inner class ListBucketsCallback(private val listener: (Boolean, String?) -> Unit)
    : (Request, Response, Result<FuelJson, FuelError>) -> Unit {
    override fun invoke(request: Request,
                        response: Response,
                        result: Result<FuelJson, FuelError>) {
      val (data, error) = result

      if (null == error) {
        // A success without an object body throws here because of the non-null assertion.
        val json = data?.obj()!!

        json.apply {
          val bucketList = json.getJSONArray("buckets")

          // Clearing first means a repeated fetch replaces the list instead of adding duplicate
          // buckets.
          buckets.clear()

          for (i in 0 until bucketList.length()) {
            val b = bucketList.getJSONObject(i)

            val bucket = Bucket().apply {
              endpoint = b.getString("endpoint")
              name = b.getString("name")
              link = b.getString("link")
            }

            buckets.add(bucket)
          }
        }

        listener(true, null)
      } else {
        var msg = context?.getString(R.string.server_error)

        if (!NetworkHelper.isConnected(context!!)) {
          msg = context?.getString(R.string.network_error)
        }

        listener(false, msg)
      }
    }
  }

  fun selectBestBucket(callback: (success: Boolean) -> Unit) {
    val concurrentTaskCount = buckets.size
    // One permit per bucket, so the loop below never blocks; each PingTask returns its permit when
    // it finishes.
    val semaphore = Semaphore(concurrentTaskCount, true)
    val threadList = ArrayList<Thread>()

    buckets.forEach { bucket ->
      semaphore.acquire()

      val thread = Thread(PingTask(bucket, semaphore))
      thread.start()
      threadList.add(thread)
    }

    val waitingThread = Thread {
      // Taking every permit at once blocks until all pings have released theirs. With an empty
      // list this returns at once and the callback gets false.
      semaphore.acquire(buckets.size)

      buckets.sortWith(BucketComparator.instance)

      val filteredBucketList = ArrayList<Bucket>()

      buckets.forEach { bucket ->
        Log.i(logTag, "${bucket.name} httpTimeTaken: ${bucket.httpTimeTaken}")

        // Drops failed pings, which are marked Long.MAX_VALUE, and zero timings. After the
        // ascending sort the first remaining bucket has the lowest time.
        if (bucket.httpTimeTaken > 0 && bucket.httpTimeTaken < Long.MAX_VALUE) {
          filteredBucketList.add(bucket)
        }
      }

      val bestBucket = filteredBucketList.firstOrNull()

      Log.i(logTag, "bestBucket: ${bestBucket?.endpoint}")

      if (bestBucket != null) {
        this.bestBucket = bestBucket

        callback(true)
      } else {
        callback(false)
      }
    }

    waitingThread.start()
  }

  private class BucketComparator private constructor() : Comparator<Bucket> {
    companion object {
      val instance = BucketComparator()
    }

    override fun compare(lhs: Bucket, rhs: Bucket): Int {
      return this.compareHttpTime(lhs, rhs)
    }

    /**
     * Orders buckets by ascending ping time; failed buckets sort last.
     */
    fun compareHttpTime(lhs: Bucket, rhs: Bucket): Int {
      val v1 = lhs.httpTimeTaken
      val v2 = rhs.httpTimeTaken

      return when {
        v1 < v2 -> -1
        v1 == v2 -> 0
        else -> 1
      }
    }
  }

  private class PingTask(private val bucket: Bucket,
                         private val semaphore: Semaphore) : Runnable {
    /**
     * Times one HEAD request, from opening the connection until the status code is read, in
     * milliseconds.
     */
    override fun run() {
      val start = Date()

      try {
        val connection = URL("http://${bucket.endpoint}").openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 2 * 1000
        connection.connect()

        // Reading the response code makes the request run, so the timing covers a full round trip
        // and not only the connect.
        connection.responseCode
        val end = Date()

        bucket.httpTimeTaken = end.time - start.time
      } catch (e: Exception) {
        // Any failure, such as the 2-second connect timeout, marks the bucket so that the filter
        // leaves it out.
        bucket.httpTimeTaken = Long.MAX_VALUE
      }

      // Released on both success and failure, so the waiting thread in selectBestBucket is never
      // left short of a permit.
      semaphore.release()
    }
  }

  fun measureDownloadSpeed(callback: (speed: Long, completed: Boolean) -> Unit) {
    // One permit per download: each is taken before its request starts and returned by
    // DownloadCallback, so two free permits mean both downloads ended.
    val semaphore = Semaphore(2, true)
    // Each download writes only its own slot, and the observer adds up both slots.
    val readBytesOfAllThreads = LongArray(2, { 0L })

    val requestList = ArrayList<CancellableRequest>()
    // Synchronized because temp files are created from request threads while the observer deletes
    // them.
    val tempFiles = Collections.synchronizedList(ArrayList<File>())

    val startTime = Date()

    class DownloadCallback
      : (Request, Response, Result<ByteArray, FuelError>) -> Unit {
      override fun invoke(request: Request,
                          response: Response,
                          result: Result<ByteArray, FuelError>) {
        semaphore.release()

        Log.i(logTag, "doDownload response, result: $result.")
      }
    }

    class TempFileFactory : (Response, URL) -> File {
      override fun invoke(response: Response,
                          url: URL): File {
        return File.createTempFile("temp", ".tmp").also { tempFiles.add(it) }
      }
    }

    // Records the bytes read so far for one download, replacing its earlier value instead of
    // adding to it.
    class ProgressCallback(private val index: Int) : (Long, Long) -> Unit {
      override fun invoke(readBytes: Long, totalBytes: Long) {
        readBytesOfAllThreads[index] = readBytes
      }
    }

    repeat(2) { i ->
      semaphore.acquire()

      val request = Fuel.download(bestBucket.link)
          .destination(TempFileFactory())
          .progress(ProgressCallback(i))
          .response(DownloadCallback())

      requestList.add(request)
    }

    // loop to update download speed
    val observerThread = Thread {
      while (true) {
        Thread.sleep(50)

        val currentTime = Date().time
        val duration = currentTime - startTime.time

        val readBytes = readBytesOfAllThreads.sum()

        // Bytes times 1000 over milliseconds gives bytes per second, and dividing by 1024 gives
        // KiB/s. For example, 2,048,000 bytes after 1000 ms gives 2000.
        downloadSpeed = readBytes * 1000 / 1024 / duration

        callback(downloadSpeed, false)

        // Two free permits mean both downloads have called back; otherwise the loop keeps sampling
        // until 10 seconds have passed.
        val taskFinished = semaphore.availablePermits() == 2

        if (!taskFinished) {
          // still running
          if (duration >= 10000) {
            // time is up, stop the running tasks
            for (request in requestList) {
              request.cancel()
            }

            break
          }
        } else {
          // finished
          break
        }
      }

      // Reports completion only once both permits are back; the downloaded files are not kept.
      semaphore.acquire(2)
      tempFiles.forEach { it.delete() }

      callback(downloadSpeed, true)
    }

    observerThread.start()
  }

  fun measureUploadSpeed(listener: (speed: Long, completed: Boolean) -> Unit) {
    val semaphore = Semaphore(2, true)
    val readBytesOfAllThreads = LongArray(2, { 0L })

    val taskList = Collections.synchronizedList(ArrayList<OSSAsyncTask<PutObjectResult>>())
    val startTime = Date()

    // Each upload runs on its own thread and blocks in waitUntilFinished, so the permit is
    // returned only when that put ends.
    repeat(2) { index ->
      val uploadThread = Thread {
        semaphore.acquire() // wait until a permit released

        // Both uploads send the same 5 MiB buffer to the best bucket under separate keys, one per
        // thread index.
        val putObj = PutObjectRequest(
            bestBucket.name,
            "speedtest_upload_$index",
            buffer)

        // Stores the bytes sent so far for this upload in its own slot, which the observer reads.
        putObj.progressCallback = OSSProgressCallback<PutObjectRequest> { _, currentSize, _ ->
          readBytesOfAllThreads[index] = currentSize
        }

        val task = oss.asyncPutObject(putObj, null)
        taskList.add(task)
        task.waitUntilFinished()

        semaphore.release()
      }

      uploadThread.start()
    }

    // loop to update upload speed
    val observerThread = Thread {
      while (true) {
        Thread.sleep(50)

        val currentTime = Date().time
        val duration = currentTime - startTime.time

        val readBytes = readBytesOfAllThreads.sum()
        // Uses the same KiB/s formula as the download loop, based on bytes sent since startTime.
        uploadSpeed = readBytes * 1000 / 1024 / duration

        listener(uploadSpeed, false)

        val taskFinished = semaphore.availablePermits() == 2

        if (!taskFinished) {
          // still running
          if (duration >= 10000) {
            for (task in taskList) {
              task.cancel()
            }

            break
          }
        } else {
          // finished
          Log.i(logTag, "all upload task finished")

          break
        }
      }

      // Blocks until both upload threads have returned their permits, so the final value is
      // reported only after the uploads end or are cancelled.
      semaphore.acquire(2) // wait for two permits (two tasks end)

      listener(uploadSpeed, true)
    }

    observerThread.start()
  }

  /**
   * Filled with 0x1 bytes; the class allocates it when it is created and uses it only as the
   * upload payload.
   */
  private val buffer = ByteArray(5 * 1024 * 1024, { 0x1 })
}
