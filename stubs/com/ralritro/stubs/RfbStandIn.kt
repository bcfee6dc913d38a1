// Test stand-in for the desktop: a tiny RFB 3.8 (VNC) server on 127.0.0.1 with VNC Authentication,
// serving one generated width x height picture as Raw 32bpp BGRX and recording pointer events.
package com.ralritro.stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class RfbStandIn(
    val width: Int,
    val height: Int,
    val password: String,
    private val tint: Int,
    private val pointerEvents: MutableList<Triple<Int, Int, Int>>,
) {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val clients = CopyOnWriteArrayList<Socket>()
    val port: Int = server.localPort

    // B, G, R, 0 per pixel: blue grows to the right, green downwards, red depends on the monitor.
    private val pixels = ByteArray(width * height * 4).also {
        for (y in 0 until height) for (x in 0 until width) {
            val p = (y * width + x) * 4
            it[p] = (x * 255 / width).toByte(); it[p + 1] = (y * 255 / height).toByte(); it[p + 2] = (tint * 100 + 40).toByte()
        }
    }

    init {
        thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                clients += s
                thread(isDaemon = true) { runCatching { s.use { serve(it) } }; clients -= s }
            }
        }
    }

    fun stop() {
        server.close()
        clients.forEach { runCatching { it.close() } }
    }

    private fun DataInputStream.skipFully(n: Int) = readFully(ByteArray(n))

    private fun serve(s: Socket) {
        val i = DataInputStream(BufferedInputStream(s.getInputStream()))
        val o = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        o.write("RFB 003.008\n".toByteArray()); o.flush()
        i.skipFully(12)
        o.write(byteArrayOf(1, 2)); o.flush()
        if (i.readUnsignedByte() != 2) return
        val challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
        o.write(challenge); o.flush()
        val response = ByteArray(16).also { i.readFully(it) }
        if (!response.contentEquals(vncEncrypt(challenge))) {
            val reason = "Authentication failed".toByteArray()
            o.writeInt(1); o.writeInt(reason.size); o.write(reason); o.flush()
            return
        }
        o.writeInt(0); o.flush()
        i.readUnsignedByte() // ClientInit
        val name = "stand-in".toByteArray()
        o.writeShort(width); o.writeShort(height)
        o.write(byteArrayOf(32, 24, 0, 1, 0, -1, 0, -1, 0, -1, 16, 8, 0, 0, 0, 0))
        o.writeInt(name.size); o.write(name); o.flush()
        while (true) when (i.readUnsignedByte()) {
            // SetPixelFormat is read and dropped, so every frame stays in the one fixed format,
            // while an RFB server must encode later updates in the pixel format the client sets.
            0 -> i.skipFully(19)
            2 -> { i.skipFully(1); i.skipFully(4 * i.readUnsignedShort()) }
            3 -> {
                val incremental = i.readUnsignedByte() != 0
                i.skipFully(8)
                // An incremental request gets the whole unchanged picture after a fixed 200 ms,
                // and the requested region is ignored; under RFB an incremental request asks only
                // for changes within that region.
                if (incremental) Thread.sleep(200)
                o.writeShort(0); o.writeShort(1) // type 0, padding, 1 rect
                o.writeShort(0); o.writeShort(0); o.writeShort(width); o.writeShort(height); o.writeInt(0)
                o.write(pixels); o.flush()
            }
            // Key events are read and dropped, unlike a real desktop server, which passes them to
            // its input.
            4 -> i.skipFully(7)
            5 -> {
                val mask = i.readUnsignedByte()
                val x = i.readUnsignedShort()
                pointerEvents += Triple(x, i.readUnsignedShort(), mask)
            }
            6 -> { i.skipFully(3); i.skipFully(i.readInt()) }
            else -> return
        }
    }

    // Classic VNC quirk: DES key = password's first 8 bytes, zero padded, each byte's bits reversed.
    private fun vncEncrypt(challenge: ByteArray): ByteArray {
        val pw = password.toByteArray()
        val key = ByteArray(8) { if (it < pw.size) (Integer.reverse(pw[it].toInt()) ushr 24).toByte() else 0 }
        val cipher = Cipher.getInstance("DES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
        return cipher.doFinal(challenge)
    }
}
