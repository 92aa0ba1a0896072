/*
 * Wraps raw image bytes with the file name and pixel size.
 */
package com.talvitia.desktop.settings

class ImageAsset(
    val name: String,
    val width: Int,
    val height: Int,
    val bytes: ByteArray
) {
    /**
     * Cross-multiplies in Long, so only an exact 1293:647 ratio matches and Int cannot overflow.
     */
    val hasRecommendedAspect: Boolean get() = width.toLong() * 647L == height.toLong() * 1293L
}
