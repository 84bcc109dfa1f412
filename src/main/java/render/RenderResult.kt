/*
 * Carries the Base64 PNG, its pixel size and its raw byte count.
 */
package render

data class RenderResult(
    val imageBase64: String,
    val width: Int,
    val height: Int,
    val imageByteLength: Int,
)
