package com.ralritro.app

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.robolectric.Shadows.shadowOf

/**
 * The tests' Application (robolectric.properties). Compose sends state changes made outside a
 * composition through a dispatcher bound to the first test's main looper, which Robolectric
 * replaces for every test; this sends them on the current main looper instead.
 */
class TestApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (registered) return
        registered = true
        Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
    }

    /** Robolectric ends each test here, before it drops the main looper's messages: run them. */
    override fun onTerminate() {
        shadowOf(Looper.getMainLooper()).idle()
        super.onTerminate()
    }

    private companion object {
        var registered = false
    }
}
