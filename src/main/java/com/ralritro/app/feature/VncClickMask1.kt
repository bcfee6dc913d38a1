/*
 * Handles a tap by calling click with the shared cursor state and button mask 1. The tap offset
 * itself goes unused, so the position comes from curX and curY.
 */
package com.ralritro.app.feature

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import com.ralritro.app.vnc.RfbClient

private class VncClickMask1(private val rfb: RfbClient?, private val img: ImageBitmap, private val curX: MutableState<Float>, private val curY: MutableState<Float>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // RFB button mask 1: left button
        click(rfb, img, curX, curY, 1)
    }
}
