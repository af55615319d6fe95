/*
 * The library's example: the app's part in one camera test on the USB link, printed. It starts the
 * camera stand-in linked as /dev/ttyUSB0, hands the delegate three callbacks that print, runs doBuz
 * (DTU_TYPE JMLCAM) or doKsfBuz (KSF, from -Ddtu) and prints where the picture was saved. It runs
 * under Robolectric, the host here, and asserts nothing.
 */
package com.syrafen.coldchainpad.example

import android.os.Looper
import android.util.Pair
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexUiValueCallback
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl
import com.syrafen.coldchainpad.standin.DeviceStandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.async
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs this as a test on the host, so the app's main looper is driven by hand in the
 * loop below.
 */
@RunWith(RobolectricTestRunner::class)
class CameraExample {

    @Test
    fun run() {
        // The dtu property is passed to init as DTU_TYPE; only "KSF" chooses doKsfBuz, and any
        // other value runs doBuz.
        val type = System.getProperty("dtu") ?: "JMLCAM"
        // The serial and the three version strings come back in the upload as Gsm_Imei, VERSION,
        // Software_Ver and App_Ver, as the tests check. A factory serial such as 0123456789abcdef
        // would end the run with "get sn failed".
        val camera = DeviceStandIn(0, "SN20261218", "sys-1.2", "sdk-3.4", "app-5.6", listOf(10, 45, 90), false, 64, listOf())
        // The returned process keeps /dev/ttyUSB0 up until destroy at the end, and open needs that
        // path to exist.
        val socat = camera.linkTty("/dev/ttyUSB0")
        // Slot 0 comes back as pos in the status and net callbacks.
        val delegate = SerialDexDelegateImpl(0)
        delegate.delieveUiValue(object : ISerialDexUiValueCallback {
            override fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int) =
                println("ui  [${value.first.second}] ${value.first.first}")
        })
        delegate.delieveStatusEvent(object : ISerialDexStatusCallback {
            override fun start(msgId: String) = println("status start $msgId")
            override fun connected(msgId: String) = println("status connected $msgId")
            override fun inputOpen(msgId: String) = println("status inputOpen $msgId")
            override fun start(pos: Int) = println("status start, slot $pos")
            override fun end(success: Boolean, pos: Int) = println("status end $success, slot $pos")
        })
        delegate.delieveNetEvent(object : ISerialDexNetCallback {
            override fun trigger() = println("net trigger")
            override fun timeOut() = println("net timeOut")
            override fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener) {
                println("net $methodName, slot $pos")
                datas.toSortedMap().forEach { (key, value) -> println("    $key = $value") }
                // The result string is passed back to the delegate and shows up as a ui message.
                listener.onSuccess("uploaded")
            }
        })
        delegate.init(hashMapOf("DTU_TYPE" to type))
        delegate.open()
        // The delegate is a coroutine scope on the main dispatcher, so the run only moves forward
        // while the main looper is idled below.
        val test = delegate.async { if (type == "KSF") delegate.doKsfBuz() else delegate.doBuz() }
        while (!test.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // A failure is printed rather than thrown, so close and destroy still run.
        test.getCompletionExceptionOrNull()?.let { println("camera test failed: ${it.message}") }
        // File.length gives 0 when no picture was saved.
        val picture = File(MApp.app.filesDir, "33images/a.png")
        println("picture saved at $picture (${picture.length()} bytes)")
        delegate.close()
        socat.destroy()
        camera.close()
    }
}
