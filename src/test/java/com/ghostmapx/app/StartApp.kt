/*
 * Shared helpers for the activity tests, plus a scripted driver that replays a list of UI steps
 * and prints the visible screen after each one. Steps come from the steps system property; every
 * step ends with settle, then the step, the visible text views and list rows, and the latest toast
 * are printed. Places given with place= build up one list that the shadow Geocoder answers every
 * later search with.
 */
package com.ghostmapx.app

import android.location.Address
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Waits for what the activity's worker was given, then runs the main looper. */
fun settle(activity: MainActivity) {
    // The worker has one thread and runs tasks in order, so waiting for an empty task means every
    // task submitted earlier has finished; idling the looper then runs what they posted.
    activity.worker.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** An address for the geocoder to answer with, whose line 0 is [label]. */
fun address(label: String, lat: Double, lng: Double) =
    Address(Locale.getDefault()).apply { setAddressLine(0, label); latitude = lat; longitude = lng }

/**
 * The host's part: launches MainActivity under Robolectric, then carries out the steps in the
 * system property `steps` (`ID=TEXT`, `ID`, `row=N`, `place=LABEL@LAT,LNG`, `wait=SECONDS`).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val places = ArrayList<Address>()
        // For example "searchInput=门;searchButton;row=0;wait=6" gives four steps; blank parts
        // between semicolons are dropped.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = step.substringBefore('=')
            // A step without '=' gets an empty value.
            val value = step.substringAfter('=', "")
            when {
                name == "place" -> {
                    val (lat, lng) = value.substringAfter('@').split(',').map { it.trim().toDouble() }
                    places += address(value.substringBefore('@'), lat, lng)
                    shadowOf(activity.geocoder).setFromLocation(places)
                }
                // wait=1.5 advances the main looper's clock by 1500 ms, running the tasks that
                // fall due on the way.
                name == "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((value.toDouble() * 1000).toLong()))
                name == "row" -> activity.searchResultsList.performItemClick(null, value.toInt(), 0)
                '=' in step -> activity.findViewById<TextView>(id(activity, name)).text = value
                else -> activity.findViewById<View>(id(activity, name)).performClick()
            }
            settle(activity)
            println("> $step")
            show(activity.window.decorView)
            println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /**
     * Looks up a view id by its resource name; an unknown name gives 0, and the step then fails on
     * the missing view.
     */
    private fun id(activity: MainActivity, name: String) = activity.resources.getIdentifier(name, "id", activity.packageName)

    private fun show(view: View) {
        // Hidden views are skipped together with everything inside them.
        if (!view.isShown) return
        // ListView is checked before ViewGroup because it is one; Buttons and EditTexts are
        // TextViews and print their text.
        when (view) {
            is ListView -> for (i in 0 until (view.adapter?.count ?: 0)) println("  row $i: ${view.adapter.getItem(i)}")
            is TextView -> println("  ${view.javaClass.simpleName}: ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
