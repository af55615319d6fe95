/*
 * Drives the delegate in JMLCAM mode at slot 4 over the USB serial link. It covers heartbeat
 * broadcasts while open, a full doBuz run and its upload, a retaken oversize picture, rejected
 * serials, open with no device, and how onReceive queues camera replies. reply builds a frame as
 * AA 5A, address, cmd, length, three zero bytes, payload and two closing bytes.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okstream.pojo.SerialData
import com.syrafen.coldchainpad.app.MApp
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    private val recorder = Recorder()
    private val delegate = recorder.delegate(pos = 4)
    private val jmlcam = hashMapOf("DTU_TYPE" to "JMLCAM", "name" to "pad-1")

    private fun picture() = File(MApp.app.filesDir, "33images/a.png")

    @Test
    fun openedLinkBeatsAndAsksForARestartAfterMissedBeats() = UsbCamera(standIn()).use { camera ->
        val beats = CopyOnWriteArrayList<String>()
        // Each extra of a heartbeat broadcast is logged as key=value.
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                intent.extras?.keySet()?.forEach { beats += "$it=${intent.extras?.get(it)}" }
            }
        }, IntentFilter("com.syrafen.serialcamera"))
        delegate.init(jmlcam)
        delegate.open()
        assertTrue(waitFor { "HeartBeat=true" in beats })
        camera.device.answerHeartbeats = false
        // Once the camera stops answering, more than seven HeartBeat=false broadcasts are
        // expected.
        assertTrue(waitFor { beats.count { it == "HeartBeat=false" } > 7 })
        // With StartBuz set and answers back, a broadcast carries StartBuz=true, and the flag is
        // removed afterwards.
        Db.setStartBuz()
        camera.device.answerHeartbeats = true
        assertTrue(waitFor { "StartBuz=true" in beats })
        val db = MApp.app.getSharedPreferences("db", Context.MODE_PRIVATE)
        assertTrue(waitFor { !db.contains("StartBuz") })
        delegate.close()
        // After close, no broadcast may arrive within the next second and a half.
        beats.clear()
        Thread.sleep(500)
        assertTrue(waitFor(1) { beats.isEmpty() })
    }

    @Test
    fun doBuzTestsTheCameraSavesThePictureAndUploads() = UsbCamera(standIn()).use { camera ->
        delegate.init(jmlcam)
        delegate.open()
        assertEquals(null, delegate.runOnMain { delegate.doBuz() })
        delegate.close()
        val upload = recorder.uploads.single()
        assertEquals("pad-1", upload["name"])
        assertEquals("SN20261218", upload["Gsm_Imei"])
        // The serial fills both Gsm_Imei and MAC, and the system version fills both Linux_Ver and
        // VERSION.
        assertEquals("SN20261218", upload["MAC"])
        assertEquals("sys-1.2", upload["Linux_Ver"])
        assertEquals("sys-1.2", upload["VERSION"])
        assertEquals("sdk-3.4", upload["Software_Ver"])
        assertEquals(camera.device.picture.size.toString(), upload["Picture"])
        assertNotNull(BitmapFactory.decodeFile(picture().path))
        // The Recorder's answer, "uploaded" plus the method name, shows up as a ui message, so
        // doBuz uploads through dtuResultUp2.
        assertTrue("ui uploaded dtuResultUp2" in recorder.calls)
        assertEquals("end true 4", recorder.calls.last())
        assertEquals("start 4", recorder.calls.first())
    }

    @Test
    fun anOversizePictureIsRetakenSmallAtRate50() = UsbCamera(standIn(oversize = true)).use { camera ->
        delegate.init(jmlcam)
        delegate.open()
        assertEquals(null, delegate.runOnMain { delegate.doBuz() })
        delegate.close()
        assertTrue(recorder.calls.any { it.startsWith("ui 图片大小过大") })
        assertTrue("ui 设置压缩率50成功" in recorder.calls)
        // The upload reports the size of the retaken picture.
        assertEquals(camera.device.picture.size.toString(), recorder.uploads.single()["Picture"])
    }

    @Test
    fun aFactoryDefaultSnStopsTheTestBeforeAnyUpload() {
        // Both the factory string and the 4-character ab12 stop the run, and uploads and end stay
        // empty across both.
        for (sn in listOf("0123456789abcdef", "ab12")) UsbCamera(standIn(sn = sn)).use {
            delegate.init(jmlcam)
            delegate.open()
            assertEquals("get sn failed", delegate.runOnMain { delegate.doBuz() }?.message)
            delegate.close()
            assertTrue("ui 获取SN为出厂型默认值,$sn,请重新写入" in recorder.calls)
        }
        assertTrue(recorder.uploads.isEmpty())
        assertFalse(recorder.calls.any { it.startsWith("end") })
    }

    @Test
    fun withNoTtyUsbDeviceOpenShowsItsToastAndOpensNothing() {
        // Without the TTY path, open only shows the toast checked below.
        File(TTY).delete()
        delegate.open()
        assertEquals("串口号未知,请先插入串口工具后重新打开app", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onReceiveQueuesOnlyRepliesThatFitAndCompletesAStreamAtItsSize() {
        delegate.init(jmlcam)
        fun next() = runBlocking { delegate.notifyWaitKt(0) }
        // The payload is 3, 0, A, B, 0, C. The 3 comes back as the extra, and the text stops at
        // the zero after AB, so C is dropped.
        delegate.onReceive(reply(1, 2, 3, 0, 'A'.code, 'B'.code, 0, 'C'.code))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 2, "AB", 3), next())
        // Two replies are dropped: one whose declared length of 9 the payload does not fill, and
        // one from address 2.
        delegate.onReceive(reply(1, 2, 3, 0, 'A'.code, length = 9))
        delegate.onReceive(reply(2, 2, 3, 0, 'A'.code))
        delegate.onReceive(reply(1, 7, 0, 5, 0, 0, 0, 0, 0, 0, 0xE8))
        assertNull(next())
        // 1000 is 0x03E8, sent as the bytes E8 then 03. Only this reply, which includes the 3, is
        // queued as "5::1000"; the same reply without the trailing 3, 0, 0 is dropped.
        delegate.onReceive(reply(1, 7, 0, 5, 0, 0, 0, 0, 0, 0, 0xE8, 3, 0, 0))
        assertEquals("5::1000", next()?.data)
        // Command 9 opens a raw stream of the 1000 bytes just reported. 999 bytes leave it open,
        // and one more completes it as KsfRecvData(true, 9).
        delegate.onReceive(reply(1, 9, 0))
        delegate.onReceive(SerialData(ByteArray(999)))
        assertNull(next())
        delegate.onReceive(SerialData(ByteArray(1)))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 9), next())
    }
}

/** A camera reply frame on address, with two closing bytes. */
fun reply(address: Int, cmd: Int, vararg payload: Int, length: Int = payload.size) = SerialData(
    byteArrayOf(0xAA.toByte(), 0x5A, address.toByte(), cmd.toByte(), length.toByte(), 0, 0, 0) +
        payload.map { it.toByte() }.toByteArray() + byteArrayOf(0, 0)
)
