package com.syrafen.coldchainpad.buzz.buzdelegate

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue

/**
 * One frame of a gateway packet: a command code such as 0xF101 and its data.
 */
class SerialFrame(val code: Int, private val data: ByteArray) {
    fun getCmdCode(): String = String.format("%04X", code)

    fun getData(): ByteArray = data
}

// A gateway packet is 0xA5, then the frame area's length in three bytes (bits 8-15, 0-7, 16-23,
// as analyseKsfData reads them), then the frame area. The area holds frames back to back, each a
// 2-byte command code (F1 01 reads "F101"), a 1-byte data length and the data. A data point is a
// frame whose data is 0x81, the point's id, then its value as text.
fun splitSerialData(data: ByteArray): List<SerialFrame> {
    val frames = ArrayList<SerialFrame>()
    var i = 4
    while (i + 3 <= data.size) {
        val code = (data[i].toInt() and 0xFF shl 8) or (data[i + 1].toInt() and 0xFF)
        val end = i + 3 + (data[i + 2].toInt() and 0xFF)
        frames.add(SerialFrame(code, data.copyOfRange(i + 3, end)))
        i = end
    }
    return frames
}

fun packSerialData(frames: List<SerialFrame>): ByteArray {
    val area = ByteArrayOutputStream()
    frames.forEach {
        area.write(it.code shr 8)
        area.write(it.code)
        area.write(it.getData().size)
        area.write(it.getData())
    }
    val size = area.size()
    return byteArrayOf(0xA5.toByte(), (size shr 8).toByte(), size.toByte(), (size shr 16).toByte()) + area.toByteArray()
}

/** How many of the data points 1 to count have arrived in the queue. */
fun LinkedBlockingQueue<SerialDexDelegateImpl.KsfRecvData>.kSize(count: Byte): Int =
    filter { it.cmd == 0x81 }.mapNotNull { it.extraProperty }.distinct().count { it in 1..count }
