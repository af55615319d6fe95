/*
 * Drives one serial device slot, identified by pos, for callers that register UI, network and
 * status callbacks. A HeartBeatTask thread sends a heartbeat command every 200 ms through the
 * SerialConnectionManager. It then checks heartbeatStack for a reply and broadcasts the link state
 * locally under the com.syrafen.serialcamera action. Command results wait in recvQueue until
 * notifyWaitKt takes them with a timeout, and doNet turns the net callback's listener into a
 * suspending call. close undoes the setup: it unregisters the broadcast receiver, stops the
 * heartbeat thread and releases the manager.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Coroutine scope comes from MainScope, so coroutines launched on this object run on the main
 * dispatcher unless moved.
 */
class SerialDexDelegateImpl(val pos: Int) : IActionReceiver, ISerialDexDelegate, CoroutineScope by MainScope() {

    /**
     * Must be assigned before close runs, because close unregisters it and reading an unset
     * lateinit property throws.
     */
    private lateinit var receiver: BroadcastReceiver

    private var netCb: ISerialDexNetCallback? = null

    private var uiCb: ISerialDexUiValueCallback? = null

    var statusCb: ISerialDexStatusCallback? = null

    /**
     * Sent inside every heartbeat command; stays 0 unless reassigned.
     */
    private var slaveAddress: Byte = 0

    private var manager: SerialConnectionManager? = null

    private var heartBeatTask: HeartBeatTask? = null

    /**
     * The heartbeat thread clears this before its loop, keeps only the newest entry via pollLast
     * after each sleep, then clears again, so a reply from an earlier cycle never counts twice.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()

    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    /**
     * Stops the heartbeat before releasing the manager, so the thread does not keep sending
     * through a manager that is being closed.
     */
    override fun close() {
        LocalBroadcastManager.getInstance(MApp.app).unregisterReceiver(receiver)
        stopHeartBeat()
        manager?.unRegisterReceiver(this)
        manager?.close()
        manager = null
    }

    /**
     * Clears the field before interrupting, so a later sendHeartBeat creates a fresh thread; the
     * caller blocks, polling every 100 ms, until run has returned.
     */
    fun stopHeartBeat() {
        val innerTask = heartBeatTask ?: return
        heartBeatTask = null
        innerTask.interrupt()
        while (innerTask.isAlive) {
            Thread.sleep(100)
        }
    }

    /**
     * Starts a thread only when none is held; with one held it interrupts it and blocks until that
     * thread ends.
     */
    fun sendHeartBeat() {
        val innerTask = heartBeatTask
        if (innerTask == null) {
            heartBeatTask = HeartBeatTask()
            heartBeatTask?.start()
        } else {
            innerTask.interrupt()
            while (innerTask.isAlive) {
                Thread.sleep(100)
            }
        }
    }

    override fun delieveUiValue(callback: ISerialDexUiValueCallback?) {
        uiCb = callback
    }

    override fun delieveNetEvent(callback: ISerialDexNetCallback?) {
        netCb = callback
    }

    override fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?) {
        statusCb = statusCallback
    }
    /**
     * Example: bytes 41 42 00 43 become 41 42; with no zero byte the same array instance is
     * returned.
     */
    fun ByteArray.trimAfterZero(): ByteArray {
        val index = indexOf(0)
        return if (index >= 0) {
            copyOfRange(0, index)
        } else
            this
    }

    /**
     * Example: bytes 0x0A and -1 give "0A FF", since %02X prints a negative Byte as its unsigned
     * value.
     */
    fun ByteArray.toHexString(sperator: String = " "): String {
        return joinToString(sperator) { String.format("%02X", it) }
    }

    /**
     * Creates the 33images folder even when only deleting; the result of delete is ignored.
     */
    fun deleteImg(context: Context, fileName: String) {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, fileName)
        file.delete()
    }

    /**
     * Overwrites any file of the same name; the quality argument has no effect for PNG, which is
     * lossless.
     */
    fun saveBitmapToInternal(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
        quality: Int = 50
    ): File {
        val dir = File(context.filesDir, "33images")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val file = File(dir, fileName)
        FileOutputStream(file).use { out ->
            bitmap.compress(compressFormat, quality, out)
            out.flush()
        }

        return file
    }

    /**
     * The poll blocks the calling thread for up to timeout seconds (2 by default), and null is
     * returned when nothing arrives.
     */
    suspend fun notifyWaitKt(timeout: Long = 2): KsfRecvData? {
        return suspendCancellableCoroutine {
            if (it.isActive) {
                val data = recvQueue.poll(timeout, TimeUnit.SECONDS)
                it.resume(data)
            }
        }
    }

    /**
     * Resumes with the listener's result on success and rethrows its Throwable on failure;
     * isActive here refers to the class's MainScope, not to the continuation.
     */
    suspend fun doNet(methodName: String, datas: HashMap<String, String>): String? {
        return suspendCancellableCoroutine {
            if (!isActive) {
                return@suspendCancellableCoroutine
            }
            if (netCb == null) {
                val ex = Exception("netCallback null")
                Result.failure<String>(ex).let(it::resumeWith)
            }
            netCb?.net(methodName, datas, pos, object : ISerialDexNetListener {
                override fun onSuccess(result: String?) {
                    it.resume(result)
                }

                override fun onFail(e: Throwable) {
                    it.resumeWithException(e)
                }
            })

            it.invokeOnCancellation { }

        }
    }

    /**
     * 处理心跳的线程
     */
    private inner class HeartBeatTask : Thread() {

        override fun run() {
            // Delay in milliseconds between sending a beat and checking for its reply.
            val hbT = 200L
            var unlinkCount = 0L

            heartbeatStack.clear()
            while (!currentThread().isInterrupted) {
                try {
                    manager?.send { heartBeatCmd(slaveAddress) }
                    sleep(hbT)
                    val lastHbData = heartbeatStack.pollLast()
                    heartbeatStack.clear()
                    // A missing reply counts one more consecutive miss and reports the link as
                    // down.
                    if (lastHbData == null) {
                        System.currentTimeMillis()
                        unlinkCount++

                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").apply {
                            putExtra("HeartBeat", false)
                        })

                    } else {
                        LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").apply {
                            putExtra("HeartBeat", true)
                        })

                        // after more than 6 missed beats, ask to restart the business flow
                        if (unlinkCount > 6){
                            unlinkCount = 0
                            Logger.d("send StartBuz")
                            LocalBroadcastManager.getInstance(MApp.app).sendBroadcast(Intent("com.syrafen.serialcamera").apply {
                                putExtra("StartBuz", true)
                            })
                        }else {
                            // Example: seven misses followed by a reply give unlinkCount 7, so
                            // StartBuz is sent; six misses only reset the count.
                            unlinkCount = 0
                        }

                    }
                } catch (e: InterruptedException) {
                    Logger.d("in interrupt exception")

                    // sleep clears the interrupt flag when it throws, so setting it again is what
                    // lets the while condition end the loop.
                    currentThread().interrupt()
                }
            }
            Logger.d("heartbeat task end")
        }
    }


    data class KsfHBData(val time: Long)
    data class KsfRecvData(
        val isSuccess: Boolean,
        val cmd: Int,
        val data: String? = null,
        val extraProperty: Int? = null
    )

}
