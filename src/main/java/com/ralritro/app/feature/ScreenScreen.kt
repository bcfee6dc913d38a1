/*
 * Shows a remote computer's screen over VNC and turns touch gestures into remote pointer events.
 * On entry the control connection is asked for the monitor list. Each monitor choice closes any
 * running client and asks the computer to start VNC for that screen. When the connection info read
 * from Session.vnc changes, a local tunnel port is opened off the main thread and an RfbClient is
 * started whose callbacks write the frame and status states the layout draws. Leaving the screen
 * closes the client and stops VNC on the computer.
 */
package com.ralritro.app.feature

import android.app.Activity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ralritro.app.data.MonitorInfo
import com.ralritro.app.net.ConnectionLog
import com.ralritro.app.net.Session
import com.ralritro.app.ui.FeatureScaffold
import com.ralritro.app.ui.LogsDialog
import com.ralritro.app.vnc.RfbClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ScreenScreen(onBack: () -> Unit) {
    // Session values are read on each recomposition, and the effects below restart only when the
    // keyed value they capture changes.
    val control = Session.control
    val info = Session.vnc
    val monitors = Session.monitors
    val sens = Session.mouseSensitivity
    var showLogs by remember { mutableStateOf(false) }
    var fullscreen by remember { mutableStateOf(false) }
    // selectedScreen == null → svi ekrani; inače pojedinačni monitor
    var selectedScreen by remember { mutableStateOf<Int?>(0) }

    var status by remember { mutableStateOf("Pokrećem VNC na računaru…") }
    // Written from the client's onFrame callback; a null value makes both layouts show the status
    // text instead of the surface.
    val frame = remember { mutableStateOf<ImageBitmap?>(null) }
    // Holds the running client so effects and the dispose handler can close it before a
    // replacement starts.
    val clientRef = remember { mutableStateOf<RfbClient?>(null) }

    // Pri ulasku osveži spisak monitora (za birač).
    LaunchedEffect(Unit) {
        // Without a control connection nothing can be requested, so the user sees a not-connected
        // message and the effect ends.
        val c = control ?: run { status = "Niste povezani."; return@LaunchedEffect }
        c.vncScreens()
    }

    // Kad se promeni izabrani ekran — zatvori klijent, resetuj okvir i pokreni VNC za izabrani monitor.
    LaunchedEffect(selectedScreen) {
        val c = control ?: return@LaunchedEffect
        // The old client is closed and the frame cleared first, so a stale image from the previous
        // monitor is not shown while the new stream starts.
        clientRef.value?.close(); clientRef.value = null; frame.value = null
        status = "Pokrećem VNC…"
        // This only asks the computer to start VNC; the client is created later, when new info
        // arrives and the effect keyed on info runs.
        c.vncStart(selectedScreen)
    }

    // Kad nova VNC informacija stigne: otvori lokalni VNC tunel i pokreni RFB klijent
    LaunchedEffect(info) {
        val i = info ?: return@LaunchedEffect
        val tunnel = Session.tunnel
        val host = Session.activeComputer?.host
        // Both the tunnel and the active computer's host are needed to reach the VNC port; if
        // either is missing, no client is started.
        if (tunnel == null || host == null) {
            status = "Tunel nije aktivan."
            return@LaunchedEffect
        }
        // Repeated here because info can change without a screen change, and two clients must not
        // both write into the frame state.
        clientRef.value?.close(); clientRef.value = null; frame.value = null
        status = "Otvaram VNC tunel…"
        try {
            // Opening the tunnel may block, so it runs on the IO dispatcher and only the resulting
            // local port comes back to this coroutine.
            val acceptedPort = withContext(Dispatchers.IO) {
                localVncPort(tunnel, host, i)
            }
            val client = RfbClient(
                localPort = acceptedPort,
                password = i.password,
                onFrame = { bmp -> frame.value = bmp },
                onState = { s -> status = s },
                onError = { msg -> status = "Greška: $msg" }
            )
            clientRef.value = client
            // The client is stored before start, so a dispose during startup can still close it.
            client.start()
        } catch (e: Throwable) {
            ConnectionLog.error("VNC: orkestracija neuspešna", e)
            status = "Greška: ${e.message}"
        }
    }

    // Zaustavi VNC na računaru kad se ovaj ekran napusti
    DisposableEffect(Unit) {
        // Runs when the screen leaves composition, stopping both the local client and the remote
        // VNC server.
        onDispose {
            clientRef.value?.close()
            control?.vncStop()
        }
    }

    val bmp = frame.value
    // The two layouts call VncSurface from different places, so switching modes creates fresh
    // remembered cursor state and the cursor returns to its unset value.
    if (fullscreen) {
        // Hides system bars only while the fullscreen branch is composed and restores them when it
        // leaves.
        ImmersiveSystemBars()
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            if (bmp == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(status, color = Color.White)
                }
            } else {
                VncSurface(
                    bitmap = bmp,
                    client = clientRef.value,
                    sens = sens,
                    modifier = Modifier.fillMaxSize()
                )
            }
            IconButton(
                onClick = { fullscreen = false },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) { Icon(Icons.Filled.FullscreenExit, contentDescription = "Izađi iz celog ekrana") }
        }
    } else {
        FeatureScaffold(
            title = "Ekran (VNC)",
            onBack = onBack,
            actions = {
                // Ceo ekran
                IconButton(onClick = { fullscreen = true }) {
                    Icon(Icons.Filled.Fullscreen, contentDescription = "Ceo ekran")
                }
                IconButton(onClick = { showLogs = true }) {
                    Icon(Icons.Filled.BugReport, contentDescription = "Logovi")
                }
            }
        ) { mod ->
            Column(modifier = mod) {
                ScreenChooser(
                    monitors = monitors,
                    selected = selectedScreen,
                    onSelect = { selectedScreen = it }
                )
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    if (bmp == null) {
                        // Dok nema slike, prikaži status.
                        Text(status)
                    } else {
                        VncSurface(
                            bitmap = bmp,
                            client = clientRef.value,
                            sens = sens,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }

    // The logs dialog sits outside both branches, so it can be opened from the toolbar and is
    // shown over either layout.
    if (showLogs) LogsDialog(onDismiss = { showLogs = false })
}

/**
 * VNC površina sa indirektnim upravljanjem kursorom:
 *
 * - Pomeranje prstom pomera kursor od njegove aktuelne pozicije (curX/curY).
 * - Klik = pritisni dugme pa otpusti.
 * - Dupli tap šalje dupli klik.
 * - Aktuelna kursor pozicija se prati u `curX`/`curY` (u pikselima slike).
 */
@Composable
private fun VncSurface(
    bitmap: ImageBitmap,
    client: RfbClient?,
    sens: Float,
    modifier: Modifier
) {
    // Updated by onSizeChanged; the drag math skips scaling while either dimension is still zero.
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    // A negative value means the cursor has no position yet; the first drag or tap places it at
    // the image centre.
    val curX = remember { mutableStateOf(-1f) }
    val curY = remember { mutableStateOf(-1f) }
    // Makes only the first drag of this surface's lifetime produce a log entry.
    val dragLogged = remember { mutableStateOf(false) }

    Box(
        modifier = modifier.onSizeChanged { boxSize.value = it },
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = bitmap,
            contentDescription = "Ekran računara",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                // Drag: pomeraj se primenjuje na aktuelnu poziciju kursora.
                .pointerInput(client) {
                    // Drag deltas arrive in screen pixels and are applied relative to the stored
                    // cursor, not to the finger position.
                    detectDragGestures { _, drag ->
                        if (client == null) return@detectDragGestures
                        // Osiguraj da je curX/curY inicijalizovan (slučaj drag bez prethodnog tap)
                        if (curX.value < 0f) {
                            // A zero-width image leaves the cursor unset, so it stays negative
                            // until a real frame is available.
                            if (bitmap.width > 0) {
                                curX.value = bitmap.width / 2f
                                curY.value = bitmap.height / 2f
                            }
                        }
                        // With ContentScale.Fit the image is limited by its tighter dimension, so
                        // the larger image-to-box ratio converts screen pixels to image pixels.
                        // Example: a 1920x1080 image in a 960x960 box gives scale max(2, 1.125) =
                        // 2, so a 10 px drag with sens 1 moves the cursor 20 image pixels.
                        if (bitmap.width > 0 && boxSize.value.width > 0 && boxSize.value.height > 0) {
                            // Pomeraj na površini preračunat u piksele slike (ContentScale.Fit)
                            val scale = maxOf(
                                bitmap.width.toFloat() / boxSize.value.width,
                                bitmap.height.toFloat() / boxSize.value.height
                            )
                            // Clamping keeps the cursor inside the image, with the width itself as
                            // the upper bound.
                            curX.value = (curX.value + drag.x * scale * sens).coerceIn(0f, bitmap.width.toFloat())
                            curY.value = (curY.value + drag.y * scale * sens).coerceIn(0f, bitmap.height.toFloat())
                        }
                        if (!dragLogged.value) {
                            dragLogged.value = true
                            ConnectionLog.info("Prvi Drag event na Mac")
                        }
                        // Drag samo pomera kursor: nijedno dugme nije pritisnuto (maska 0).
                        client.pointer(curX.value.toInt(), curY.value.toInt(), 0)
                    }
                }
                // Tap i Dupli tap: klik = pritisni + otpusti, dupli tap = dva klika.
                .pointerInput(client) {
                    // A double tap sends two full press-and-release pairs with button mask 1 at
                    // the current cursor position.
                    detectTapGestures(
                        onTap = { _ ->
                            click(client, bitmap, curX, curY, 1); ConnectionLog.info("Jednostruki tap na Mac")
                        },
                        onDoubleTap = { _ ->
                            click(client, bitmap, curX, curY, 1); click(client, bitmap, curX, curY, 1)
                            ConnectionLog.info("Dupli tap na Mac")
                        }
                    )
                }
        )
    }
}

/** Places the cursor in the middle of the image when it has no place yet. */
internal fun ensureCursor(img: ImageBitmap, curX: MutableState<Float>, curY: MutableState<Float>) {
    // Here the image width is not checked, so a zero-size image puts the cursor at 0,0.
    if (curX.value < 0f) {
        curX.value = img.width / 2f
        curY.value = img.height / 2f
    }
}

/**
 * Sends the given button mask and then mask 0 at the same point, so every click is a press
 * followed by a release. If the client is null, the cursor is still centred but nothing is sent.
 */
internal fun click(rfb: RfbClient?, img: ImageBitmap, curX: MutableState<Float>, curY: MutableState<Float>, buttons: Int) {
    ensureCursor(img, curX, curY)
    rfb?.pointer(curX.value.toInt(), curY.value.toInt(), buttons)
    rfb?.pointer(curX.value.toInt(), curY.value.toInt(), 0)
}

/**
 * A null selection means all screens; any other value is a monitor index as returned in the list.
 */
@Composable
private fun ScreenChooser(
    monitors: List<MonitorInfo>,
    selected: Int?,
    onSelect: (Int?) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        FilterChip(
            selected = selected == null,
            onClick = { onSelect(null) },
            label = { Text("Svi ekrani") }
        )
        // Chip labels are one-based, so the monitor with index 0 is labelled screen 1, while
        // onSelect still gets the zero-based index.
        monitors.forEach { mon ->
            FilterChip(
                selected = selected != null && selected == mon.index,
                onClick = { onSelect(mon.index) },
                label = { Text("Ekran ${mon.index + 1}") }
            )
        }
    }
}

/** Sakrij status bar i navigation bar za ceoekranski prikaz; vrati na kraju. */
@Composable
private fun ImmersiveSystemBars() {
    val view = LocalView.current
    DisposableEffect(Unit) {
        // If the view's context is not an Activity, window and controller are null and the bars
        // are left unchanged.
        val window = (view.context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, view) }
        controller?.let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            // While hidden, a swipe brings the bars back briefly without leaving fullscreen mode.
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        onDispose {
            // The bars are restored when fullscreen is left or the screen is closed.
            controller?.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
