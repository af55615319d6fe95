/*
 * Helpers shared by the delegate tests. Recorder logs every callback as a string, and standIn
 * builds a camera with fixed versions and 21 point values. runOnMain and waitFor idle the main
 * looper so that main-scope coroutines and posted callbacks run under Robolectric. UsbCamera links
 * a camera to TTY and undoes the link in close, so tests hold it in use.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.os.Looper
import android.util.Pair
import com.syrafen.coldchainpad.standin.DeviceStandIn
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

const val TTY = "/dev/ttyUSB0"

fun standIn(sn: String = "SN20261218", angles: List<Int> = listOf(10, -240, 30), oversize: Boolean = false) =
    DeviceStandIn(0, sn, "sys-1.2", "sdk-3.4", "app-5.6", angles, oversize, 8, (1..21).map { "v$it" })

/** The app's three callbacks, recording each call. */
class Recorder : ISerialDexStatusCallback, ISerialDexUiValueCallback, ISerialDexNetCallback {
    // These are thread-safe lists, since callbacks arrive on link threads while the test reads
    // them.
    val calls = CopyOnWriteArrayList<String>()
    val uploads = CopyOnWriteArrayList<HashMap<String, String>>()

    override fun start(msgId: String) { calls += "start $msgId" }
    override fun connected(msgId: String) { calls += "connected $msgId" }
    override fun inputOpen(msgId: String) { calls += "inputOpen $msgId" }
    override fun start(pos: Int) { calls += "start $pos" }
    override fun end(success: Boolean, pos: Int) { calls += "end $success $pos" }
    override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) { calls += "ui ${value.first.first}" }
    override fun trigger() { calls += "trigger" }
    override fun timeOut() { calls += "timeOut" }
    override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
        uploads += HashMap(datas)
        listener.onSuccess("uploaded $methodName")
    }

    // pos is the slot echoed in start and end, for example "end true 4" for slot 4.
    fun delegate(pos: Int = 0) = SerialDexDelegateImpl(pos).also {
        it.delieveUiValue(this)
        it.delieveNetEvent(this)
        it.delieveStatusEvent(this)
    }
}

/** Runs block in the delegate's main scope, as the app does, idling the main looper till it ends. */
fun SerialDexDelegateImpl.runOnMain(block: suspend () -> Unit): Throwable? {
    val job = async { block() }
    // Each pass advances the looper 100 ms and runs whatever is due; without it, a main-dispatched
    // block never runs.
    while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return job.getCompletionExceptionOrNull()
}

/** Idles the main looper until condition holds, for up to seconds of real time. */
fun waitFor(seconds: Int = 10, condition: () -> Boolean): Boolean {
    // The deadline is in wall-clock time, and the sleep lets link threads make progress between
    // idles.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    // Checked once more so that a condition met right at the deadline still counts.
    return condition()
}

/** A camera stand-in reached as TTY, until close. */
class UsbCamera(val device: DeviceStandIn) : AutoCloseable {
    private val socat = device.linkTty(TTY)

    override fun close() {
        // The link process is ended and waited for before the device closes. TTY is then deleted
        // so the next test starts without it.
        socat.destroy()
        socat.waitFor()
        device.close()
        File(TTY).delete()
    }
}
