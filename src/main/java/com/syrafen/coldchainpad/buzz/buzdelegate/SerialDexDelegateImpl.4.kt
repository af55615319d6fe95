/*
 * Drives one serial test of an attached camera device, one request and one awaited reply at a
 * time, and reports the collected values to a server. doBuz reads the SN, system and SDK versions,
 * sets a compression rate, deletes old images, captures one, reads its ID and size, streams it,
 * saves it as a bitmap, cleans the camera and uploads. Each step clears recvQueue, sends a request
 * through manager, takes the reply from notifyWaitKt and checks its cmd, isSuccess and sometimes
 * extraProperty. Results go into the shared getDatasMap, and any failed step shows an error and
 * throws.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    /**
     * Fixed at 0; the same value is passed to statusCb.start and statusCb.end so both calls refer
     * to one run.
     */
    private val pos: Int = 0
    private val imgName: String = ""

    /**
     * Here it is read only in the system-version log line, through versionCmd.
     */
    private var slaveAddress: Byte = 0

    /**
     * Every step clears this queue right before it sends, so a reply left over from an earlier
     * attempt is not read as the answer to the new request.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    /**
     * Set back to false whenever the stream step fails, so a failed transfer does not leave it
     * set.
     */
    private var inImageStreaming = false
    /**
     * Every send goes through a safe call, so while this is null no request goes out.
     */
    private var manager: SerialConnectionManager? = null
    /**
     * After the stream step succeeds, doBuz reads the whole image from this buffer.
     */
    private var imageData: ByteArrayOutputStream? = null
    override var statusCb: ISerialDexStatusCallback? = null

    /**
     * Runs the serial test flow: reads SN, system and SDK versions, sets the compression rate,
     * deletes, captures and fetches the camera image, then reports the result to the server.
     */
    suspend fun doBuz() {
        // The map is cleared and refilled from getParams, so keys from an earlier run never reach
        // the upload at the end.
        getDatasMap().clear()
        getDatasMap().putAll(getParams())
        Logger.d(getDatasMap())

        // The heartbeat is stopped so its frames do not mix with the test replies; the last line
        // of doBuz starts it again, but only on success, because every failure throws first.
        stopHeartBeat()
        statusCb?.start(pos)
        Logger.d("start it")

        showUi("串口通信正常", 1)

        showUi("开始获取SN号", 1)
        var recvSn: KsfRecvData? = null
        var i = 0
        // The counter starts at 0 and the loop breaks at i == 1, so the SN gets at most two
        // attempts. A reply counts only when cmd, isSuccess and extraProperty all match.
        while (i < 2) {
            Logger.d("getSn1 $i")
            recvQueue.clear()
            manager?.send(ISendable { buildSnRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 2) {
                if (x.isSuccess) {
                    if (x.extraProperty == 3) {
                        recvSn = x
                        break
                    }
                }
            }
            if (i == 1) {
                break
            }
            i++
        }

        if (recvSn == null) {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("get sn failed")
        }
        // Both keys get the same SN text, and null becomes an empty string.
        getDatasMap()["Gsm_Imei"] = recvSn.data ?: ""
        getDatasMap()["MAC"] = recvSn.data ?: ""
        showUi("获取SN成功,SN号:${recvSn.data}", 1)

        // The SN is rejected if it is null or empty, has fewer than 6 characters after trimming,
        // or equals the fixed string shown. For example, "  12ab " trims to 4 characters and
        // fails.
        if (recvSn.data.isNullOrEmpty() || recvSn.data!!.trim().count() < 6 || recvSn.data!!.trim() == "0123456789abcdef") {
            recvQueue.clear()
            showUi("获取SN为出厂型默认值,${recvSn.data},请重新写入", 0)
            throw Exception("get sn failed")
        }
        if (recvSn.data!!.count() != 0) {
            delay(200)
        } else {
            showUi("获取SN失败,请稍后重试", 0)
            throw Exception("getSN finally failed")
        }

        var recvSystem: KsfRecvData? = null
        i = 0
        // At most three attempts; the break at i == 2 ends the loop before i reaches 3.
        while (i < 3) {
            Logger.d("System $i ${ByteUtils.byteToHex(versionCmd(21, slaveAddress))}")
            recvQueue.clear()
            manager?.send(ISendable { buildSystemVersionRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 2) {
                if (x.isSuccess) {
                    if (x.extraProperty == 21) {
                        recvSystem = x
                        break
                    }
                }
            }

            if (i == 2) {
                break
            }
            i++
        }
        if (recvSystem == null) {
            showUi("获取系统版本失败,请稍后重试", 0)
            throw Exception("get system-version failed")
        }
        getDatasMap()["Linux_Ver"] = recvSystem.data ?: ""
        // VERSION copies the Linux_Ver value just stored, so both keys hold the system version.
        getDatasMap()["VERSION"] = getDatasMap()["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${recvSystem.data}", 1)
        delay(200)

        var recvSdk: KsfRecvData? = null
        i = 0
        while (i < 3) {
            recvQueue.clear()
            manager?.send(ISendable { buildSdkVersionRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 2) {
                if (x.isSuccess) {
                    if (x.extraProperty == 2) {
                        recvSdk = x
                        break
                    }
                }
            }
            if (i == 2) {
                break
            }
            i++
        }
        if (recvSdk == null) {
            showUi("获取SDK版本失败,请稍后重试", 0)
            throw Exception("get sdk failed")
        }
        getDatasMap()["Software_Ver"] = recvSdk.data ?: ""
        showUi("获取SDK版本成功:${recvSdk.data}", 1)

        var recvRate = false
        i = 0
        // This loop has no early break, so it runs two full attempts unless a reply matches. A
        // failed rate step only skips the log below; the flow goes on.
        while (i < 2) {
            recvQueue.clear()
            manager?.send(ISendable { buildRateRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 3) {
                // A missing or non-numeric reply becomes -1, which never matches 6.
                val rate = x.data?.toIntOrNull() ?: -1
                if (rate == 6) {
                    if (x.isSuccess) {
                        showUi("设置压缩率为70", 1)
                        recvRate = true
                        break
                    }
                }
            }
            i++
        }
        if (recvRate) {
            Logger.d("rate set 70 ok")
        }

        showUi("开始删除摄像头图片", 2)
        var recvDel = false
        i = 0
        // Delete, capture and info each get at most six attempts, and all three throw if none
        // succeeds.
        while (i < 6) {
            Logger.d("delete1  $i")
            recvQueue.clear()
            manager?.send(ISendable { buildDeleteRequest1(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 8/*删除图片*/) {
                if (x.isSuccess) {
                    /*删除结束 */
                    recvDel = true
                    break
                }
            }
            if (i == 5) {
                break
            }
            i++
        }
        if (!recvDel) {
            showUi("删除失败", 0)
            throw Exception("delete1 error")
        }
        showUi("删除成功", 1)
        delay(200)

        showUi("开始拍摄图片", 2)
        var recvCap = false
        i = 0
        while (i < 6) {
            Logger.d("capture  $i")
            recvQueue.clear()
            manager?.send(ISendable { buildCaptureRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 6/*拍照图片*/) {
                if (x.isSuccess) {
                    /*拍照结束 */
                    recvCap = true
                    break
                }
            }
            if (i == 5) {
                break
            }
            i++
        }
        if (!recvCap) {
            showUi("图片拍摄失败", 0)
            throw Exception("capture error")
        }
        showUi("图片拍摄成功", 1)
        delay(200)


        showUi("开始获取图片信息", 2)
        var pixelInfo: KsfRecvData? = null
        i = 0
        while (i < 6) {
            Logger.d("info  $i")
            recvQueue.clear()
            manager?.send(ISendable { buildInfoRequest(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 7) {
                if (x.isSuccess) {
                    pixelInfo = x
                    break
                }
            }
            if (i == 5) {
                break
            }
            i++
        }
        if (pixelInfo == null) {
            showUi("获取图片信息失败", 0)
            throw Exception("info error")
        }
        showUi("获取图片信息成功", 2)

        // info data is "id::size"
        val sss: Int = pixelInfo.data?.split("::")
            ?.get(1)
            ?.toIntOrNull() ?: 0
        // 480000 is within the limit and the flow goes on. 600000 is over it, so pixelInfo is
        // replaced by the reply from handlePicTooBig and parsed again below.
        if (sss <= 500000) {
            delay(200)
        } else {
            delay(200)
            showUi(
                "图片大小过大,大小:${
                    pixelInfo.data?.split("::")?.get(1)?.toIntOrNull()
                }，进行调整", 0
            )
            Logger.d("${pixelInfo.data}  ${pixelInfo.cmd}")

            pixelInfo = handlePicTooBig()
        }
        Logger.d("${pixelInfo?.data}  ${pixelInfo?.cmd}")

        // The info is parsed strictly a second time, because handlePicTooBig may return new data.
        // "12::480000" gives picId 12 and picSize 480000, while "12" or "12::x" throws.
        val p = pixelInfo?.data ?: throw Exception("info data error")
        val picInfos = p.split("::")
        if (picInfos.count() != 2) {
            throw Exception("picInfos size !=2")
        }
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        getDatasMap()["Picture"] = picSize.toString()

        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
        showUi("开始获取图片流", 2)


        Logger.d("streaming  0")
        recvQueue.clear()
        // The stream gets a single attempt with no retry. It waits on notifyWaitKt(20L) instead of
        // the default call the other steps use.
        manager?.send(ISendable { buildStreamRequest(picId, picSize, this) })
        val x = notifyWaitKt(20L)
        if (x?.cmd != 9) {
            inImageStreaming = false
            showUi("获取图片流失败", 0)
            throw Exception("streaming error")
        } else {
            if (!x.isSuccess) {
                inImageStreaming = false
                showUi("获取图片流失败", 0)
                throw Exception("streaming error")
            }
        }
        showUi("获取图片流成功", 1)

        val allData = imageData?.toByteArray() ?: throw Exception("imageData null error")
        // Drops the first 9 and the last 2 bytes before decoding. A 1000-byte buffer keeps indices
        // 9 through 997, which is 989 bytes.
        val trimedData = allData.sliceArray(9 until allData.size - 2)
        val bitmap = BitmapFactory.decodeByteArray(trimedData, 0, trimedData.size)
        // The old file under imgName is deleted first, then the new bitmap is saved under the same
        // name, and showImg displays it.
        deleteImg(MApp.app, imgName)
        saveBitmapToInternal(MApp.app, bitmap, imgName)
        showImg()

        showUi("开始清理摄像头内部测试图片", 2)
        var recvDel2 = false
        i = 0
        // A second delete, with its own request builder, clears the test image from the camera
        // after the transfer. Like the first delete, it gets six attempts and then throws.
        while (i < 6) {
            Logger.d("delete2  $i")
            recvQueue.clear()
            manager?.send(ISendable { buildDeleteRequest2(this) })
            val x = notifyWaitKt()
            if (x?.cmd == 8/*删除图片*/) {
                if (x.isSuccess) {
                    /*删除结束 */
                    recvDel2 = true
                    break
                }
            }
            if (i == 5) {
                break
            }
            i++
        }
        if (!recvDel2) {
            showUi("清理失败", 0)
            throw Exception("delete2 error")
        }
        showUi("清理成功", 1)
        delay(100)

        showUi("摄像头流程结束，开始上报服务器", 2)
        // Uploads the whole datas map under "dtuResultUp2" and shows the returned string. Only
        // after this does end(true, pos) run and the heartbeat start again.
        val x2 = doNet("dtuResultUp2", getDatasMap())
        showUi(x2, 1)
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }

}
