/*
 * Talks to a device on a USB serial port: open() connects, registers this object for incoming data
 * and starts heartbeats, and the private *CmdOf helpers build request frames for the configured
 * slave address. Every reply reaches onReceive, which checks the 0xAA 0x5A header and the address,
 * dispatches on the command byte and puts a KsfRecvData result on recvQueue; heartbeats go to
 * heartbeatStack instead. Image transfer keeps state across calls: a 0x07 or 0x17 reply records
 * picId and picSize, a 0x09 or 0x19 frame starts buffering, and later chunks are appended raw
 * until the expected length is reached. showUi passes a text and status code to the UI callback on
 * the main thread.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Pair
import android.widget.Toast

import android_serialport_api.SerialPortFinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.utils.ByteUtils

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

class SerialDexDelegateImpl : ISerialDexDelegate, IActionReceiver, CoroutineScope by MainScope() {
    /**
     * Holds one image transfer, beginning with the 0x09/0x19 frame that opened it; a new buffer
     * replaces it on each such frame.
     */
    private var imageData: ByteArrayOutputStream? = null
    /**
     * While true, onReceive appends every chunk to imageData without checking the header, address
     * or command byte.
     */
    private var inImageStreaming = false
    private var manager: SerialConnectionManager? = null
    private var picId: Byte? = null
    /**
     * Set from a 0x07/0x17 reply; if it is still null while streaming, incoming chunks are dropped
     * unwritten.
     */
    private var picSize: Int? = null
    private val options = Options()
    /**
     * push adds at the head, so the newest heartbeat timestamp is always first.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    private var receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    /**
     * Every parsed reply lands here; with the default capacity of Integer.MAX_VALUE, put does not
     * block in practice.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    private var uiCb: ISerialDexUiValueCallback? = null
    /**
     * Frames whose third byte differs are ignored, and every command builder embeds this same
     * address.
     */
    private var slaveAddress: Byte = 1

    /**
     * Chooses the completion status of an image transfer: 25 when true, 9 otherwise.
     */
    var isKSF = false
    /**
     * Always 0; passed as the position argument to the UI callback.
     */
    val pos: Int = 0

    data class KsfHBData(val time: Long)

    private fun rateCmdOf(): ByteArray {
        return setRateCmd(50, slaveAddress)
    }

    private fun deleteImgCmdOf(): ByteArray {
        return deleteImgCmd(slaveAddress)
    }

    private fun captureImgCmdOf(): ByteArray {
        return captureImgCmd(slaveAddress)
    }

    private fun infoCmdOf(): ByteArray {
        return infoCmd(slaveAddress)
    }

    /**
     * Status codes equal the reply's command byte in decimal, for example 0x18 gives 24 and 0xC2
     * gives 194; a finished image uses 9 or 25.
     */
    override fun onReceive(serialData: SerialData?) {
        if (serialData == null) return
        val bytes = serialData.rawData ?: return
        if (inImageStreaming) {
            val picSize = picSize ?: return
            //读取图片流数据
            imageData?.write(bytes)
            // For example, with picSize 1000 the transfer completes once the buffer, opening frame
            // included, holds at least 1011 bytes.
            if ((imageData?.size() ?: 0).toLong() >= picSize.toLong() + 11) {
                Logger.d("33")
                recvQueue.put(KsfRecvData(true, if (isKSF) 25 else 9))
                inImageStreaming = false
            }
            return
        }

        // Needs at least 4 bytes: two header bytes, the address and the command byte.
        if (bytes.size < 4 || bytes[0] != 0xAA.toByte() || bytes[1] != 0x5A.toByte() || bytes[2] != slaveAddress) return
        inImageStreaming = false
        //有效消息来了
        when (bytes[3]) {
            0x02.toByte() -> {
                //读取记录装置基本资讯
                if (bytes.size >= 8) {
                    Logger.d(ByteUtils.byteToHex(bytes))
                    //读取到记录装置基本资讯 长度
                    val length = (bytes[4].toInt() and 0xff) + (bytes[5].toInt() and 0xff) * 256 +
                            (bytes[6].toInt() and 0xff) * 256 * 256 + (bytes[7].toInt() and 0xff) * 256 * 256 * 256
                    // Ensures the payload fits inside the frame; with length of at least 2,
                    // indexes 8 and 9 also exist.
                    if (length < 2 || length > bytes.size - 8) return
                    if (bytes[8] == 0x03.toByte() && bytes[9] == 0x00.toByte()) {
                        //读取到记录装置基本资讯数据
                        val snLength = length - 2
                        val snByte = ByteArray(snLength)
                        System.arraycopy(bytes, 10, snByte, 0, snLength)
                        Logger.d(bytes.toHexString(" "))
                        Logger.d(String(snByte))
                        // The serial number is cut with trimAfterZero, while the SDK and
                        // bootloader strings below keep every byte of their payload.
                        recvQueue.put(KsfRecvData(true, 2, String(snByte.trimAfterZero()), 0x03))
                    }
                    if (bytes[8] == 0x02.toByte() && bytes[9] == 0x00.toByte()) {
                        //获取SDK版本
                        val sdkVersionLength = length - 2
                        val sdkVersionByte = ByteArray(sdkVersionLength)
                        System.arraycopy(bytes, 10, sdkVersionByte, 0, sdkVersionLength)
                        recvQueue.put(KsfRecvData(true, 2, String(sdkVersionByte), 0x02))
                    }
                    if (bytes[8] == 0x15.toByte() && bytes[9] == 0x00.toByte()) {
                        //所需产品板ARM的系统bootlaoder版本号
                        val systemVersionLength = length - 2
                        val systemVersionByte = ByteArray(systemVersionLength)
                        System.arraycopy(bytes, 10, systemVersionByte, 0, systemVersionLength)
                        recvQueue.put(KsfRecvData(true, 2, String(systemVersionByte), 0x15))
                    }
                }
            }
            0x03.toByte() -> {
                if (bytes.size>=10){
                    // Success means byte 9 is zero; byte 8 is reported as a signed decimal string,
                    // so 0xFF becomes "-1".
                    recvQueue.put(KsfRecvData(bytes[9]==0x00.toByte(), 3, "${bytes[8]}"))
                }else{
                    recvQueue.put(KsfRecvData(true, 3))
                }

            }
            0x08.toByte() -> {
                // Success only when byte 8 exists and is zero; a shorter frame counts as failure.
                if (bytes.size >= 9 && bytes[8] == 0x00.toByte()) {
                    recvQueue.put(KsfRecvData(true, 8))
                } else {
                    recvQueue.put(KsfRecvData(false, 8))
                }
            }
            0x06.toByte() -> {
                recvQueue.put(KsfRecvData(true, 6))
            }
            0x07.toByte() -> {
                if (bytes.size > 19) {
                    picId = bytes[9]
                    // Little-endian image size: 0xE8 0x03 0x00 0x00 gives 1000.
                    picSize = (bytes[16].toInt() and 0xff) + (bytes[17].toInt() and 0xff) * 256 +
                            (bytes[18].toInt() and 0xff) * 256 * 256 + (bytes[19].toInt() and 0xff) * 256 * 256 * 256
                    // Content is "id::size" with the id as a signed byte, for example "5::1000".
                    recvQueue.put(KsfRecvData(true, 7, "$picId::$picSize"))
                }
            }
            0x09.toByte() -> {
                // The opening frame itself is written into the buffer and counts toward the
                // picSize + 11 total.
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                imageData?.write(bytes)
            }
            0x18.toByte() -> {
                if (bytes.size >= 9 && bytes[8] == 0x00.toByte()) {
                    recvQueue.put(KsfRecvData(true, 24))
                } else {
                    recvQueue.put(KsfRecvData(false, 24))
                }
            }
            0x16.toByte() -> {
                recvQueue.put(KsfRecvData(true, 22))
            }

            0x17.toByte() -> {
                if (bytes.size > 19) {
                    picId = bytes[9]
                    picSize = (bytes[16].toInt() and 0xff) + (bytes[17].toInt() and 0xff) * 256 +
                            (bytes[18].toInt() and 0xff) * 256 * 256 + (bytes[19].toInt() and 0xff) * 256 * 256 * 256
                    recvQueue.put(KsfRecvData(true, 23, "$picId::$picSize"))
                }
            }
            0x19.toByte() -> {
                inImageStreaming = true
                imageData = ByteArrayOutputStream()
                imageData?.write(bytes)

            }
            0x01.toByte() -> {
                // Heartbeats produce no recvQueue entry; only their arrival time is kept.
                heartbeatStack.push(KsfHBData(System.currentTimeMillis()))
            }
            0xC2.toByte() -> {
                Logger.d(ByteUtils.byteToHex(bytes, " "))
                if (bytes.size > 8) {
                    //读取到记录装置基本资讯 长度
                    val cl = (bytes[4].toInt() and 0xff) + (bytes[5].toInt() and 0xff) * 256 +
                            (bytes[6].toInt() and 0xff) * 256 * 256 + (bytes[7].toInt() and 0xff) * 256 * 256 * 256
                    // Same length rule as 0x02: payload must fit in the frame and hold at least
                    // the 2-byte sub-tag.
                    if (cl >= 2 && cl <= bytes.size - 8) {
                        // Only sub-tags 161 and 212 are handled; any other value ends processing.
                        if ((bytes[8].toInt() and 0xFF) != 161 && (bytes[8].toInt() and 0xFF) != 212) return
                        if (bytes[9] == 0x00.toByte()) {
                            //获取数据
                            if ((bytes[8].toInt() and 0xFF)==212){
                                // Takes the cl - 2 data bytes after the sub-tag;
                                // getTargetByteArray then stops at the first zero byte.
                                val d = bytes.sliceArray(10 until cl + 10 - 2)
                                val getAppVer = String(getTargetByteArray(d))
                                Logger.d("appVer:$getAppVer")
                                recvQueue.put(KsfRecvData(true, 194, getAppVer, 212))
                                return
                            }
                            //分析是什么数据
                            if (cl < 6) return
                            // Little-endian 16-bit value with the high byte left signed: 0x10 then
                            // 0xFF gives -240.
                            val degree = (bytes[11].toInt() shl 8) or (bytes[10].toInt() and  0xff)
                            val direction=bytes[12].toInt() and 0xff
                            // Rendered in lowercase hex without padding, so 0x0A becomes "a".
                            val sa=(bytes[13].toInt() and 0xff).toString(16)
                            // The remaining cl - 6 bytes, starting at index 14, hold the version
                            // text.
                            val d = bytes.sliceArray(14 until cl + 14 - 6)
                            val getVersion = String(getTargetByteArray(d))
                            Logger.d("degree:$degree,direction:$direction,sa:$sa,ver:$getVersion")

                            // Content joins degree, direction, hex byte and version with "::", for
                            // example "-240::1::a::1.0".
                            recvQueue.put(KsfRecvData(true, 194, "$degree::$direction::$sa::$getVersion", 161))
                        }
                    } else {
                        Logger.d("rawsize:${bytes.size},cl:$cl")
                    }
                }


            }
            else -> {

            }
        }
    }

    /**
     * Returns the bytes before the first zero, so [0x31, 0x32, 0x00, 0x33] gives [0x31, 0x32];
     * with no zero the same array instance is returned.
     */
    fun getTargetByteArray(data: ByteArray): ByteArray {
        var endIndex = data.indexOf(0x00)
        if (endIndex >= 0) {
            return data.copyOfRange(0, endIndex)
        }
        return data
    }

    override fun manualResult(value: Pair<String, String>?, pos: Int?) {

    }

    suspend fun showUi(content: String?, statusCode: Int) {
        withContext(Dispatchers.Main) {
            // A null content is sent as an empty string, wrapped together with the status code in
            // the inner Pair.
            uiCb?.also { it.delieveUiValue(Pair(Pair(content ?: "", statusCode), ""), pos) }
        }
    }

    suspend fun showImg() {
        withContext(Dispatchers.Main) {
        }
    }


    override fun open() {
        // Closes any earlier connection first, so calling open again does not leave two managers
        // attached to the port.
        manager?.close()
        val finder = SerialPortFinder()
        val pathlist = finder.allDevicesPath
        // Only device paths containing "ttyUSB" qualify; the first one in finder order is used.
        val port = pathlist.firstOrNull { path -> path.contains("ttyUSB") }
        if (port == null) {
            Toast.makeText(MApp.app, "串口号未知,请先插入串口工具后重新打开app", Toast.LENGTH_SHORT).show()
            return
        }
        // Baud rate comes from the BAUNDRATE parameter, falling back to 460800 when it is absent.
        manager = SerialConnectionManager(options, port, getParams()["BAUNDRATE"]?.toInt() ?: 460800)
        manager?.open()
        // Registered after open, so onReceive only starts getting data once the port is connected.
        manager?.registerReceiver(this)
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        // Heartbeats start last, after both receivers are registered.
        sendHeartBeat()
    }
}
