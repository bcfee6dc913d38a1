/*
 * Stores each received bitmap in the shared frame state, replacing the previous frame for readers.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private class RfbFrameUpdate(private val frame: MutableState<ImageBitmap?>) : (ImageBitmap) -> Unit {
    override fun invoke(bitmap: ImageBitmap) {
        frame.value = bitmap
    }
}
