/*
 * Reads an image file into an ImageAsset and rejects files over 10 MB, formats other than PNG or
 * JPEG, and images over 16 million pixels, each with a localized message. Only the width and
 * height of the first image are read, and pixels are never decoded. The asset keeps the original
 * file bytes.
 */
package com.talvitia.desktop.settings

import com.talvitia.desktop.locale.localize
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

object ImageLoader {
    fun load(path: Path): ImageAsset {
        val maxBytes = 10 * 1024 * 1024
        // Reads one byte past the limit so oversized files can be detected.
        val bytes = Files.newInputStream(path).use { it.readNBytes(maxBytes + 1) }
        // Failures throw IllegalArgumentException. A file of exactly 10,485,760 bytes passes.
        require(bytes.size <= maxBytes) { localize("Выберите изображение размером до 10 МБ", "Choose an image of up to 10 MB") }

        val stream = checkNotNull(ImageIO.createImageInputStream(ByteArrayInputStream(bytes))) {
            localize("Не удалось прочитать изображение", "Could not read the image")
        }
        stream.use {
            // Only the first matching reader is tried, and the finally block disposes it even when
            // a check fails.
            val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull()
                ?: throw IllegalArgumentException(localize("Выберите изображение PNG или JPEG", "Choose a PNG or JPEG image"))
            try {
                require(reader.formatName.lowercase() in setOf("png", "jpeg", "jpg")) {
                    localize("Поддерживаются PNG и JPEG", "PNG and JPEG are supported")
                }
                reader.setInput(stream)
                val width = reader.getWidth(0)
                val height = reader.getHeight(0)
                // The Long product avoids Int overflow. For example, 1293 × 647 = 836,571 pixels
                // passes, while 5000 × 4000 = 20,000,000 fails.
                require(width > 0 && height > 0 && width.toLong() * height <= 16_000_000L) {
                    localize(
                        "Изображение слишком большое. Рекомендуемый размер — 1293 × 647 пикселей",
                        "The image is too large. Recommended size is 1293 × 647 pixels"
                    )
                }
                return ImageAsset(path.fileName.toString(), width, height, bytes)
            } finally {
                reader.dispose()
            }
        }
    }
}
