/*
 * Exercises the feature screens reached from MainActivity's tiles while connected to the desk,
 * then checks the JSON events the desk received. All events share one socket and keep their order,
 * so a later event arriving shows every earlier one has arrived; flushWithLeftClick waits this
 * way. tearDown also sets Session.mouseSensitivity back to 1.5, since Session outlives each test.
 */
package com.ralritro.app

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ralritro.app.net.Session
import com.ralritro.stubs.DesktopStandIn
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeatureScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var desk: DesktopStandIn

    @Before
    fun setUp() {
        desk = startDesktop()
        // Each test starts connected, with the agent's commands already loaded.
        desk.connect()
    }

    @After
    fun tearDown() {
        Session.disconnect()
        Session.mouseSensitivity = 1.5f
        desk.close()
    }

    private fun open(tile: String) = rule.onNodeWithText(tile).performClick()
    /**
     * One string field from every event of a type, in arrival order.
     */
    private fun values(type: String, field: String) = desk.received(type).map { it[field]!!.jsonPrimitive.content }
    /**
     * Joins button and the double flag, e.g. {"button":"left","double":true} gives "lefttrue".
     */
    private fun clicks() = desk.received("click").map { it["button"]!!.jsonPrimitive.content + it["double"] }

    /** Sends the first click ("Levi klik") and waits for it: every event sent before it has arrived by then. */
    private fun flushWithLeftClick() {
        rule.onNodeWithText("Levi klik").performClick()
        // This click stays in later counts, which is why the click test waits for 5.
        waitFor { desk.received("click").size == 1 }
    }

    @Test
    fun trackpadMovesByDragTimesSensitivityClicksAndButtonsClick() {
        open("Miš")
        // Sets the sensitivity slider to 3 through its semantics action.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        assertEquals(3f, Session.mouseSensitivity)
        // 20 moves of 10 px drag 200 px to the right.
        rule.onNodeWithTag("trackpad").performTouchInput { down(center); repeat(20) { moveBy(Offset(10f, 0f)) }; up() }
        flushWithLeftClick()
        val dx = desk.received("mouse_move").sumOf { it["dx"]!!.jsonPrimitive.int }
        // 200 px times 3 is 600; the touch slop used before dragging starts takes some off, hence
        // 500..600.
        assertTrue("dx sum $dx", dx in 500..600) // 200 px, less the touch slop, times 3
        rule.onNodeWithTag("trackpad").performTouchInput { click() }
        // Moving the clock keeps this tap and the next from joining into one double tap.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithTag("trackpad").performTouchInput { doubleClick() }
        rule.onNodeWithTag("trackpad").performTouchInput { longClick() }
        rule.onNodeWithText("Desni klik").performClick()
        waitFor { desk.received("click").size == 5 }
        // The flush click, the single tap, the double tap, the long press as right click, then the
        // Desni klik button.
        assertEquals(listOf("leftfalse", "leftfalse", "lefttrue", "rightfalse", "rightfalse"), clicks())
    }

    @Test
    fun scrollStripSendsWholeStepsOnly() {
        open("Miš")
        // 60 px down in 5 px events: each rounds to no step.
        rule.onNodeWithTag("scroll").performTouchInput { down(center); repeat(12) { moveBy(Offset(0f, 5f)) }; up() }
        // Ordering is waited on before checking that the small moves sent no scroll events.
        flushWithLeftClick()
        assertEquals(emptyList<String>(), values("scroll", "dy"))
        // 4 moves of 32 px drag 128 px down from the top; at least 3 events are expected, all with
        // positive dy.
        rule.onNodeWithTag("scroll").performTouchInput { down(topCenter); repeat(4) { moveBy(Offset(0f, 32f)) }; up() }
        waitFor { desk.received("scroll").size >= 3 }
        assertTrue(values("scroll", "dy").all { it.toInt() > 0 })
    }

    @Test
    fun keyboardKeySendsItsKeysym() {
        open("Tastatura")
        rule.onNodeWithText("Enter").performClick()
        rule.onNodeWithText("Ctrl+C").performClick()
        waitFor { desk.received("key").size == 2 }
        // Each button sends a key name, not its label.
        assertEquals(listOf("Return", "ctrl+c"), values("key", "key"))
    }

    @Test
    fun mediaButtonsSendKeysymsAndFieldTypesKeepsTextAndDeletes() {
        open("Mediji")
        rule.onNodeWithContentDescription("Play").performClick()
        rule.onNodeWithContentDescription("Mute").performClick()
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("abc")
        field.assertTextContains("abc")
        // Going from "abc" to "a" is sent as two BackSpace keys, not as a new text event.
        field.performTextReplacement("a")
        waitFor { desk.received("key").size == 4 }
        assertEquals(listOf("XF86AudioPlay", "XF86AudioMute", "BackSpace", "BackSpace"), values("key", "key"))
        // The typed text went out once, as a single text event.
        assertEquals(listOf("abc"), values("text", "text"))
        field.assertTextContains("a")
    }

    @Test
    fun dictationStartsRecognizerInChosenLanguageAndSendsResult() {
        open("Diktiranje")
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Diktiraj").performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric records the started intent instead of launching a recognizer.
        val started = activity.nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        // Choosing "English" set the language extra to en-US.
        assertEquals("en-US", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Hands the result back on the UI thread as if the recognizer had returned it.
        rule.runOnUiThread {
            activity.receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("zdravo svete")))
        }
        waitFor { desk.received("text").isNotEmpty() }
        assertEquals(listOf("zdravo svete"), values("text", "text"))
    }

    @Test
    fun commandsListedAndRunAtOnceOrAfterConfirmationOnly() {
        // Zaključaj runs at once; Ugasi waits for a confirmation, where Odustani sends nothing and
        // Pokreni sends shutdown.
        open("Komande")
        rule.onNodeWithText("Ugasi").assertIsDisplayed()
        rule.onNodeWithText("Zaključaj").performClick()
        rule.onNodeWithText("Ugasi").performClick()
        rule.onNodeWithText("Odustani").performClick()
        rule.onNodeWithText("Zaključaj").performClick()
        rule.onNodeWithText("Ugasi").performClick()
        rule.onNodeWithText("Pokreni").performClick()
        // Three run_command events are expected: two locks and one shutdown.
        waitFor { desk.received("run_command").size >= 3 }
        // One socket keeps order: a run_command sent on "Odustani" would stand before the second lock.
        assertEquals(listOf("lock", "lock", "shutdown"), values("run_command", "id"))
    }
}
