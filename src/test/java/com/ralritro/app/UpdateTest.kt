package com.ralritro.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller.*
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.ralritro.app.data.UpdateManifest
import com.ralritro.app.data.UpdateStore
import com.ralritro.app.update.InstallResultReceiver
import com.ralritro.app.update.UpdateServer
import com.ralritro.app.update.UpdateState
import com.ralritro.app.update.UpdateState.Phase
import com.ralritro.app.update.Updater
import com.ralritro.stubs.UpdateServerStandIn
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * A getter, so every use reads the Application Robolectric made for the running test.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Created and deleted by hand inside the order-0 rule rather than registered as a rule, so it
     * exists before the server starts.
     */
    private val dir = TemporaryFolder()
    private lateinit var server: UpdateServerStandIn
    private val apk = ByteArray(3000) { it.toByte() }
    /**
     * Lowercase hex with two digits per byte, negative bytes included, giving 64 characters.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    // Set up before MainActivity starts, so its once-per-process automatic check stays out of the way.
    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            dir.create()
            serve(manifest())
            server = UpdateServerStandIn(dir.root).start()
            UpdateServer.baseUrl = server.baseUrl
            UpdateState.markCheckedThisProcess()
            UpdateState.dismiss()
            // Clears last_check_at and any skipped version that another test in the same process
            // left behind.
            runBlocking { store().edit { it.clear() } }
        }

        override fun after() {
            // Cancelled first, so no Updater coroutine reaches the server after it closes.
            Updater.cancel()
            server.close()
            UpdateServer.baseUrl = ""
            UpdateState.dismiss()
            runBlocking { store().edit { it.clear() } }
            dir.delete()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun manifest(code: Int = 2, size: Long = apk.size.toLong(), sha256: String = sha) =
        UpdateManifest(code, "$code.0", 1, size, sha256, "Novo")

    private fun serve(m: UpdateManifest) {
        File(dir.root, "manifest.json").writeText(Json.encodeToString(m))
        File(dir.root, "app.apk").writeBytes(apk)
    }

    /** The app's one "updates" DataStore (private in UpdateStore.kt). */
    @Suppress("UNCHECKED_CAST")
    private fun store() = Class.forName("com.ralritro.app.data.UpdateStoreKt")
        .getDeclaredMethod("getUpdateDataStore", Context::class.java).apply { isAccessible = true }
        .invoke(null, ctx) as DataStore<Preferences>

    /** Waits for every coroutine Updater launched (checks only: none needs the main looper). */
    private fun settle() = runBlocking {
        // Reads Updater's private scope and joins the children its Job has at this moment; a
        // coroutine launched after this snapshot is not waited for.
        val scope = Updater::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(Updater)
        (scope as CoroutineScope).coroutineContext.job.children.toList().joinAll()
    }

    /**
     * Each poll first runs whatever is queued on Robolectric's main looper, such as the apply
     * notifications TestApp posts there, since that queue does not drain by itself.
     */
    private fun until(cond: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idle(); cond() }

    private fun lastCheckHoursAgo(h: Double) = runBlocking {
        // 5.9 h is 21,240,000 ms before now and 6.1 h is 21,960,000 ms, one on each side of the
        // six-hour limit.
        store().edit { it[longPreferencesKey("last_check_at")] = System.currentTimeMillis() - (h * 3_600_000).toLong() }
    }

    @Test
    fun manualCheckFromConnectScreenOffersDownloadsAndInstalls() {
        // With install permission granted, Preuzmi downloads instead of moving to NEED_PERMISSION
        // as in the permission test.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val sessions = mutableListOf<String>()
        ctx.packageManager.packageInstaller.registerSessionCallback(object : SessionCallback() {
            override fun onCreated(id: Int) { sessions += "created" }
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { sessions += "committed $success" }
        }, Handler(Looper.getMainLooper()))

        rule.onNodeWithText("Nije povezano \u2014 dodirni za vezu").performClick()
        rule.onNodeWithContentDescription("Proveri ažuriranja").performClick()
        until { UpdateState.phase == Phase.AVAILABLE }
        rule.onNodeWithText("Dostupna je nova verzija").assertExists()
        rule.onNodeWithText("Verzija 2.0 (trenutna 0.1.0)").assertExists()
        rule.onNodeWithText("Preuzmi").performClick()
        // Robolectric's commit answers at once through the app's PendingIntent, with no status: a failure.
        until { "committed true" in sessions && UpdateState.phase == Phase.ERROR }
        // 1 is the value of PackageInstaller.STATUS_FAILURE.
        assertEquals("Instalacija nije uspela (status 1). ", UpdateState.error)

        assertEquals(listOf("created", "committed true"), sessions)
        // Exactly one manifest fetch and one APK fetch, in that order.
        assertEquals(listOf("/manifest.json", "/app.apk"), server.requests)
        // The file the session is written from holds the served bytes; nothing else is kept.
        assertEquals(listOf("app-2.0.apk"), File(ctx.cacheDir, "updates").list()!!.toList())
        assertArrayEquals(apk, File(ctx.cacheDir, "updates/app-2.0.apk").readBytes())

        // The broadcast reaches the receiver only once the main looper is idled; STATUS_SUCCESS
        // brings the phase back to IDLE.
        ctx.sendBroadcast(Intent(ctx, InstallResultReceiver::class.java).putExtra(EXTRA_STATUS, STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Phase.IDLE, UpdateState.phase)
    }

    @Test
    fun checksHonourSkipSixHoursAndVersion() {
        runBlocking { UpdateStore(ctx).skipVersion(2) }
        // With the store empty the check runs and fetches the manifest, but version 2 is skipped.
        Updater.checkAutomatically(ctx)
        settle()
        assertEquals(1, server.requests.size)
        assertEquals(Phase.IDLE, UpdateState.phase) // skipped: not offered automatically

        lastCheckHoursAgo(5.9)
        Updater.checkAutomatically(ctx)
        settle()
        assertEquals(1, server.requests.size) // within 6 h: nothing fetched

        // Skipping version 0 replaces the skip of 2, and 6.1 hours passes the limit, so the second
        // fetch offers 2.
        runBlocking { UpdateStore(ctx).skipVersion(0) }
        lastCheckHoursAgo(6.1)
        Updater.checkAutomatically(ctx)
        settle()
        assertEquals(2, server.requests.size)
        assertEquals(Phase.AVAILABLE, UpdateState.phase)

        // Resets the phase so the manual check's own result is what the next assert sees.
        UpdateState.dismiss()
        runBlocking { UpdateStore(ctx).skipVersion(2) }
        Updater.checkManually(ctx)
        settle()
        assertEquals(Phase.AVAILABLE, UpdateState.phase) // skipped, yet offered on a manual check

        // No dismiss here: the manual check replaces AVAILABLE with UP_TO_DATE when the served
        // code is not newer.
        serve(manifest(code = 1))
        Updater.checkManually(ctx)
        settle()
        assertEquals(Phase.UP_TO_DATE, UpdateState.phase)

        // Version 2 installed: the same version is not offered again.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = 2
        // Equal codes count as up to date, so only a code above the installed longVersionCode is
        // offered.
        serve(manifest(code = 2))
        Updater.checkManually(ctx)
        settle()
        assertEquals(Phase.UP_TO_DATE, UpdateState.phase)
    }

    @Test
    fun wrongSizeOrHashEndsInErrorAndKeepsNoFile() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // One manifest claims one byte more than is served; the other has the hash reversed, still
        // 64 hex characters but not the APK's.
        for (bad in listOf(manifest(size = apk.size + 1L), manifest(sha256 = sha.reversed()))) {
            UpdateState.dismiss()
            // onAvailable sets the offer directly, so no check runs and the download uses this
            // manifest.
            UpdateState.onAvailable(bad)
            Updater.downloadAndInstall(ctx)
            until { UpdateState.phase == Phase.ERROR }
            assertTrue(UpdateState.error!!.startsWith("Preuzimanje nije uspelo"))
            // The updates folder must exist yet be empty: list() gives null for a missing folder,
            // and the !! would throw.
            assertEquals(emptyList<String>(), File(ctx.cacheDir, "updates").list()!!.toList())
        }
        assertEquals(0, ctx.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun withoutInstallPermissionDialogOpensUnknownSourcesSettings() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(false)
        UpdateState.onAvailable(manifest())
        rule.onNodeWithText("Preuzmi").performClick()
        rule.waitForIdle()
        assertEquals(Phase.NEED_PERMISSION, UpdateState.phase)
        // onAvailable skipped the check and the missing permission stops the download, so the
        // server saw no request at all.
        assertEquals(emptyList<String>(), server.requests) // nothing downloaded
        rule.onNodeWithText("Otvori podešavanja").performClick()
        // The settings screen is started for a result and names this package in a package: URI.
        val started = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:com.ralritro.app", started.dataString)
    }

    @Test
    fun eachInstallerStatusGivesItsOutcome() {
        // Calls the receiver directly rather than by broadcast, after resetting the phase; every
        // intent carries the system message sys.
        val receive = { status: Int, extra: Intent? ->
            UpdateState.dismiss()
            val i = Intent().putExtra(EXTRA_STATUS, status).putExtra(EXTRA_STATUS_MESSAGE, "sys")
            if (extra != null) i.putExtra(Intent.EXTRA_INTENT, extra)
            InstallResultReceiver().onReceive(ctx, i)
        }
        // Only the blocked case includes the system message in its expected prefix; the others
        // check the app's own text alone.
        val errors = mapOf(
            STATUS_FAILURE_BLOCKED to "Sistem je blokirao instalaciju. sys",
            STATUS_FAILURE_INVALID to "APK je neispravan",
            STATUS_FAILURE_CONFLICT to "Potpis se ne poklapa",
            STATUS_FAILURE_STORAGE to "Nema dovoljno prostora",
            STATUS_FAILURE_INCOMPATIBLE to "APK nije kompatibilan",
            STATUS_PENDING_USER_ACTION to "Sistem nije vratio dijalog",
        )
        // STATUS_PENDING_USER_ACTION without EXTRA_INTENT ends in an error, since there is no
        // dialog to show.
        for ((status, text) in errors) {
            receive(status, null)
            assertEquals(Phase.ERROR, UpdateState.phase)
            assertTrue(UpdateState.error!!, UpdateState.error!!.startsWith(text))
        }
        // An aborted install returns to IDLE rather than to ERROR.
        receive(STATUS_FAILURE_ABORTED, null)
        assertEquals(Phase.IDLE, UpdateState.phase)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        receive(STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(Phase.INSTALLING, UpdateState.phase)
        assertSame(confirm, UpdateState.pendingConfirm)
        rule.waitForIdle() // the dialog launches the confirmation
        assertEquals(confirm.action, shadowOf(rule.activity).nextStartedActivityForResult.intent.action)
        // Launching the confirmation clears pendingConfirm, so it is started only once.
        assertEquals(null, UpdateState.pendingConfirm)
    }
}
