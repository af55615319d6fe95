/*
 * Checks the delegate's network link to a gateway at 127.0.0.1. It covers the callback order after
 * start, the buzzers and alarms each DTU_TYPE sets, which packets analyseKsfData keeps, and stop,
 * restart and timeout. pointAt must run before start, because the address is read from the same
 * preferences that NetAddress uses. The gateway is closed after each test.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.Context
import com.syrafen.coldchainpad.app.MApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetLinkTest {
    private val recorder = Recorder()
    /**
     * Only the status and net listeners are set, so no ui messages are recorded; the slot is 1.
     */
    private val delegate = SerialDexDelegateImpl(1).also {
        it.setStatusListener(recorder)
        it.setNetListener(recorder)
    }
    private val gateway = standIn()
    private val db = MApp.app.getSharedPreferences("db", Context.MODE_PRIVATE)

    private fun pointAt(port: Int) = MApp.app.getSharedPreferences("net_address", Context.MODE_PRIVATE).edit()
        .putString("host", "127.0.0.1").putInt("port", port).putString("id", "gw").commit()

    @After
    fun closeGateway() = gateway.close()

    @Test
    fun startInKsfModeSetsTheBuzzersAndTriggersOnceAll21PointsArrive() {
        pointAt(gateway.port)
        // The msgId field " EB91 " is trimmed, so the callbacks report EB91.
        delegate.init(hashMapOf("DTU_TYPE" to "KSF", "DEVICE" to "x# EB91 #19200#KSF"))
        delegate.start()
        assertTrue(db.getBoolean("StartBuz", false))
        // The wait is 15 seconds because trigger comes only once all 21 point values of standIn
        // have arrived.
        assertTrue(waitFor(15) { "trigger" in recorder.calls })
        assertEquals(listOf("start EB91", "connected EB91", "inputOpen EB91", "trigger"), recorder.calls.toList())
        assertEquals(listOf(0 to 3, 1 to 3), gateway.buzzers.toList())
        assertEquals(1, gateway.alarms)
        // One more F101 frame triggers again and removes StartBuz.
        gateway.sendFrame(0xF101)
        assertTrue(waitFor { recorder.calls.count { it == "trigger" } == 2 })
        assertFalse(db.contains("StartBuz"))
        delegate.stop()
    }

    @Test
    fun jmlcamWithNoDeviceTakesTheDefaultsSetsNoBuzzerAndAlarmsOnce() {
        pointAt(gateway.port)
        delegate.init(hashMapOf("DTU_TYPE" to "JMLCAM"))
        delegate.start()
        assertTrue(waitFor(15) { "trigger" in recorder.calls })
        // With no DEVICE key, the msgId defaults to EB90.
        assertEquals("start EB90", recorder.calls.first())
        assertTrue(gateway.buzzers.isEmpty())
        assertEquals(1, gateway.alarms)
        delegate.stop()
    }

    @Test
    fun analyseKsfDataTakesOnlyPacketsOfTheirCheckedLength() {
        delegate.init(hashMapOf("DTU_TYPE" to "KSF"))
        val value = "7".repeat(125)
        // The length bytes 0, 0x82, 0 read as bits 8-15, 0-7 and 16-23 give 130. That matches the
        // frame: F1 02, length 127, then 0x81, id 5 and 125 digits (2 + 1 + 127). The whole packet
        // is 134 bytes.
        val point = byteArrayOf(0xA5.toByte(), 0, 0x82.toByte(), 0, 0xF1.toByte(), 0x02, 127, 0x81.toByte(), 5) + value.toByteArray()
        // A packet cut to 6 bytes and one with a byte too many are both dropped.
        delegate.onReceiver(point.copyOf(6), "EB90")
        delegate.onReceiver(point + 0, "EB90")
        assertNull(runBlocking { delegate.notifyWaitKt(0) })
        delegate.onReceiver(point, "EB90")
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 0x81, value, 5), runBlocking { delegate.notifyWaitKt(0) })
    }

    @Test
    fun noGatewayTimesOutAndStopLetsALaterStartConnectAgain() {
        pointAt(gateway.port)
        delegate.init(hashMapOf("DTU_TYPE" to "JMLCAM"))
        // Start and stop are each called twice in a row, and a later start must still connect.
        delegate.start()
        delegate.start()
        assertTrue(waitFor { "connected EB90" in recorder.calls })
        delegate.stop()
        delegate.stop()
        assertFalse(db.contains("StartBuz"))
        delegate.start()
        assertTrue(waitFor { recorder.calls.count { it == "connected EB90" } == 2 })
        delegate.stop()
        // With the gateway closed, connect fails and onTimeOut is reported.
        gateway.close()
        delegate.start()
        assertTrue(waitFor { "timeOut" in recorder.calls })
        delegate.onInputStreamClose("EB90")
        delegate.onDisconnected("EB90")
        // The log ends with a second timeOut followed by a fresh start EB90.
        assertEquals(listOf("timeOut", "start EB90"), recorder.calls.takeLast(2))
        assertEquals(2, recorder.calls.count { it == "timeOut" })
        delegate.stop()
    }
}
