/*
 * Asks the tunnel to forward the started VNC port on host and returns its Int.
 */
package com.ralritro.app.feature

import com.ralritro.app.data.VncStarted
import com.ralritro.app.net.SshTunnel

internal suspend fun localVncPort(tunnel: SshTunnel, host: String, info: VncStarted): Int =
    tunnel.openForward(host, info.port)
