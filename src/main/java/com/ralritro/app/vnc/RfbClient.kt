package com.ralritro.app.vnc

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralritro.app.net.ConnectionLog
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Minimalni RFB 3.8 klijent.
 * Povezuje se na lokalni port, radi VNC auth i renderuje
 * FramebufferUpdate-ove (Raw, CopyRect, ZRLE) u bitmap za prikaz.
 */
class RfbClient(
    private val localPort: Int,
    private val password: String,
    private val onFrame: (ImageBitmap) -> Unit,
    private val onState: (String) -> Unit = {},
    private val onError: (String) -> Unit = {},
) {
    // Set by run on the reader thread and cleared by close; writers read output and skip writing
    // when it is null.
    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: DataOutputStream? = null
    // Read and written from the UI, reader and executor threads; once false, the read loop stops
    // and later failures are not reported.
    @Volatile private var running = false

    // Zaključavanje svih pisanja (pointer/key/update-request).
    private val writeLock = Any()

    // Odvojena nit za input, tako da write ne blokira thread koji poziva pointer/key.
    private val inputExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "rfb-input").apply { isDaemon = true } }

    // Stays 0 until ServerInit, which makes pointer drop events; it is also the row stride into
    // pixels and the size of every update request.
    var width = 0
        private set
    var height = 0
        private set
    // Row-major framebuffer indexed y * width + x, each entry 0xAARRGGBB with alpha forced to
    // 0xFF; only the reader thread writes it.
    private lateinit var pixels: IntArray
    private lateinit var bitmap: Bitmap
    // Set on the first sent pointer event so that only that event is logged.
    @Volatile private var pointerLogged = false

    fun start() {
        // Repeated start calls while connected do nothing.
        if (running) return
        running = true
        thread(name = "rfb-client", isDaemon = true) {
            runCatching { run() }.onFailure { e ->
                if (running) {
                    ConnectionLog.error("VNC: greška", e)
                    onError(e.message ?: e.toString())
                }
            }
        }
    }

    private fun run() {
        onState("Povezivanje na VNC…")
        // Disabling Nagle sends small pointer and key messages at once instead of batching them.
        val s = Socket().apply { tcpNoDelay = true }
        // Connect timeout is 8000 ms; no read timeout is set, so reads block until data arrives or
        // the socket is closed.
        s.connect(InetSocketAddress("127.0.0.1", localPort), 8000)
        socket = s
        // Input is buffered because the decoders read many small fields; output is not, so every
        // message ends with a flush.
        val dIn = DataInputStream(s.getInputStream().buffered(8192))
        val dOut = DataOutputStream(s.getOutputStream())
        input = dIn
        output = dOut

        // --- Handshake ---
        val serverVersion = ByteArray(12).also { dIn.readFully(it) }.toString(Charsets.UTF_8)
        // Only the "RFB" prefix of the 12-byte version is checked, and the client always answers
        // with 3.8.
        if (!serverVersion.startsWith("RFB")) error("Nije RFB server")
        dOut.write("RFB 003.008\n".toByteArray())
        dOut.flush()

        // Security negotiation
        val nSec = dIn.readUnsignedByte()
        // A count of zero means refusal, followed by a 4-byte length and a UTF-8 reason.
        if (nSec == 0) {
            val reason = readString(dIn, dIn.readInt())
            error("VNC odbijen: $reason")
        }
        val secTypes = ByteArray(nSec).also { dIn.readFully(it) }
        // VNC auth is chosen over None when the server offers both.
        val chosen = when {
            secTypes.contains(2.toByte()) -> 2 // VNC auth
            secTypes.contains(1.toByte()) -> 1 // None
            else -> error("Nema podržanog security tipa")
        }
        dOut.writeByte(chosen)
        dOut.flush()

        if (chosen == 2) {
            // The 16-byte challenge is answered with its DES encryption under a key derived from
            // the password.
            val challenge = ByteArray(16).also { dIn.readFully(it) }
            dOut.write(encryptChallenge(challenge, password))
            dOut.flush()
        }

        // In 3.8 this result word also follows type None; a nonzero value means failure, and if
        // the reason cannot be read the fallback text is used.
        val authResult = dIn.readInt()
        if (authResult != 0) {
            val msg = runCatching { readString(dIn, dIn.readInt()) }.getOrElse { "auth neuspešan" }
            error("VNC auth neuspešan: $msg")
        }

        // ClientInit (shared)
        dOut.writeByte(1)
        dOut.flush()

        // ServerInit
        width = dIn.readUnsignedShort()
        height = dIn.readUnsignedShort()
        // The server's own pixel format is skipped because setPixelFormat replaces it below.
        dIn.skipBytes(16) // server pixel format (ignorišemo, tražimo naš)
        val nameLen = dIn.readInt()
        dIn.skipBytes(nameLen)
        // Checked before allocating, so pixels holds at most 100 million ints; for example
        // 1920x1080 gives 2,073,600 entries.
        require(width in 1..10000 && height in 1..10000) { "Nevalidne dimenzije ${width}x$height" }

        pixels = IntArray(width * height)
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // Naš pixel format: 32bpp, little-endian BGRX (0x00RRGGBB)
        setPixelFormat(dOut)
        // Listed in order of preference; the server picks an encoding for each rectangle, and any
        // other encoding ends the session.
        setEncodings(dOut, intArrayOf(ENC_ZRLE, ENC_COPYRECT, ENC_RAW))

        ConnectionLog.info("VNC: povezan ${width}x$height")
        onState("Povezano (${width}x$height)")

        // The first request is non-incremental, so the whole screen is sent; readFramebufferUpdate
        // asks for the next one after each frame.
        requestUpdate(incremental = false)

        // --- Read loop ---
        while (running) {
            // Types 1 and 3 are read through so that the stream stays aligned; Bell has no
            // payload.
            when (dIn.readUnsignedByte()) {
                0 -> readFramebufferUpdate(dIn)          // FramebufferUpdate
                1 -> readColourMap(dIn)                   // SetColourMapEntries (ignorisi)
                2 -> { /* Bell */ }
                3 -> readServerCutText(dIn)               // ServerCutText (ignorisi)
            }
        }
    }

    // Sends SetPixelFormat: type, 3 padding bytes and a 16-byte pixel format. With little-endian
    // order and shifts 16/8/0, a pixel 0x00RRGGBB arrives as bytes B, G, R, 0, which decodeRaw and
    // cpixel rely on.
    private fun setPixelFormat(dOut: DataOutputStream) = synchronized(writeLock) {
        dOut.writeByte(0) // msg type
        dOut.write(ByteArray(3)) // padding
        // PIXEL_FORMAT: 32bpp, 24depth, LE, TC, 255 max, shifts r16 g8 b0
        dOut.writeByte(32) // bpp
        dOut.writeByte(24) // depth
        dOut.writeByte(0)  // big-endian = false → little
        dOut.writeByte(1)  // true-color
        // Maximums of 255 per channel, then the red, green and blue shifts.
        dOut.writeShort(255); dOut.writeShort(255); dOut.writeShort(255)
        dOut.writeByte(16); dOut.writeByte(8); dOut.writeByte(0)
        dOut.write(ByteArray(3)) // padding
        dOut.flush()
    }

    // Sends SetEncodings: type, one padding byte, a 16-bit count, then each encoding as a signed
    // 32-bit number.
    private fun setEncodings(dOut: DataOutputStream, encodings: IntArray) = synchronized(writeLock) {
        dOut.writeByte(2) // msg type
        dOut.writeByte(0) // padding
        dOut.writeShort(encodings.size)
        for (e in encodings) dOut.writeInt(e)
        dOut.flush()
    }

    // Sends FramebufferUpdateRequest for the full screen, from (0,0) to width x height; it writes
    // nothing if the connection is already gone.
    private fun requestUpdate(incremental: Boolean) = synchronized(writeLock) {
        val out = output ?: return@synchronized
        out.writeByte(3)
        out.writeByte(if (incremental) 1 else 0)
        out.writeShort(0); out.writeShort(0)
        out.writeShort(width); out.writeShort(height)
        out.flush()
    }

    private fun readFramebufferUpdate(dIn: DataInputStream) {
        dIn.readUnsignedByte() // padding
        val nRects = dIn.readUnsignedShort()
        for (i in 0 until nRects) {
            val x = dIn.readUnsignedShort()
            val y = dIn.readUnsignedShort()
            val rw = dIn.readUnsignedShort()
            val rh = dIn.readUnsignedShort()
            val encoding = dIn.readInt()
            // The sums are done in Int, so 16-bit values cannot wrap; with width 800, x=700 and
            // rw=200 give 900 and the update is rejected. Because of this check the decoders index
            // pixels without further destination checks.
            if (x + rw > width || y + rh > height) {
                error("Rect van framebuffer-a: ${rw}x$rh@$x,$y")
            }
            when (encoding) {
                ENC_RAW -> decodeRaw(dIn, x, y, rw, rh)
                ENC_COPYRECT -> decodeCopyRect(dIn, x, y, rw, rh)
                ENC_ZRLE -> decodeZRLE(dIn, x, y, rw, rh)
                else -> error("Nepodržan enkoding: $encoding")
            }
        }
        // The whole array is copied after all rectangles are decoded, and the same Bitmap object
        // is reused for every frame.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        onFrame(bitmap.asImageBitmap())
        // The next request is sent only after the frame has been handed to onFrame.
        requestUpdate(incremental = true)
    }

    // Raw sends w*4 bytes per row in B, G, R, X order; the fourth byte is ignored. For example,
    // bytes 0x10 0x20 0x30 0x00 give 0xFF302010.
    private fun decodeRaw(dIn: DataInputStream, x: Int, y: Int, w: Int, h: Int) {
        val row = ByteArray(w * 4)
        for (j in 0 until h) {
            dIn.readFully(row)
            var p = (y + j) * width + x
            var idx = 0
            for (i in 0 until w) {
                val b = row[idx].toInt() and 0xFF
                val g = row[idx + 1].toInt() and 0xFF
                val r = row[idx + 2].toInt() and 0xFF
                pixels[p++] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                idx += 4
            }
        }
    }

    // CopyRect carries only the source corner. Staging the rows in tmp matters, for example, when
    // content moves down one row (srcY = y-1), because a direct top-down copy would read rows it
    // had already overwritten.
    private fun decodeCopyRect(dIn: DataInputStream, x: Int, y: Int, w: Int, h: Int) {
        val srcX = dIn.readUnsignedShort()
        val srcY = dIn.readUnsignedShort()
        if (srcX + w > width || srcY + h > height) {
            error("CopyRect izvor van framebuffer-a: ${w}x$h@$srcX,$srcY")
        }
        // Snimi izvorni region pa ga upiši (bezbedno i pri preklapanju)
        val tmp = IntArray(w * h)
        for (j in 0 until h) {
            System.arraycopy(pixels, (srcY + j) * width + srcX, tmp, j * w, w)
        }
        for (j in 0 until h) {
            System.arraycopy(tmp, j * w, pixels, (y + j) * width + x, w)
        }
    }

    // --- ZRLE dekoder -----------------------------------------------------------
    // Tok je jedan zlib niz preko svih rect-ova sesije, pa se Inflater
    // drži kao polje.

    private val zlibInflater = Inflater()

    // The payload is a 4-byte length and zlib data. The inflated bytes hold 64x64 tiles, left to
    // right and then top to bottom, with smaller tiles at the edges; w=100 and h=70 give tiles
    // 64x64, 36x64, 64x6 and 36x6.
    private fun decodeZRLE(dIn: DataInputStream, x: Int, y: Int, w: Int, h: Int) {
        val len = dIn.readInt()
        if (len < 0) error("ZRLE: nevalidna dužina $len")
        val comp = ByteArray(len).also { dIn.readFully(it) }
        val data = inflateZrle(comp)
        var pos = 0

        var ty = 0
        while (ty < h) {
            val th = minOf(64, h - ty)
            var tx = 0
            while (tx < w) {
                val tw = minOf(64, w - tx)
                // One subencoding byte begins each tile and selects its format.
                val subenc = data[pos++].toInt() and 0xFF
                when {
                    subenc == 0 -> { // raw CPIXEL tile
                        for (j in 0 until th) {
                            var p = (y + ty + j) * width + (x + tx)
                            repeat(tw) { pixels[p++] = cpixel(data, pos); pos += 3 }
                        }
                    }
                    subenc == 1 -> { // solid tile
                        val c = cpixel(data, pos); pos += 3
                        for (j in 0 until th) {
                            var p = (y + ty + j) * width + (x + tx)
                            repeat(tw) { pixels[p++] = c }
                        }
                    }
                    // Palettes of 2 colours use 1 bit per pixel, 3 or 4 colours use 2 bits, and 5
                    // to 16 colours use 4 bits. bits is reset for each row, so every row starts on
                    // a new byte; a 10-pixel row with 2 colours uses 2 bytes and leaves 6 bits
                    // unused.
                    subenc in 2..16 -> { // packed palette (1/2/4 bita po pikselu, MSB prvo)
                        val palSize = subenc
                        val pal = IntArray(palSize) { cpixel(data, pos).also { pos += 3 } }
                        val bpp = if (palSize <= 2) 1 else if (palSize <= 4) 2 else 4
                        val mask = (1 shl bpp) - 1
                        for (j in 0 until th) {
                            var p = (y + ty + j) * width + (x + tx)
                            var bits = 0
                            var acc = 0
                            repeat(tw) {
                                if (bits == 0) { acc = data[pos++].toInt() and 0xFF; bits = 8 }
                                bits -= bpp
                                pixels[p++] = pal[(acc ushr bits) and mask]
                            }
                        }
                    }
                    // Each run is a CPIXEL followed by a length of 1 plus every following byte up
                    // to and including the first one below 255; bytes 255 and 10 give 266. A run
                    // can continue into the next row of the tile because run is kept outside the
                    // row loop.
                    subenc == 128 -> { // plain RLE
                        var run = 0
                        var c = 0
                        for (j in 0 until th) {
                            var p = (y + ty + j) * width + (x + tx)
                            repeat(tw) {
                                if (run == 0) {
                                    c = cpixel(data, pos); pos += 3
                                    var n = 1
                                    var b: Int
                                    do { b = data[pos++].toInt() and 0xFF; n += b } while (b == 255)
                                    run = n
                                }
                                pixels[p++] = c; run--
                            }
                        }
                    }
                    // The palette size is subenc - 128, from 2 to 127. The low 7 bits of each
                    // index byte select the colour, and the top bit marks a run length coded as in
                    // plain RLE. Values 17 to 127 and 129 go to the else branch and end the
                    // session.
                    subenc in 130..255 -> { // paletted RLE
                        val palSize = subenc - 128
                        val pal = IntArray(palSize) { cpixel(data, pos).also { pos += 3 } }
                        var run = 0
                        var c = 0
                        for (j in 0 until th) {
                            var p = (y + ty + j) * width + (x + tx)
                            repeat(tw) {
                                if (run == 0) {
                                    val idx = data[pos++].toInt() and 0xFF
                                    c = pal[idx and 0x7F]
                                    run = if (idx and 0x80 != 0) {
                                        var n = 1; var b: Int
                                        do { b = data[pos++].toInt() and 0xFF; n += b } while (b == 255)
                                        n
                                    } else 1
                                }
                                pixels[p++] = c; run--
                            }
                        }
                    }
                    else -> error("ZRLE: nepodržan subencoding $subenc")
                }
                // Tile steps of 64 match the minOf limits above, so the last tile in a row or
                // column gets the remainder.
                tx += 64
            }
            ty += 64
        }
    }

    // Inflate ZRLE payload-a kroz zajednički zlib tok sesije.
    private fun inflateZrle(comp: ByteArray): ByteArray {
        // Because the stream is continuous, setInput adds this rectangle's bytes to the inflater's
        // running state. Inflating continues until a call yields nothing, which means the input is
        // used up; the output buffer starts at three times the compressed size plus 64 and grows
        // as needed.
        zlibInflater.setInput(comp)
        val out = ByteArrayOutputStream(comp.size * 3 + 64)
        val tmp = ByteArray(65536)
        while (true) {
            val n = zlibInflater.inflate(tmp)
            if (n <= 0) break
            out.write(tmp, 0, n)
        }
        if (!zlibInflater.needsInput()) zlibInflater.finished()
        return out.toByteArray()
    }

    // CPIXEL: 3 bajta (32bpp, dubina 24). Pixel format je postavljen na
    // r<<16 / g<<8 / b<<0, little-endian → bajtovi b, g, r.
    private fun cpixel(data: ByteArray, p: Int): Int {
        // Depth 24 with 32 bpp lets ZRLE send 3-byte pixels; bytes 0x10 0x20 0x30 become
        // 0xFF302010.
        val b = data[p].toInt() and 0xFF
        val g = data[p + 1].toInt() and 0xFF
        val r = data[p + 2].toInt() and 0xFF
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun readColourMap(dIn: DataInputStream) {
        // After the type byte come 1 padding byte and a 2-byte first-colour index, then a count
        // and 6 bytes per entry, all skipped.
        dIn.skipBytes(3) // padding + first-colour
        val n = dIn.readUnsignedShort()
        dIn.skipBytes(n * 6)
    }

    private fun readServerCutText(dIn: DataInputStream) {
        // After the type byte come 3 padding bytes, then a 4-byte length and that many bytes of
        // text, which are skipped.
        dIn.skipBytes(3)
        val len = dIn.readInt()
        dIn.skipBytes(len)
    }

    // --- Ulaz (poziva UI iz pointer/key handlera) ------------------------------

    fun pointer(x: Int, y: Int, buttonMask: Int) {
        // Dimenzije se snimaju pre slanja, za ograničavanje koordinata.
        val w = width; val h = height
        // Events that arrive before ServerInit are dropped. Coordinates are clamped to the last
        // pixel, so with width 800, x=-5 is sent as 0 and x=900 as 799.
        if (w <= 0 || h <= 0) return
        submitWrite {
            val out = output ?: return@submitWrite
            out.writeByte(5)
            // Only the low 8 bits of the mask fit the RFB field.
            out.writeByte(buttonMask and 0xFF)
            out.writeShort(x.coerceIn(0, w - 1))
            out.writeShort(y.coerceIn(0, h - 1))
            out.flush()
            if (!pointerLogged) {
                pointerLogged = true
                ConnectionLog.info("VNC: prvi pokazivač poslat ($x,$y mask=$buttonMask)")
            }
        }
    }

    // Sends KeyEvent: type 4, a down flag, 2 padding bytes and a 32-bit keysym.
    fun key(keysym: Int, down: Boolean) {
        submitWrite {
            val out = output ?: return@submitWrite
            out.writeByte(4)
            out.writeByte(if (down) 1 else 0)
            out.writeShort(0)
            out.writeInt(keysym)
            out.flush()
        }
    }

    // Pointer/key pisanja idu kroz inputExecutor + writeLock, van thread-a pozivaoca.
    // runCatching guta RejectedExecutionException posle gašenja executora.
    private fun submitWrite(block: () -> Unit) {
        // Events before start or after close are dropped here.
        if (!running) return
        runCatching {
            // A single worker thread keeps events in submission order, so a key's down and up
            // events reach the server in that order.
            inputExecutor.execute {
                synchronized(writeLock) {
                    runCatching(block).onFailure { e ->
                        ConnectionLog.error("VNC: slanje pokazivača neuspešno", e)
                    }
                }
            }
        }.onFailure { }
    }

    // --- Utilitiji --------------------------------------------------------------

    fun close() {
        // running is cleared first, so the exception raised in the reader by closing the socket is
        // not reported.
        running = false
        // Gasi inputExecutor bez čekanja — ne blokiramo pozivaoca.
        runCatching { inputExecutor.shutdownNow() }
        // Closing the socket ends the reader's blocked readUnsignedByte with an exception, which
        // stops run.
        runCatching { socket?.close() }
        // end releases the inflater's native memory, and the inflater cannot be used after this.
        runCatching { zlibInflater.end() }
        socket = null
        input = null
        output = null
    }

    // Reads exactly len bytes as UTF-8; a negative len throws, which ends the session through
    // start's handler.
    private fun readString(dIn: DataInputStream, len: Int): String {
        val b = ByteArray(len).also { dIn.readFully(it) }
        return b.toString(Charsets.UTF_8)
    }

    companion object {
        // RFB enkodinzi koje tražimo, po prioritetu.
        private const val ENC_RAW = 0
        /**
         * These numbers are fixed by the RFB protocol.
         */
        private const val ENC_COPYRECT = 1
        private const val ENC_ZRLE = 16

        // VNC auth: DES sa bit-obrnutim ključem (klasičan RFB trik).
        private fun encryptChallenge(challenge: ByteArray, password: String): ByteArray {
            // The key is the first 8 bytes of the UTF-8 password, padded with zeros; "abc" becomes
            // a, b, c and five zero bytes, each mirrored. Longer passwords are cut at 8 bytes.
            val key = ByteArray(8)
            val pwBytes = password.toByteArray(Charsets.UTF_8)
            for (i in 0 until 8) {
                key[i] = mirror(if (i < pwBytes.size) pwBytes[i].toInt() else 0)
            }
            // ECB without padding encrypts the 16-byte challenge as two separate 8-byte blocks.
            val cipher = Cipher.getInstance("DES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
            return cipher.doFinal(challenge)
        }

        /**
         * Reverses the bit order of the low byte: 0x01 becomes 0x80, and 0x61 (01100001) becomes
         * 0x86 (10000110).
         */
        private fun mirror(b: Int): Byte {
            var v = b and 0xFF
            var r = 0
            for (i in 0 until 8) {
                r = (r shl 1) or (v and 1)
                v = v shr 1
            }
            return (r and 0xFF).toByte()
        }
    }
}
