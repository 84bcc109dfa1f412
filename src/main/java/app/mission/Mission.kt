/*
 * Base type for queued missions: holds an id, an index and a mutable count, always reports itself
 * active, and prints those fields.
 */
package app.mission

abstract class Mission {

    val id: String = ""
    val index: Int = 1
    var count: Int = 1
    val active: Boolean
        get() = true

    override fun toString(): String {
        return StringBuilder()
            .append(", id='").append(id).append('\'')
            .append(", index=").append(index)
            .append(", count=").append(count)
            .append(')')
            .toString()
    }

}
