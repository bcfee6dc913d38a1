/*
 * Tests RfbClient against a one-shot RFB 3.8 server scripted on a loopback socket. peer plays the
 * server side of the handshake and VNC authentication, then sends a prepared body built by update
 * and rect, whose pixels come from letters through rgb and cpixel. connect starts a client whose
 * frame callback turns the bitmap back into one letter per pixel, so a whole frame compares as a
 * string. Its onError collects the messages, and tearDown closes every client that was started.
 */
package com.ralritro.app

import androidx.compose.ui.graphics.asAndroidBitmap
import com.ralritro.app.vnc.RfbClient
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.Deflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RfbClientTest {
    private val clients = CopyOnWriteArrayList<RfbClient>()
    private val errors = CopyOnWriteArrayList<String>()
    /**
     * Written on the client's thread and polled by the test thread, hence volatile; it stays null
     * when no frame ever arrives.
     */
    @Volatile private var frame: String? = null

    @After
    fun tearDown() = clients.forEach { it.close() }

    // Letters stand for colours; red and blue differ, so a swapped byte order shows.
    private fun rgb(c: Char) = (c - 'a' + 1) * 0x130507
    /**
     * Low byte first, three bytes, as a ZRLE CPIXEL: rgb('a') = 0x130507 gives 07 05 13, and 'h'
     * gives 0x982838, still within 24 bits.
     */
    private fun cpixel(c: Char) = rgb(c).let { listOf(it, it shr 8, it shr 16) }

    private fun bytes(vararg parts: Any): ByteArray = parts.flatMap { p ->
        if (p is String) p.flatMap { cpixel(it) } else listOf(p as Int)
    }.map { it.toByte() }.toByteArray()

    /** A one-shot RFB 3.8 server: VNC auth with password "password" (refused when body is null), then body. */
    private fun peer(w: Int, h: Int, body: ByteArray?): Int {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            runCatching { server.use { server.accept().use { s ->
                val i = DataInputStream(s.getInputStream())
                val o = DataOutputStream(s.getOutputStream())
                o.write("RFB 003.008\n".toByteArray()); i.readFully(ByteArray(12))
                o.write(bytes(1, 2)); i.readByte()
                val challenge = ByteArray(16) { (it * 37).toByte() }
                o.write(challenge)
                val response = ByteArray(16).also { i.readFully(it) }
                // "password" with each byte's bits reversed.
                val key = bytes(0x0E, 0x86, 0xCE, 0xCE, 0xEE, 0xF6, 0x4E, 0x26)
                val des = Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "DES")) }
                // A correct response is the challenge DES-encrypted with the password, so
                // decrypting it must give the challenge back; a null body refuses any response.
                if (body == null || !des.doFinal(response).contentEquals(challenge)) {
                    o.writeInt(1); o.writeInt(11); o.write("Zla lozinka".toByteArray())
                    return@use
                }
                o.writeInt(0); i.readByte()
                o.writeShort(w); o.writeShort(h); o.write(ByteArray(16)); o.writeInt(0)
                // ServerInit above sends a pixel format of 16 zero bytes and an empty name. Here
                // 46 client bytes are skipped unparsed, the size of a 20-byte SetPixelFormat, a
                // SetEncodings of 4 + 3 × 4 bytes and a 10-byte FramebufferUpdateRequest.
                i.readFully(ByteArray(20 + 16 + 10))
                o.write(body)
                // Keeps the connection open until the client closes it, so the client sees no
                // early end of stream.
                while (i.read() >= 0) Unit
            } } }
        }
        return server.localPort
    }

    private fun connect(port: Int, w: Int, h: Int) = RfbClient(port, "password", { img ->
        val bmp = img.asAndroidBitmap()
        // Pixel p maps to (p % w, p / w); with w = 16, p = 17 is (1, 1). A pixel matching none of
        // a..h at full alpha becomes '.'.
        frame = (0 until w * h).map { p ->
            ('a'..'h').firstOrNull { bmp.getPixel(p % w, p / w) == (0xFF shl 24 or rgb(it)) } ?: '.'
        }.joinToString("")
    }, onError = { errors += it }).also { clients += it; it.start() }

    private fun update(n: Int, rects: DataOutputStream.() -> Unit): ByteArray {
        val b = ByteArrayOutputStream()
        DataOutputStream(b).apply { writeShort(0); writeShort(n); rects() }
        return b.toByteArray()
    }

    private fun DataOutputStream.rect(x: Int, y: Int, w: Int, h: Int, enc: Int, data: ByteArray) {
        writeShort(x); writeShort(y); writeShort(w); writeShort(h); writeInt(enc); write(data)
    }

    @Test
    fun afterVncAuthRawCopyRectAndEveryZrleTileKindDecode() {
        // ZRLE uses one zlib stream for the whole connection, so a single Deflater flushed with
        // SYNC_FLUSH carries over from rect to rect, as the client's inflater expects.
        val zlib = Deflater()
        fun zrle(tile: ByteArray): ByteArray {
            zlib.setInput(tile)
            val out = ByteArray(1000)
            val n = zlib.deflate(out, 0, out.size, Deflater.SYNC_FLUSH)
            // A four-byte big-endian length; toByte keeps each int's low byte, so n = 300 is
            // written 0, 0, 1, 44.
            return bytes(0, 0, n shr 8, n) + out.copyOf(n)
        }
        val body = update(7) {
            rect(0, 0, 2, 2, 0, bytes("a", 0, "b", 0, "c", 0, "d", 0))
            rect(2, 0, 2, 2, 1, bytes(0, 0, 0, 0))
            rect(4, 0, 2, 2, 16, zrle(bytes(0, "efgh")))
            rect(6, 0, 2, 2, 16, zrle(bytes(1, "h")))
            // Palette of 3: 2 bits per index, each row padded to a byte.
            rect(8, 0, 3, 2, 16, zrle(bytes(3, "abc", 0x18, 0xA4)))
            // Palette RLE: a run of 4 across the row end, then two single pixels.
            rect(11, 0, 3, 2, 16, zrle(bytes(130, "gh", 0x80, 3, 1, 1)))
            // Plain RLE over 16x18: run 260 = 1 + 255 + 4, then run 28.
            rect(0, 2, 16, 18, 16, zrle(bytes(128, "a", 255, 4, "b", 27)))
        }
        connect(peer(16, 20, body), 16, 20)
        waitFor { frame != null }
        // Columns 14 and 15 of the top two rows are painted by no rect and read as '.'.
        val top = "ababefhhabcggg.." + "cdcdghhhccbghh.."
        assertEquals(top + "a".repeat(260) + "b".repeat(28), frame)
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun refusedAuthAndRectOutsideFramebufferReachOnError() {
        connect(peer(4, 2, null), 4, 2)
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("VNC auth neuspešan: Zla lozinka"), errors)
        errors.clear()
        // This rect ends at x = 3 + 2 = 5, past the 4-pixel width, so the client reports it
        // instead of drawing. frame stays null because neither connection delivered one.
        connect(peer(4, 2, update(1) { rect(3, 0, 2, 1, 0, ByteArray(8)) }), 4, 2)
        waitFor { errors.isNotEmpty() }
        assertEquals(listOf("Rect van framebuffer-a: 2x1@3,0"), errors)
        assertEquals(null, frame)
    }
}
