/*
 * Stand-in for the okserial library's SerialConnectionManager, which no registry serves: a small
 * working link with only the members the delegate calls, built two ways.
 * - Network link: Builder()...build(); connect() opens a TCP connection to host:port on its own
 *   thread and reports to the registered receivers, with the msgId: onStartConnect, then
 *   onConnected and onInputStreamOpen, each chunk read to onReceiver, onInputStreamClose at the end
 *   of the stream, onTimeOut when it can't connect; disconnected() closes it and reports
 *   onDisconnected.
 * - USB serial port: SerialConnectionManager(options, devicePath, baudRate); open() opens the
 *   device file for reading and writing, and each chunk read goes to onReceive.
 * send writes on whichever link is open. A pseudo-terminal or a socket has no baud rate or fixed
 * data length, so those are taken and not applied.
 */
package com.bugull.okserial

import android.util.Log
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class SerialConnectionManager(
    private val options: Options,
    private val devicePath: String,
    private val baudRate: Int
) {
    private var host = ""
    private var port = 0
    private var msgId = ""
    private val namedReceivers = ConcurrentHashMap<String, IActionReceiver>()
    private val receivers = CopyOnWriteArrayList<IActionReceiver>()
    @Volatile
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private var link: Closeable? = null

    class Builder {
        private var host = ""
        private var port = 0
        private var baudRate = ""
        private var msgId = ""
        private var options = Options.OptionsBuilder().build()
        private val receivers = HashMap<String, IActionReceiver>()

        fun host(host: String) = apply { this.host = host }

        fun port(port: Int) = apply { this.port = port }

        fun baudRate(baudRate: String) = apply { this.baudRate = baudRate }

        fun msgId(msgId: String) = apply { this.msgId = msgId }

        fun dataLen(dataLen: Int) = apply { }

        fun registerReceiver(name: String, receiver: IActionReceiver) = apply { receivers[name] = receiver }

        fun options(options: Options) = apply { this.options = options }

        fun build() = SerialConnectionManager(options, "", baudRate.toInt()).also {
            it.host = host
            it.port = port
            it.msgId = msgId
            it.namedReceivers.putAll(receivers)
        }
    }

    private fun report(event: (IActionReceiver) -> Unit) = namedReceivers.values.forEach(event)

    fun connect() {
        thread(isDaemon = true, name = "okserial-$msgId") {
            report { it.onStartConnect(msgId) }
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), 3000)
            } catch (e: Exception) {
                report { it.onTimeOut(msgId) }
                return@thread
            }
            val stream = socket.getInputStream()
            link = socket
            output = socket.getOutputStream()
            input = stream
            report { it.onConnected(msgId) }
            report { it.onInputStreamOpen(msgId) }
            read(stream) { bytes -> report { it.onReceiver(bytes, msgId) } }
            report { it.onInputStreamClose(msgId) }
        }
    }

    fun unRegisterReceiver(name: String) {
        namedReceivers.remove(name)
    }

    fun disconnected() {
        close()
        report { it.onDisconnected(msgId) }
    }

    fun open() {
        val stream = FileInputStream(devicePath)
        output = FileOutputStream(devicePath)
        input = stream
        link = stream
        thread(isDaemon = true, name = "okserial-$devicePath") {
            read(stream) { bytes -> receivers.forEach { it.onReceive(SerialData(bytes)) } }
        }
    }

    fun registerReceiver(receiver: IActionReceiver) {
        receivers.add(receiver)
    }

    fun unRegisterReceiver(receiver: IActionReceiver) {
        receivers.remove(receiver)
    }

    fun close() {
        input = null
        runCatching { link?.close() }
        runCatching { output?.close() }
        output = null
    }

    fun send(sendable: ISendable) {
        val bytes = sendable.parse()
        if (options.isDebug) Log.d("okserial", "send ${bytes.size} bytes")
        runCatching { output?.apply { write(bytes); flush() } }
        Thread.sleep(options.writeDelay)
    }

    // A device file is polled, so that close ends the loop at once; a socket's read ends on close.
    private fun read(stream: InputStream, deliver: (ByteArray) -> Unit) {
        val buffer = ByteArray(4096)
        runCatching {
            while (input === stream) {
                if (stream is FileInputStream && stream.available() == 0) {
                    Thread.sleep(options.readInterval)
                    continue
                }
                val n = stream.read(buffer)
                if (n < 0) break
                deliver(buffer.copyOf(n))
            }
        }
    }
}
