/*
 * Checks a remote update manifest, downloads the offered APK, verifies it and hands it to the
 * installer, reporting each stage through UpdateState. Automatic checks are throttled by the last
 * check time kept in UpdateStore and stay silent for skipped versions, while manual checks always
 * report an outcome. downloadAndInstall and skipCurrent read UpdateState.manifest, so a successful
 * check must come first. All coroutines share one IO scope with a SupervisorJob, so a failing job
 * does not cancel the others.
 */
package com.ralritro.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralritro.app.data.UpdateManifest
import com.ralritro.app.data.UpdateStore
import com.ralritro.app.net.ConnectionLog
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Glavna logika OTA ažuriranja: provera, preuzimanje, verifikacija, instalacija.
 *
 * Provera se pokreće ili automatski (najviše jednom u CHECK_INTERVAL_MS) ili ručno.
 */
object Updater {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds only the latest manual check or download, which is what cancel stops.
     */
    private var job: Job? = null
    /**
     * Ignoring unknown keys lets a manifest with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Six hours, or 21,600,000 ms.
     */
    private const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000

    /** Tiha provera; preskače se ako je prethodna bila pre manje od CHECK_INTERVAL_MS. */
    fun checkAutomatically(context: Context) {
        val app = context.applicationContext
        scope.launch {
            val store = UpdateStore(app)
            // Example: a check two hours ago gives about 7,200,000 ms, below the interval, so
            // nothing is fetched.
            if (System.currentTimeMillis() - store.lastCheckAt() < CHECK_INTERVAL_MS) return@launch
            // markChecked runs only on success, so a failed fetch leaves the throttle open and the
            // next automatic call tries again.
            fetchManifest().onFailure {
                ConnectionLog.warn("Ažuriranje: provera nije uspela — ${it.message}")
            }.onSuccess { m ->
                store.markChecked()
                // Example: with version 42 skipped, a manifest offering 42 stays silent and 43 is
                // shown.
                if (isNewer(app, m) && m.versionCode > store.skippedVersionCode()) {
                    UpdateState.onAvailable(m)
                }
            }
        }
    }

    /** Ručna provera — uvek javlja ishod korisniku. */
    fun checkManually(context: Context) {
        val app = context.applicationContext
        job = scope.launch {
            UpdateState.onChecking()
            fetchManifest().onFailure {
                UpdateState.fail("Provera nije uspela: ${it.message}")
                ConnectionLog.error("Ažuriranje: provera nije uspela", it)
            }.onSuccess { m ->
                UpdateStore(app).markChecked()
                // Unlike the automatic path, the skipped version is not consulted here.
                if (isNewer(app, m)) UpdateState.onAvailable(m) else UpdateState.onUpToDate()
            }
        }
    }

    /**
     * runCatching turns both network and JSON decoding exceptions into a failed Result, so callers
     * branch only on onFailure or onSuccess.
     */
    private suspend fun fetchManifest(): Result<UpdateManifest> = withContext(Dispatchers.IO) {
        runCatching {
            json.decodeFromString<UpdateManifest>(UpdateServer.fetch())
        }
    }

    internal fun isNewer(context: Context, m: UpdateManifest): Boolean {
        // Ponuđena verzija mora imati versionCode veći od instalirane.
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        // Example: installed 120 with an offer of 120 returns false, and 121 goes on to the minSdk
        // check.
        if (m.versionCode <= installed) return false
        if (Build.VERSION.SDK_INT < m.minSdk) {
            // Manifest novije verzije čiji APK nije za naš Android — sačutaj log.
            ConnectionLog.warn("Ažuriranje: verzija ${m.versionName} traži Android API ${m.minSdk}")
            return false
        }
        return true
    }

    /** Preuzmi ponuđenu verziju pa je pripremi za instalaciju. */
    fun downloadAndInstall(context: Context) {
        val app = context.applicationContext
        // With no offered manifest the call returns without any state change.
        val manifest = UpdateState.manifest ?: return
        // Permission is checked before launching, so nothing is downloaded when installing is not
        // allowed.
        if (!canInstall(app)) {
            UpdateState.needPermission()
            return
        }
        job = scope.launch {
            val target = ApkFile.fileFor(app, manifest.versionName)
            UpdateState.onDownloading()
            download(manifest, target).onFailure {
                UpdateState.fail("Preuzimanje nije uspelo: ${it.message}")
                ConnectionLog.error("Ažuriranje: preuzimanje nije uspelo", it)
                // Leaving the launch skips cleanup and installation after a failed download.
                return@launch
            }
            // Runs only after target passed verification, so the kept file is the verified one.
            cleanStale(app, keep = target)
            withContext(Dispatchers.Main) { UpdateState.onInstalling() }
            // Exceptions thrown by the installer are reported as a failed state instead of ending
            // the coroutine.
            runCatching { ApkInstaller.install(app, target, manifest.sizeBytes) }.onFailure {
                UpdateState.fail("Instalacija nije uspela: ${it.message}")
                ConnectionLog.error("Ažuriranje: instalacija nije uspela", it)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    /** Preskoči trenutno ponuđenu verziju. */
    fun skipCurrent(context: Context) {
        val app = context.applicationContext
        val manifest = UpdateState.manifest
        if (manifest != null) {
            // The version code is read before dismiss, so the value written does not depend on
            // UpdateState afterwards.
            val versionCode = manifest.versionCode
            UpdateState.dismiss()
            scope.launch { UpdateStore(app).skipVersion(versionCode) }
        }
    }

    // --- Preuzimanje -------------------------------------------------------

    private suspend fun download(m: UpdateManifest, target: File): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Without a parent directory the .part file cannot be placed beside target.
                val dir = target.parentFile ?: error("nema keš direktorijuma")
                val part = File(dir, target.name + ".part")
                try {
                    // fetchTo's result is the received byte count, checked against the manifest
                    // below.
                    val received = UpdateServer.fetchTo(part) { received ->
                        val total = m.sizeBytes
                        // Example: 5,000,000 of 20,000,000 bytes gives 0.25. A size of 0 or less
                        // reports 0, meaning progress is unknown.
                        UpdateState.onProgress(if (total > 0) received.toFloat() / total else 0f)
                    }
                    // Example: 19,999,000 bytes against an expected 20,000,000 fails here and the
                    // part file is removed.
                    if (received != m.sizeBytes) error("nepotpun prenos od ${m.sizeBytes} bajtova")
                    // Pokvaren ili podmetnut paket se ne čuva: SHA-256 mora odgovarati manifestu.
                    part.inputStream().use { input ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // read returns -1 at end of stream, and only the n bytes actually read
                            // are hashed.
                            val n = input.read(buffer)
                            if (n < 0) break
                            digest.update(buffer, 0, n)
                        }
                        // Each of the 32 digest bytes becomes two lowercase hex digits, 64
                        // characters in all; ignoreCase also accepts an uppercase manifest value.
                        val hex = digest.digest().joinToString("") { "%02x".format(it) }
                        if (!hex.equals(m.sha256, ignoreCase = true)) error("Preuzeti fajl nije ispravan")
                    }
                    // Renaming happens only after both checks, and once renamed the finally block
                    // finds no part file, so target is kept.
                    if (!part.renameTo(target)) error("ne mogu da sačuvam preuzeti paket")
                } finally {
                    // Bilo koji neuspeh briše parcijalno: sledeći prolaz kreće od nule.
                    if (part.exists()) part.delete()
                }
            }
        }

    /** Briše sve kešovane APK-ove osim onog trenutno spremnog za instalaciju. */
    internal fun cleanStale(context: Context, keep: File) {
        // listFiles gives null when the directory is missing, and then nothing is deleted.
        File(context.cacheDir, "updates").listFiles()
            ?.filter { it != keep }
            ?.forEach { it.delete() }
    }

    // --- Javne pomoćnice za UI -------------------------------------------

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the settings screen where the user can allow this package to install apps.
     */
    fun unknownSourcesIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )
}
