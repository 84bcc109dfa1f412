/*
 * A singleton factory function that returns a new java.util.Timer on every call.
 */
package printer

import java.util.Timer

object TimerFactory:Function0<Timer> {
    override fun invoke(): Timer {
        return Timer()
    }

}
