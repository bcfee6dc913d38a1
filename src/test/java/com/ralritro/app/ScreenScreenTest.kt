/*
 * Drives MainActivity against the desktop from startDesktop through the screen feature: the
 * monitor picker, switching monitors, taps and drags on the image, and leaving the screen. Each
 * step that waits on network work polls for up to 10 seconds with waitUntil. tearDown disconnects
 * Session before closing the desktop.
 */
package com.ralritro.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.ralritro.app.net.Session
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val desk = startDesktop()

    @After
    fun tearDown() {
        Session.disconnect()
        desk.close()
    }

    private fun waitForImage() = rule.waitUntil(10_000) {
        rule.onAllNodesWithContentDescription("Ekran računara").fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun chosenMonitorIsShownTapsReachItAndLeavingStopsVnc() {
        desk.connect()
        rule.onNodeWithText("Ekran").performClick()
        waitForImage()
        rule.onNodeWithText("Svi ekrani").assertIsDisplayed()
        rule.onNodeWithText("Ekran 1").assertIsDisplayed()
        rule.onNodeWithText("Ekran 2").performClick()
        waitForImage()
        // The labels Ekran 1 and Ekran 2 count from one, while vnc_start carries indices from
        // zero: opening the screen asks for 0 and the switch asks for 1.
        assertEquals(listOf(0, 1), desk.received("vnc_start").map { it["monitor"]!!.jsonPrimitive.int })
        rule.onNodeWithContentDescription("Ekran računara").performClick()
        // A tap is a press with mask 1 (the first button) and a release with mask 0 at the same
        // point, hence the two events.
        rule.waitUntil(10_000) { desk.pointerEvents.size >= 2 }
        // The cursor starts in the middle of monitor 1's 32x24 frame.
        assertEquals(listOf(Triple(16, 12, 1), Triple(16, 12, 0)), desk.pointerEvents)
        // A drag moves the cursor with no button held.
        rule.onNodeWithContentDescription("Ekran računara").performTouchInput { swipeRight() }
        // Waits until the drag has carried the cursor more than 8 pixels right of its start at 16.
        rule.waitUntil(10_000) { desk.pointerEvents.last().first > 24 }
        assertEquals(setOf(0), desk.pointerEvents.drop(2).map { it.third }.toSet())
        rule.onNodeWithContentDescription("nazad").performClick()
        rule.waitUntil(10_000) { desk.received("vnc_stop").isNotEmpty() }
    }
}
