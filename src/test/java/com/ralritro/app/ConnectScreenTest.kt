/*
 * Drives MainActivity's Connect screen under Robolectric against a local desktop server, checking
 * both what the screen shows and what ComputerStore and Session end up holding. Each test gets its
 * own desk from startDesktop and an emptied store, and tearDown disconnects Session before closing
 * the desk.
 */
package com.ralritro.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.ralritro.app.crypto.KeyManager
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.data.ComputerStore
import com.ralritro.app.net.ControlClient.State
import com.ralritro.app.net.Session
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric's default 470dp height leaves the dialog's chips no room; a width qualifier would hang
// a dialog with text fields (robolectric/robolectric#8460).
@Config(qualifiers = "h800dp")
@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new instance for each test, so each test starts its own desk.
     */
    private val desk = startDesktop()
    private fun store() = ComputerStore(ApplicationProvider.getApplicationContext())
    private fun stored() = runBlocking { store().computers.first() }
    private fun seed(vararg c: Computer) = runBlocking { store().save(c.toList()) }

    /**
     * seed with no arguments saves an empty list, so each test starts with no computers.
     */
    @Before
    fun clear() = seed()

    @After
    fun tearDown() {
        // Session is shared across tests, so disconnecting here keeps one test's connection from
        // reaching the next.
        Session.disconnect()
        desk.close()
    }

    /**
     * Polls the semantics tree for up to 10 s until exactly count nodes show the text; a count of
     * 0 waits for it to vanish.
     */
    private fun waitText(text: String, count: Int = 1) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().size == count }

    /**
     * The home tile's text holds the disconnected status, so it matches only while not connected.
     */
    private fun openScreen() = rule.onNodeWithText("Nije povezano \u2014 dodirni za vezu").performClick()

    @Test
    fun addPasswordComputerInDialogThenConnectWithPassword() {
        openScreen()
        rule.onNodeWithText("Dodaj računar").performClick()
        val fields = listOf("Naziv" to "Radni sto", "Host" to "127.0.0.1", "SSH port" to "${desk.sshPort}",
            "Korisnik" to desk.username, "Port agenta" to "${desk.agentPort}")
        // Replacing the whole text overwrites the prefilled port defaults instead of appending to
        // them.
        for ((label, value) in fields) rule.onNodeWithText(label).performTextReplacement(value)
        // Here "Lozinka" is the login chip; after Konektuj the same text labels the password
        // field.
        rule.onNodeWithText("Lozinka").performClick()
        rule.onNodeWithText("Sačuvaj").performClick()
        waitText("Konektuj")
        val saved = stored().single()
        // Equality with desk.computer under the generated id checks every typed field and that
        // password login was stored.
        assertEquals(desk.computer(id = saved.id), saved)
        rule.onNodeWithText("Konektuj").performClick()
        rule.onNodeWithText("Lozinka").performTextInput(desk.password)
        rule.onNodeWithText("Poveži").performClick()
        waitText("Povezano")
        rule.onNodeWithContentDescription("nazad").performClick()
        rule.onNodeWithText("Povezano: Radni sto").assertIsDisplayed()
    }

    @Test
    fun connectOpensEditorForBlankUsernameAndUsesKeyForKeyComputer() {
        desk.authorizeKey(KeyManager.openSshPublicKey("pm_scr_key"))
        seed(desk.computer().copy(username = ""), desk.computer(AuthType.KEY, "pm_scr_key", "pc2"))
        openScreen()
        waitText("Konektuj", 2)
        // The first entry has a blank username, so Konektuj opens the editor instead of
        // connecting, and cancelling leaves Session CLOSED.
        rule.onAllNodesWithText("Konektuj")[0].performClick()
        rule.onNodeWithText("Izmena računara").assertIsDisplayed()
        rule.onNodeWithText("Otkaži").performClick()
        assertEquals(State.CLOSED, Session.state)
        rule.onAllNodesWithText("Konektuj")[1].performClick()
        waitText("Povezano")
        assertEquals("pc2", Session.activeComputer?.id)
    }

    @Test
    fun editKeepsIdAndDeleteRemovesRecordAndKey() {
        KeyManager.ensureKey("pm_scr_del")
        seed(desk.computer(AuthType.KEY, "pm_scr_del"))
        openScreen()
        waitText("Radni sto")
        rule.onNodeWithContentDescription("Izmeni").performClick()
        rule.onNodeWithText("Naziv").performTextReplacement("Novi")
        rule.onNodeWithText("Sačuvaj").performClick()
        waitText("Novi")
        // Only the label changed: the id and the key alias survive the edit.
        assertEquals(listOf(desk.computer(AuthType.KEY, "pm_scr_del").copy(label = "Novi")), stored())
        rule.onNodeWithContentDescription("Obriši").performClick()
        waitText("Novi", 0)
        assertEquals(emptyList<Computer>(), stored())
        // Deleting a key-login computer also removes its key alias.
        assertFalse(KeyManager.exists("pm_scr_del"))
    }

    @Test
    fun installKeyOnConnectedComputerSendsKeyAndShowsOutcome() {
        seed(desk.computer())
        openScreen()
        // Connects through Connector, so the connected-only buttons appear without the password
        // dialog.
        desk.connect()
        rule.onNodeWithText("Instaliraj ključ").performClick()
        waitText("SSH ključ instaliran na računar.")
        val key = KeyManager.openSshPublicKey("pm_pc1", "phone-master:Radni sto")
        // The agent must receive exactly one install_key whose key equals KeyManager's public key
        // for these arguments.
        assertEquals(key, desk.received("install_key").single()["key"]!!.jsonPrimitive.content)
        // The alias is written to the store later, so this polls.
        waitFor { stored().single().keyAlias == "pm_pc1" }
    }
}
