/*
 * Keeps a deque of missions and one shared timer that polls it. addMission appends to the tail
 * and, on the first call only, starts a Timer whose task receives this scheduler as a Printer. The
 * other methods read or drop the head.
 */
package app.mission

import android.util.Log

import app.printer.usb.ConnectCallback
import app.printer.usb.PrintCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import printer.Printer

import java.util.Timer
import java.util.concurrent.LinkedBlockingDeque

abstract class MissionScheduler(val tag: String) {

    var timer: Timer? = null

    var connectHandler: ConnectCallback? = null
    var printHandler: PrintCallback? = null

    val logEnabled: Boolean = true
    val maxMissions: Int = 5

    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    val missions: LinkedBlockingDeque<Mission> by lazy(MissionQueueFactory())

    fun addMission(mission: Mission) {
        missions.addLast(mission)

        if (timer != null) {
            if (logEnabled) {
                Log.d(tag, "timer is running")
            }
        } else {
            // The timer is not a daemon thread. Its first tick runs at once, then every 1000 ms.
            // Nothing here resets timer, so it starts only once per scheduler.
            timer = Timer("", false).apply {
                scheduleAtFixedRate(MissionTimerTask(this@MissionScheduler as Printer), 0, 1000)
            }
        }

        log("成功添加$mission")
    }

    fun hasNoMissions(): Boolean = missions.isEmpty()

    fun removeHeaderMission() {
        try {
            // removeFirst throws on an empty deque, and the catch turns that into a log line.
            missions.removeFirst()
        } catch (e: Exception) {
            log("removeHeaderMission failure = ${e.message}")
        }
    }

    fun peekMission(): Mission? = missions.peekFirst()

    fun log(msg: String) {
        if (logEnabled) Log.d(tag, msg)
    }
}
