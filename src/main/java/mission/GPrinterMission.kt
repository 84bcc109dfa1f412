/*
 * Wraps a Vector of printer commands as a mission. Equality and the hash code both follow the
 * command vector, so the two stay consistent.
 */
package mission

import app.mission.Mission

class GPrinterMission(val command: java.util.Vector<*>) :Mission(){

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GPrinterMission) return false
        if (command != other.command) return false
        return true
    }

    override fun hashCode(): Int {
        return command.hashCode()
    }

    override fun toString(): String {
        return "GPrinterMission(command=$command)"
    }

}
