/*
 * Holds a command outcome as a code and a message; code 0, which is the default, means success.
 */
package app.result

class CommandResult(var code: Int = 0) {

    var msg: String? = ""

    fun isSuccess(): Boolean {
        return code == 0
    }

    /**
     * Two results are equal only when both code and msg match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommandResult) return false
        if (code != other.code) return false
        if (msg != other.msg) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code
        // For example, code 2 with a null msg hashes to 62.
        result = 31 * result + (msg?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Result(code=$code, msg=$msg)"
    }

}
