/*
 * Turns touch drags into relative cursor motion on the remote framebuffer, like a trackpad. Each
 * drag delta is converted from box pixels to framebuffer pixels and multiplied by sens. The result
 * is clamped inside the image and sent as a pointer event with no buttons held. The cursor
 * position lives in curX and curY, which this handler shares with the click handlers.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize
import com.ralritro.app.net.ConnectionLog
import com.ralritro.app.vnc.RfbClient

private class VncDragHandler(
    private val img: ImageBitmap,
    private val rfb: RfbClient?,
    private val sens: Float,
    private val curX: MutableState<Float>,
    private val curY: MutableState<Float>,
    private val boxSize: MutableState<IntSize>,
    private val dragLogged: MutableState<Boolean>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other gesture handlers from acting on it. ensureCursor runs
        // before curX and curY are read.
        change.consume(); ensureCursor(img, curX, curY)
        // Scale from framebuffer pixels to on-screen box pixels
        val s = minOf(boxSize.value.width.toFloat() / img.width, boxSize.value.height.toFloat() / img.height)
        // Logs only the first drag while dragLogged stays true.
        if (!dragLogged.value) { dragLogged.value = true; ConnectionLog.info("VNC: drag rfb=${rfb != null} box=${boxSize.value.width}x${boxSize.value.height} fb=${img.width}x${img.height} scale=$s") }
        // Before layout sets boxSize, s is 0, and dividing by it would make the deltas infinite,
        // so the move is skipped.
        if (s > 0f) {
            // Example: a 1080x1920 box over a 1920x1080 framebuffer gives s = min(0.5625, 1.78) =
            // 0.5625. A 9 px drag with sens 1 then moves 16 framebuffer pixels.
            curX.value = (curX.value + dragAmount.x / s * sens).coerceIn(0f, (img.width - 1).toFloat())
            curY.value = (curY.value + dragAmount.y / s * sens).coerceIn(0f, (img.height - 1).toFloat())
            // Coordinates are truncated to Int, and mask 0 means a move with no button pressed.
            rfb?.pointer(curX.value.toInt(), curY.value.toInt(), 0)
        }
    }
}
