/*
 * On each timer tick, launches a connect run on the owner's IO scope when missions are queued.
 */
package app.mission

import android.util.Log

import kotlinx.coroutines.launch

import printer.ConnectLauncher
import printer.Printer

import java.util.TimerTask

class MissionTimerTask(private val owner: Printer) : TimerTask() {
    override fun run() {
        // 如果队列不为空, 就执行下一个任务
        if (!owner.hasNoMissions()) {
            // The job is kept in connectJob, so no new run starts while that field stays non-null.
            if (owner.connectJob == null) {
                owner.connectJob = owner.scope.launch { ConnectLauncher(owner).launch() }
            }
        } else {
            if (owner.logEnabled) {
                Log.d(owner.tag, "don't have mission")
            }
        }
    }
}
