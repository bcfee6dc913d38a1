// The app's start here: MainActivity launched under Robolectric (the host), with the stand-ins of
// this folder up, connected to the desktop stand-in; prints what the home screen shows.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.ralritro.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.ralritro.app.MainActivity
import com.ralritro.app.data.AuthType
import com.ralritro.app.data.Computer
import com.ralritro.app.net.Connector
import com.ralritro.app.net.Session
import com.ralritro.app.update.UpdateServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val desktop = DesktopStandIn().start()
    private val updates = UpdateServerStandIn(Files.createTempDirectory("updates").toFile().apply {
        resolve("manifest.json").writeText(
            """{"versionCode":1,"versionName":"0.1.0","sizeBytes":0,"sha256":""}""")
    }).start()

    init {
        UpdateServer.baseUrl = updates.baseUrl
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val computer = Computer("desk", "Desktop", "127.0.0.1", desktop.sshPort, desktop.username,
            AuthType.PASSWORD, desktop.agentPort)
        runBlocking { Connector.connect(computer, desktop.password) }
        rule.waitUntil(10_000) { Session.commands.isNotEmpty() }
        println("Home screen:")
        print(rule.onRoot().fetchSemanticsNode())
        Session.disconnect()
        desktop.close()
        updates.close()
    }

    private fun print(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
        node.children.forEach(::print)
    }
}
