/*
 * Drives a serial camera through a fixed recovery sequence when a picture is too large: set the
 * compression rate, delete the stored picture, capture a small one, then read its info. Each step
 * empties recvQueue, sends one command through the connection manager, waits for a reply with
 * notifyWaitKt and checks the reply's cmd code and success flag, retrying a set number of times.
 * The steps must run in this order, with short delays between them.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    private var manager: SerialConnectionManager? = null
    /**
     * Shared by every step, and emptied before each send, so a reply left from an earlier command
     * is not read as the answer to the new one.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

    // Re-sets the compression rate, deletes the oversized picture in the camera, captures a
    // small picture and reads its info; fails if the reported size is above 500000.
    private suspend fun handlePicTooBig(): KsfRecvData? {
        var ksfRecvData: KsfRecvData? = null

        // 第1步 设置压缩比
        showUi("重新设置压缩率50", 2)
        // Two attempts. Unlike the later steps, failure here never throws, so the sequence goes on
        // to the delete step either way.
        for (i in 0..1) {
            recvQueue.clear()
            this@SerialDexDelegateImpl.manager?.send(ISendable {
                return@ISendable CmdUtil.instance.getSetCompressRateCmd(50)
            })
            val ksf = notifyWaitKt()
            val compressRate =
                (ksf?.data?.toIntOrNull() ?: -1)
            // Success needs reply cmd 3 whose data parses to 6; null or non-numeric data becomes
            // -1 and fails the check.
            if (ksf != null && ksf.cmd == 3 && compressRate == 6 && ksf.isSuccess) {
                showUi("设置压缩率50成功", 1)
                Logger.d("rate set 50 ok")
                break
            }
        }
        delay(1000)

        // 第2步 删除摄像头内部过大图片
        showUi("删除摄像头内部过大图片", 2)
        for (i in 0..2) {
            Logger.d("delete-in-Too-Big  $i")
            recvQueue.clear()
            this@SerialDexDelegateImpl.manager?.send(ISendable {
                return@ISendable CmdUtil.instance.getResetCameraCmd()
            })
            val ksf = notifyWaitKt()
            if (ksf != null && ksf.cmd == 8 && ksf.isSuccess) {
                showUi("删除摄像头内部过大图片成功", 1)
                break
            }
            // After the third failed attempt the whole method aborts with an exception instead of
            // moving on.
            if (i == 2) {
                showUi("删除摄像头内部过大图片失败", 0)
                throw Exception("delete-in-Too-Big error")
            }
        }
        delay(200)

        // 第3步 拍摄摄像头小图
        showUi("开始拍摄摄像头小图", 2)
        // Six attempts (0..5), and only the last failed one throws.
        for (i in 0..5) {
            Logger.d("capture-in-Too-Big  $i")
            recvQueue.clear()
            this@SerialDexDelegateImpl.manager?.send(ISendable {
                return@ISendable CmdUtil.instance.getCaptureLittleImageCmd()
            })
            val ksf = notifyWaitKt()
            if (ksf != null && ksf.cmd == 6 && ksf.isSuccess) {
                showUi("拍摄摄像头小图成功", 1)
                break
            }
            if (i == 5) {
                showUi("拍摄摄像头小图失败", 0)
                throw Exception("capture-in-Too-Big error")
            }
        }
        delay(200)

        // 第4步 抓取摄像头小图信息
        showUi("开始抓取摄像头小图信息", 2)
        for (i in 0..5) {
            Logger.d("info-in-Too-Big  $i")
            recvQueue.clear()
            this@SerialDexDelegateImpl.manager?.send(ISendable {
                return@ISendable CmdUtil.instance.getCaptureLittleInfoCmd()
            })
            // Kept in the outer variable so the last reply is still there for the size check and
            // the return value.
            ksfRecvData = notifyWaitKt()
            if (ksfRecvData != null && ksfRecvData.cmd == 7 && ksfRecvData.isSuccess) {
                showUi("抓取摄像头小图信息成功", 1)
                break
            }
            if (i == 5) {
                showUi("抓取摄像头小图信息失败", 0)
                throw Exception("info-in-Too-Big error")
            }
        }

        // Size is the second field of data split on "::". For example, "a::600000" gives 600000,
        // which exceeds 500000 and throws. A null reply or a non-numeric field gives 0 and passes.
        val size =
            (ksfRecvData?.data?.split("::")?.get(1))?.toIntOrNull() ?: 0
        if (size > 500000) {
            throw Exception("info-in-Too-Big  bigger than 50w")
        }
        delay(200)
        return ksfRecvData
    }
}
