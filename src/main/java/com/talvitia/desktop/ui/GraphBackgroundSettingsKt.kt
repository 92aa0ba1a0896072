/*
 * Lets the user pick a PNG or JPEG file and shows its name, pixel size and a faint preview on a
 * canvas with the recommended background proportions. The composable keeps four remembered values:
 * the loaded asset, its decoded bitmap, a loading flag and an error message. The button handler
 * changes them in a fixed order. chooseImageFile suspends while a Swing file dialog runs on the
 * event dispatch thread. The file is then loaded through ImageLoader and decoded on the IO
 * dispatcher, and drawScaledPreview paints the bitmap under a grid.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.io.ByteArrayInputStream
import java.nio.file.Path

import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import com.talvitia.desktop.settings.ImageAsset
import com.talvitia.desktop.settings.ImageLoader
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GraphBackgroundSettings() {
    // The scope is tied to the composition, so leaving this screen cancels a pending pick or load.
    val scope = rememberCoroutineScope()
    // imageInfo and previewBitmap are set together after a successful load and cleared together by
    // Reset; imageInfo alone decides whether the details and canvas are shown.
    var imageInfo by remember { mutableStateOf<ImageAsset?>(null) }
    var previewBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Text(
        text = localize(
            "Рекомендуемый размер: 1293 × 647 пикселей. PNG или JPEG, до 10 МБ.",
            "Recommended size: 1293 × 647 pixels. PNG or JPEG, up to 10 MB.",
        ),
        color = DesktopTheme.onErrorColor,
        fontSize = 12.sp,
    )

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Button(
            onClick = {
                scope.launch {
                    // The active window is read before the dialog opens and becomes its parent; it
                    // is null when no window of the application has focus.
                    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
                    // The flag stays set for the whole pick-and-load, so the disabled button
                    // cannot open a second dialog, and any old error is cleared first.
                    isLoading = true
                    error = null
                    try {
                        val imageFile = chooseImageFile(owner)
                        // A null path means the dialog was cancelled, and the previously shown
                        // image is kept.
                        if (imageFile != null) {
                            // Reading and decoding both run on the IO dispatcher; the state is
                            // assigned only after both succeed, so a failed decode leaves the old
                            // image in place.
                            val (imageData, bitmap) = withContext(Dispatchers.IO) {
                                val imageData = ImageLoader.load(imageFile)
                                // The bitmap is decoded from the bytes ImageLoader returned, not
                                // from the file again, so the preview matches the loaded asset.
                                imageData to ByteArrayInputStream(imageData.bytes).use { inputStream ->
                                    loadImageBitmap(inputStream)
                                }
                            }
                            imageInfo = imageData
                            previewBitmap = bitmap
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown instead of being shown as an error; the finally
                        // block still clears the loading flag.
                        throw e
                    } catch (exception: Exception) {
                        // Failures from the dialog, the loader or the decoder all end here, and
                        // the exception message is preferred over the generic text.
                        error = exception.message ?: localize(
                            "Не удалось открыть изображение",
                            "Could not open the image",
                        )
                    } finally {
                        isLoading = false
                    }
                }
            },
            enabled = !isLoading,
        ) {
            Text(
                text = if (isLoading) localize("Загрузка…", "Loading…")
                else localize("Выбрать для предпросмотра", "Choose for preview"),
            )
        }
        // Reset appears only after an image has been loaded.
        if (imageInfo != null) {
            TextButton(
                onClick = {
                    imageInfo = null
                    previewBitmap = null
                    error = null
                },
            ) {
                Text(localize("Сбросить", "Reset"))
            }
        }
    }

    error?.let {
        Text(it, color = DesktopTheme.dividerColor, fontSize = 12.sp)
    }

    imageInfo?.let { desktopImageData ->
        Text(
            text = desktopImageData.name + " · " + desktopImageData.width.toString() + " × " + desktopImageData.height.toString() + " px",
            color = DesktopTheme.onErrorColor,
            fontSize = 11.sp,
        )
        if (!desktopImageData.hasRecommendedAspect) {
            Text(
                localize(
                    "Пропорции отличаются: картинка впишется целиком, по краям останется свободное место.",
                    "The proportions differ: the image will fit entirely with free space at the edges.",
                ),
                color = DesktopTheme.onErrorColor,
                fontSize = 11.sp,
            )
        }

        Canvas(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                // 1293 × 647, the recommended background size
                .aspectRatio(1.9984545f)
                .background(DesktopTheme.backgroundColor, RoundedCornerShape(8.dp)),
        ) {
            drawScaledPreview(previewBitmap = previewBitmap)
        }
        Text(
            text = localize(
                "Предпросмотр с прозрачностью фона, как в графике.",
                "Preview with background transparency, as in the graph.",
            ),
            color = DesktopTheme.onErrorColor,
            fontSize = 11.sp,
        )
    }
}

/**
 * Suspends until the dialog closes and returns the chosen path, or null when it is dismissed; the
 * dialog is built and shown on the event dispatch thread via invokeLater.
 */
private suspend fun chooseImageFile(parent: Component?): Path? = suspendCancellableCoroutine { continuation ->
    SwingUtilities.invokeLater {
        // Skips opening the dialog if the caller was cancelled before the queued task ran.
        if (continuation.isActive) {
            // runCatching turns a dialog failure into a failed Result, so resumeWith rethrows it
            // in the caller's catch block.
            val result = runCatching {
                val chooser = JFileChooser().apply {
                    dialogTitle = localize("Предпросмотр фона графика", "Graph background preview")
                    fileFilter = FileNameExtensionFilter(
                        localize("Изображения PNG и JPEG", "PNG and JPEG images"),
                        "png", "jpg", "jpeg",
                    )
                    // Only the PNG/JPEG filter is offered; it matches by file extension alone.
                    isAcceptAllFileFilterUsed = false
                }
                if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath()
                else null
            }
            // Checked again because the caller may be cancelled while the modal dialog is open.
            if (continuation.isActive) {
                continuation.resumeWith(result)
            }
        }
    }
}

private fun DrawScope.drawScaledPreview(
    previewBitmap: ImageBitmap?,
) {
    // The image is fitted entirely and centred, drawn faintly as in the graph
    previewBitmap?.let { bitmap ->
        val scale = minOf(size.width / bitmap.width, size.height / bitmap.height)
        // A minimum of 1 keeps a very thin image from getting a zero-sized target.
        val width = (bitmap.width * scale).toInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).toInt().coerceAtLeast(1)
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(((size.width - width) / 2).toInt(), ((size.height - height) / 2).toInt()),
            dstSize = IntSize(width, height),
            alpha = 0.12f,
        )
    }
    // Four lines in each direction at fifths of the size split the canvas into a 5×5 grid; a width
    // of 500 puts vertical lines at 100, 200, 300 and 400.
    repeat(4) { index ->
        val x = size.width * (index + 1) / 5
        val y = size.height * (index + 1) / 5
        drawLine(
            color = DesktopTheme.secondaryVariantColor,
            start = Offset(0f, y),
            end = Offset(size.width, y),
        )
        drawLine(
            color = DesktopTheme.secondaryVariantColor,
            start = Offset(x, 0f),
            end = Offset(x, size.height),
        )
    }
}
