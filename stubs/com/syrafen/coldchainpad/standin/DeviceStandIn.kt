/*
 * Stand-in for the devices the library drives, which can't be had here: the serial camera, and
 * the network serial gateway with the device behind it. It listens on 127.0.0.1 at the port its
 * caller chooses and tells the two kinds of frame apart: a camera frame starts AA 5A (the frames
 * of parser/SerialSender.kt), a gateway packet A5 (the format beside splitSerialData). linkTty has
 * socat link a pseudo-terminal to it as a ttyUSB device, the way the USB link reaches a camera.
 * All it answers comes from its caller: the SN, the versions, the gyroscope angles (cycled, one per
 * query), a PNG picture of pictureSide pixels made when it starts, whether the first picture is
 * reported oversize (until the rate is set to 50), and the gateway's data points.
 */
package com.syrafen.coldchainpad.standin

import com.syrafen.coldchainpad.buzz.buzdelegate.SerialFrame
import com.syrafen.coldchainpad.buzz.buzdelegate.packSerialData
import com.syrafen.coldchainpad.buzz.buzdelegate.splitSerialData
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class DeviceStandIn(
    port: Int,
    private val sn: String,
    private val systemVersion: String,
    private val sdkVersion: String,
    private val appVersion: String,
    private val angles: List<Int>,
    private val oversize: Boolean,
    pictureSide: Int,
    private val dataPoints: List<String>
) {
    private val server = ServerSocket(port, 5, InetAddress.getLoopbackAddress())
    @Volatile
    private var client: OutputStream? = null
    private var queries = 0
    private var rate = 0
    private var pictureId = 0

    val port: Int get() = server.localPort

    /** When false, heartbeats go unanswered, as with a camera that has gone away. */
    @Volatile
    var answerHeartbeats = true

    /** The (index, state) of each buzzer frame the gateway got. */
    val buzzers = CopyOnWriteArrayList<Pair<Int, Int>>()

    @Volatile
    var alarms = 0
        private set

    val picture: ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(pictureSide, pictureSide, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, pictureSide, pictureSide) }
        ImageIO.write(image, "png", it)
    }.toByteArray()

    init {
        thread(isDaemon = true, name = "stand-in") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    /** Has socat link a pseudo-terminal to this stand-in at path, once the link is there. */
    fun linkTty(path: String): Process {
        val socat = ProcessBuilder("socat", "pty,raw,echo=0,link=$path", "tcp:127.0.0.1:${server.localPort}")
            .redirectErrorStream(true).start()
        repeat(250) {
            if (File(path).exists()) return socat
            Thread.sleep(20)
        }
        socat.destroy()
        throw IllegalStateException("socat made no $path")
    }

    /** Sends one gateway frame, such as F101 or a heartbeat reply F107, to the connected link. */
    fun sendFrame(code: Int, data: ByteArray = byteArrayOf()) {
        client?.let { write(it, packSerialData(listOf(SerialFrame(code, data)))) }
    }

    fun close() {
        server.close()
        runCatching { client?.close() }
    }

    private fun serve(socket: Socket) {
        val out = socket.getOutputStream().also { client = it }
        val buffer = ByteArray(4096)
        var pending = ByteArray(0)
        runCatching {
            while (true) {
                val n = socket.getInputStream().read(buffer)
                if (n < 0) break
                pending += buffer.copyOf(n)
                while (true) {
                    val size = frameSize(pending) ?: break
                    if (size < 0) {
                        pending = pending.copyOfRange(1, pending.size)
                    } else if (pending.size >= size) {
                        handle(pending.copyOf(size), out)
                        pending = pending.copyOfRange(size, pending.size)
                    } else break
                }
            }
        }
    }

    // null: more bytes are needed; -1: not the start of a frame.
    private fun frameSize(b: ByteArray): Int? = when {
        b.isEmpty() -> null
        b[0] == 0xA5.toByte() -> if (b.size < 4) null else 4 + (b[1].toInt() and 0xFF shl 8) + (b[2].toInt() and 0xFF) + (b[3].toInt() and 0xFF shl 16)
        b[0] != 0xAA.toByte() -> -1
        b.size < 2 -> null
        b[1] != 0x5A.toByte() -> -1
        b.size < 8 -> null
        else -> 10 + le(b, 4)
    }

    private fun handle(frame: ByteArray, out: OutputStream) {
        if (frame[0] == 0xA5.toByte()) return gateway(splitSerialData(frame), out)
        val address = frame[2]
        val cmd = frame[3].toInt() and 0xFF
        val body = frame.copyOfRange(8, frame.size - 2)
        fun answer(payload: ByteArray) = write(out, cameraFrame(address, cmd, payload, 2))
        when (cmd) {
            0x01 -> if (answerHeartbeats) answer(byteArrayOf(0))
            0x02 -> {
                val text = when (body[0].toInt()) { 0x03 -> sn; 0x15 -> systemVersion; else -> sdkVersion }
                answer(byteArrayOf(body[0], 0) + text.toByteArray())
            }
            0x03 -> {
                rate = body[1].toInt()
                answer(byteArrayOf(body[0], 0))
            }
            0x06, 0x16 -> {
                pictureId++
                answer(byteArrayOf(0))
            }
            0x08, 0x18 -> answer(byteArrayOf(0))
            0x07, 0x17 -> {
                val size = if (oversize && rate != 50) picture.size + 500000 else picture.size
                answer(byteArrayOf(0, pictureId.toByte(), 0, 0, 0, 0, 0, 0) + le(size))
            }
            0x09, 0x19 -> stream(out, address, cmd)
            0xC2 -> if (body[0] == 0xA1.toByte()) {
                val degree = angles[queries++ % angles.size]
                answer(byteArrayOf(body[0], 0, degree.toByte(), (degree shr 8).toByte(), 1, 0) + systemVersion.toByteArray() + 0)
            } else {
                answer(byteArrayOf(body[0], 0) + appVersion.toByteArray() + 0)
            }
        }
    }

    // An opening frame, then the picture and two closing bytes in pieces, as a serial line
    // delivers them, each after the link's 200 ms read interval.
    private fun stream(out: OutputStream, address: Byte, cmd: Int) {
        write(out, cameraFrame(address, cmd, byteArrayOf(0), 0))
        val half = picture.size / 2
        listOf(picture.copyOf(half), picture.copyOfRange(half, picture.size) + byteArrayOf(0, 0)).forEach {
            Thread.sleep(300)
            write(out, it)
        }
    }

    private fun gateway(frames: List<SerialFrame>, out: OutputStream) = frames.forEach { frame ->
        when (frame.code) {
            0xF103 -> buzzers.add(frame.getData()[0].toInt() to frame.getData()[1].toInt())
            0xF104 -> {
                alarms++
                write(out, packSerialData(dataPoints.mapIndexed { i, value ->
                    SerialFrame(0xF102, byteArrayOf(0x81.toByte(), (i + 1).toByte()) + value.toByteArray())
                }))
            }
        }
    }

    private fun cameraFrame(address: Byte, cmd: Int, payload: ByteArray, closing: Int) =
        byteArrayOf(0xAA.toByte(), 0x5A, address, cmd.toByte()) + le(payload.size) + payload + ByteArray(closing)

    private fun le(value: Int) = ByteArray(4) { (value shr (8 * it)).toByte() }

    private fun le(b: ByteArray, at: Int) = (0..3).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }

    private fun write(out: OutputStream, bytes: ByteArray) = synchronized(this) {
        out.write(bytes)
        out.flush()
    }
}
