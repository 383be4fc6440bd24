/*
 * Drives a location-mocking screen: a place search through the platform Geocoder, and a toggle
 * that starts or stops a GPS test provider fed with the chosen place. Search results come back on
 * the Geocoder's callback and are handed to the main thread through mainHandler as TaggedTask
 * posts, while start() runs on the single worker thread and posts its StartOutcome back the same
 * way. Starting needs a chosen target and either a cached session or a successful
 * DeviceAuth.authorize. The heartbeat tasks read isMocking, tickTask and tickCount, call
 * pushLocation while mocking, and call stopMocking when the token is refused.
 */
package com.ghostmapx.app

import android.app.Activity
import android.location.Address
import android.location.Criteria
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import unnamed.DeviceAuth
import unnamed.SearchItem
import unnamed.StartOutcome
import unnamed.TaggedTask
import unnamed.TickTask

/** The location-mocking screen: place search, and mocking behind the device authorization. */
class MainActivity : Activity() {
    /**
     * All UI results, from search callbacks and from the worker, go through this handler so views
     * are only touched on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One thread, so start() and the heartbeat's token checks (ContextTask hands them to this
     * executor) run one at a time in submission order.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var geocoder: Geocoder
    lateinit var searchResultsList: ListView
    lateinit var statusText: TextView
    lateinit var mockButton: Button
    lateinit var loading: ProgressBar
    /**
     * The heartbeat tasks check this flag and return early once it is false.
     */
    var isMocking = false
    var tickCount = 0
    var tickTask: TickTask? = null
    /**
     * The chosen place; pushLocation needs it to be set.
     */
    var target: SearchItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        geocoder = Geocoder(this)
        searchResultsList = findViewById(R.id.searchResultsList)
        statusText = findViewById(R.id.statusText)
        mockButton = findViewById(R.id.mockButton)
        loading = findViewById(R.id.loading)
        val searchInput = findViewById<EditText>(R.id.searchInput)
        findViewById<Button>(R.id.searchButton).setOnClickListener { search(searchInput.text.toString()) }
        // The list's tag must hold the same List<SearchItem> whose rows are shown, so the clicked
        // position indexes straight into it.
        searchResultsList.setOnItemClickListener { _, _, position, _ ->
            @Suppress("UNCHECKED_CAST")
            target = (searchResultsList.tag as List<SearchItem>)[position]
            searchResultsList.visibility = View.GONE
            updateStatus()
        }
        mockButton.setOnClickListener {
            if (isMocking) {
                stopMocking()
            } else {
                // Disables the button until the outcome arrives, so a second tap cannot queue a
                // second start.
                setLoading(true)
                worker.execute {
                    // Any exception, such as the SecurityException that addTestProvider throws
                    // when the app is not allowed to mock locations, becomes a failed outcome
                    // carrying its message, so an outcome is always posted back.
                    val outcome = try {
                        start()
                    } catch (e: Exception) {
                        StartOutcome(false, e.message)
                    }
                    mainHandler.post(TaggedTask(this, 5, outcome))
                }
            }
        }
        updateStatus()
    }

    private fun search(query: String) {
        // A blank query skips the Geocoder and posts an empty list, which takes the same path as a
        // search with no hits.
        if (query.isBlank()) {
            mainHandler.post(TaggedTask(this, 6, emptyList<SearchItem>()))
            return
        }
        geocoder.getFromLocationName(query, 5, object : Geocoder.GeocodeListener {
            override fun onGeocode(addresses: MutableList<Address>) {
                val items = addresses.map { SearchItem(it.getAddressLine(0), it.latitude, it.longitude) }
                mainHandler.post(TaggedTask(this@MainActivity, 6, items))
            }

            override fun onError(errorMessage: String?) {
                mainHandler.post(TaggedTask(this@MainActivity, 7, IOException(errorMessage)))
            }
        })
    }

    /** Runs on [worker]: the chosen place, then the licence gate, then the mock provider. */
    private fun start(): StartOutcome {
        // Checked before any authorization, so no auth request is made without a place.
        if (target == null) return StartOutcome(false, "请先搜索并选择地点")
        if (!DeviceAuth.hasValidSession()) {
            // A cached valid session skips this call; otherwise each attempt uses a fresh nonce,
            // and a result marked invalidate also wipes the stored device authorization.
            val result = DeviceAuth.authorize(this, packageManager, packageName, null, DeviceAuth.generateNonce())
            if (!result.success) {
                if (result.invalidate) DeviceAuth.clearAuth(this)
                return StartOutcome(false, result.message)
            }
        }
        // Runs on the worker thread, not the main thread.
        startMocking()
        return StartOutcome(true, null)
    }

    private val locationManager get() = getSystemService(LocationManager::class.java)

    @Suppress("DEPRECATION")
    fun startMocking() {
        // Registers the GPS test provider (no network, satellite or cell requirement, no cost;
        // altitude, speed and bearing supported).
        locationManager.addTestProvider(
            LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true,
            Criteria.POWER_LOW, Criteria.ACCURACY_FINE,
        )
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
        pushLocation()
    }

    fun pushLocation() {
        // Throws if no place is chosen; start() checks this first.
        val place = target!!
        // Time, elapsed realtime and accuracy are all set because LocationManager rejects a test
        // location that lacks any of them.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place.latitude
            longitude = place.longitude
            accuracy = 1f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location)
    }

    fun stopMocking() {
        // Cleared before anything else, so a heartbeat task that is already queued returns without
        // pushing a location.
        isMocking = false
        // Cancels the next scheduled tick, if one is pending.
        tickTask?.let { mainHandler.removeCallbacks(it) }
        locationManager.removeTestProvider(LocationManager.GPS_PROVIDER)
        updateMockButton(false)
        updateStatus()
    }

    fun setLoading(on: Boolean) {
        loading.visibility = if (on) View.VISIBLE else View.GONE
        mockButton.isEnabled = !on
    }

    fun updateMockButton(on: Boolean) {
        mockButton.text = if (on) "停止模拟" else "开始模拟"
    }

    fun updateStatus() {
        // For example, "模拟中 · 东门 · 心跳 3" while mocking the place 东门 after three heartbeats.
        statusText.text = (if (isMocking) "模拟中" else "未模拟") + " · " +
            (target?.label ?: "未选择地点") + " · 心跳 $tickCount"
    }
}
