/*
 * Supplies a fresh, empty LinkedBlockingDeque on each call, for use as a lazy initializer.
 */
package app.mission

import java.util.concurrent.LinkedBlockingDeque

class MissionQueueFactory : () -> LinkedBlockingDeque<Mission> {
    override fun invoke(): LinkedBlockingDeque<Mission> {
        return LinkedBlockingDeque()
    }
}
