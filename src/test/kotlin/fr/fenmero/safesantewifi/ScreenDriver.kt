/*
 * Wraps an activity built by Robolectric and reads it as a user sees it: views, texts, the network
 * list and the latest detail dialog. click and launch idle the main looper, running its pending
 * work so the screen shows posted updates before it is read.
 */
package fr.fenmero.safesantewifi

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user would, for the tests. */
class ScreenDriver(val activity: MainActivity) {

    /**
     * A missing id fails the test with a NullPointerException.
     */
    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    fun text(id: Int): String = view<TextView>(id).text.toString()

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /** Clicks a button and, when it runs on the worker, waits until the button is enabled again. */
    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
        // Polls every 20 ms for up to 60 s, idling each time so results posted back by the worker
        // are applied; a button never disabled ends the loop at once.
        val deadline = System.currentTimeMillis() + 60_000
        while (!view<View>(id).isEnabled) {
            if (System.currentTimeMillis() > deadline) fail("button $id still disabled")
            Thread.sleep(20)
            idle()
        }
    }

    /** Each row of the network list as "ssid | count | verdict". */
    fun rows(): List<String> {
        val list = view<RecyclerView>(R.id.recyclerView)
        // A fixed 1000 × 5000 layout gives the RecyclerView its row views before they are read;
        // rows past that height are not created.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.tvSsid, R.id.tvBssidCount, R.id.tvVerdict)
                .joinToString(" | ") { row.findViewById<TextView>(it)!!.text }
        }
    }

    /**
     * Reads children as laid out by the last rows() call.
     */
    fun row(index: Int): View = view<RecyclerView>(R.id.recyclerView).getChildAt(index)

    /** The detail dialog on screen: its title and each criterion row as "icon label: detail". */
    fun dialogRows(): Pair<String, List<String>> {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val criteria = dialog.findViewById<android.widget.LinearLayout>(R.id.llCriteria)!!
        val rows = (0 until criteria.childCount).map { criteria.getChildAt(it) }.map { row ->
            row.findViewById<TextView>(R.id.tvIcon)!!.text.toString() + " " +
                row.findViewById<TextView>(R.id.tvCriterionLabel)!!.text + ": " +
                row.findViewById<TextView>(R.id.tvCriterionDetail)!!.text
        }
        return dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() to rows
    }

    companion object {
        fun launch(): ScreenDriver {
            // Static callback state and toasts from an earlier test are cleared so each screen
            // starts fresh.
            ConnectedNetworkChecker.callbackWifiInfo = null
            ShadowToast.reset()
            return ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { idle() }
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    }
}
