package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A decoded image together with its original encoded bytes. */
internal class DecodedImage(val bytes: ByteArray, val bitmap: ImageBitmap)
