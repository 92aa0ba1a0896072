/*
 * Downloads a request's bytes through the stage channel, decodes them with Skia and stores the
 * result, or null, in a snapshot map keyed by request id.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.power.PowerResult
import com.talvitia.desktop.power.StageSession
import org.jetbrains.skia.Image

internal suspend fun requestLoaderAction(
    map: SnapshotStateMap<Int, DecodedImage?>,
    request: PowerResult,
    stage: StageSession,
) {
    // A failed download, a null payload or bytes that cannot be decoded each store null, so the
    // key is still set.
    map[request.id] = when (val outcome = stage.channel.download(request.id)) {
        is Outcome.Ok -> (outcome.value as ByteArray?)?.let { bytes ->
            runCatching {
                DecodedImage(bytes, Image.makeFromEncoded(bytes).toComposeImageBitmap())
            }.getOrNull()
        }
        else -> null
    }
}
