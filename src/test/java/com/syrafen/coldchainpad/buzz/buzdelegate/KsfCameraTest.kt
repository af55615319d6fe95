/*
 * Drives the delegate in KSF mode at slot 2 against a camera on TTY: a full doKsfBuz run, a run
 * stopped by a factory serial, and the way onReceive turns raw replies into queued KsfRecvData.
 * Results are read from the Recorder's calls and uploads. Queued replies are taken one at a time
 * with notifyWaitKt(0), which gives null when nothing was queued.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.syrafen.coldchainpad.app.MApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KsfCameraTest {
    private val recorder = Recorder()
    private val delegate = recorder.delegate(pos = 2)
    private val ksf = hashMapOf("DTU_TYPE" to "KSF", "name" to "pad-2")

    @Test
    fun doKsfBuzChecksTheTurnedCameraSavesThePictureAndUploads() = UsbCamera(standIn()).use { camera ->
        delegate.init(ksf)
        delegate.open()
        assertNull(delegate.runOnMain { delegate.doKsfBuz() })
        delegate.close()
        val upload = recorder.uploads.single()
        // The angles are compared as sets, so it does not matter which angle lands in which key.
        assertEquals(setOf("10", "-240", "30"), setOf(upload["angle1"], upload["angle2"], upload["angle3"]))
        assertEquals("app-5.6", upload["App_Ver"])
        assertEquals("SN20261218", upload["Gsm_Imei"])
        assertEquals("sys-1.2", upload["VERSION"])
        assertEquals("sdk-3.4", upload["Software_Ver"])
        assertEquals("pad-2", upload["name"])
        // Picture holds the byte count of the camera's picture, written as decimal text.
        assertEquals(camera.device.picture.size.toString(), upload["Picture"])
        assertNotNull(BitmapFactory.decodeFile(File(MApp.app.filesDir, "33images/a.png").path))
        assertEquals("end true 2", recorder.calls.last())
    }

    @Test
    fun aFactoryDefaultSnStopsDoKsfBuzBeforeAnyUpload() = UsbCamera(standIn(sn = "0123456789abcdef")).use {
        delegate.init(ksf)
        delegate.open()
        assertEquals("get sn failed", delegate.runOnMain { delegate.doKsfBuz() }?.message)
        delegate.close()
        assertTrue("ui 获取SN为出厂型默认值,0123456789abcdef,请重新写入" in recorder.calls)
        assertTrue(recorder.uploads.isEmpty())
        // The serial check throws before the test ends, so no end callback is made.
        assertFalse(recorder.calls.any { it.startsWith("end") })
    }

    @Test
    fun onReceiveReadsTheGyroscopeAndAppVersionRepliesOfC2Only() {
        delegate.init(ksf)
        fun next() = runBlocking { delegate.notifyWaitKt(0) }
        // Address -18 is 0xEE as a byte. 0xC2 comes back as cmd 194 and the first payload byte
        // 0xA1 as extra 161. The text opens with -240, the signed 16-bit value of 0x10 followed by
        // 0xFF.
        delegate.onReceive(reply(-18, 0xC2, 0xA1, 0, 0x10, 0xFF, 1, 0x0A, '1'.code, 0, '2'.code))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 194, "-240::1::a::1", 161), next())
        // Neither the same reply cut after 0xFF nor a reply with sub-code 0xB7 is queued.
        delegate.onReceive(reply(-18, 0xC2, 0xA1, 0, 0x10, 0xFF))
        delegate.onReceive(reply(-18, 0xC2, 0xB7, 0, '1'.code))
        assertNull(next())
        // The text stops at the zero byte, so the trailing 9 is dropped.
        delegate.onReceive(reply(-18, 0xC2, 0xD4, 0, '2'.code, '.'.code, '0'.code, 0, '9'.code))
        assertEquals(SerialDexDelegateImpl.KsfRecvData(true, 194, "2.0", 212), next())
    }
}
