package com.ralritro.app.feature

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralritro.app.net.ControlClient
import kotlin.math.roundToInt

internal suspend fun PointerInputScope.detectMouseDrag(control: ControlClient?, sens: Float) {
    // What rounding leaves of each event is carried into the next, so slow drags still move.
    var restX = 0f
    var restY = 0f
    detectDragGestures { change, drag ->
        change.consume()
        restX += drag.x * sens
        restY += drag.y * sens
        val dx = restX.roundToInt()
        val dy = restY.roundToInt()
        restX -= dx
        restY -= dy
        control?.mouseMove(dx, dy)
    }
}
