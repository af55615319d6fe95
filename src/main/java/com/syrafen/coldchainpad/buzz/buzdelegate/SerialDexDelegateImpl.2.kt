/*
 * Runs a one-shot camera test over a serial link: doKsfBuz sends a fixed series of commands
 * through manager, checks each reply's cmd, extraProperty and isSuccess, and collects the values
 * it reads into datasMap before uploading them with doNet. recvQueue is shared by every step and
 * is cleared before each send, so a reply matched by a step arrived after that step's own request.
 * imageData and inImageStreaming hold the image stream state for step nine, and gyroSet holds the
 * distinct gyroscope readings of step one. Steps must run in order, since step nine needs the ID
 * and size read in step eight, and any failed step throws out of the whole method.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.graphics.BitmapFactory
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Reports progress through statusCb with the fixed slot number pos, once at the start of a run
 * and, only when every step passes, at the end.
 */
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {
    var statusCb: ISerialDexStatusCallback? = null
    val pos: Int = 0
    private var manager: SerialConnectionManager? = null

    // 数据接收队列
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()
    /**
     * Read only after the 0x19 reply of step nine; if it is null at that point the method throws
     * "imageData null error".
     */
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming: Boolean = false
    /**
     * Because this is a set, a repeated angle value counts once, so the gyroscope check needs
     * three different readings, not just three replies.
     */
    private val gyroSet = HashSet<Int>()
    private val imgName = ""


    /**
     * 摄像头测试用
     */
    suspend fun doKsfBuz() {
        // The do/while(false) body runs exactly once. The breaks inside it only leave the inner
        // retry loops, so every step still runs, and a thrown exception skips statusCb.end and
        // sendHeartBeat.
        do {
            // Starting from a fresh copy of params keeps values from an earlier run out of this
            // upload.
            datasMap.clear()
            datasMap.putAll(params)
            //上传信息之前先停在重点保活
            stopHeartBeat()
            //第一步
            statusCb?.start(pos)
            Logger.d("start it")

            showUi("串口通信正常", 1)
            delay(1000)

            //先测试陀螺仪，超时30秒提示失败

            ///////////
            //陀螺仪 ->[第一步]/////////////////////////////////////////
            //////////////
            showUi("请转动摄像头", 1)
            //角度列表
            gyroSet.clear()
            // Two limits end the gyroscope loop: 200 retries, or 30 seconds from this moment,
            // whichever comes first. Each retry takes at least the 100 ms delay plus whatever
            // notifyWaitKt takes.
            val startTime = System.currentTimeMillis()
            //timeOut 最多200次，[30秒中完不成提示异常]
            var timeOut = 0
            var recv: KsfRecvData? = null
            do {
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand1() })
                val start1 = notifyWaitKt()
                recv = start1
                // Only a 0xc2 reply with extraProperty 0xa1 and exactly four "::"-separated fields
                // is used, and its first field is stored, with non-numeric text recorded as 0. For
                // example, readings 10, 10, 25, 40 fill the set as {10}, {10}, {10,25}, {10,25,40}
                // and pass on the fourth reply.
                if (recv != null && recv.cmd == 0xc2 && recv.isSuccess) {
                    if (recv.extraProperty != null && recv.extraProperty == 0xa1 && recv.data != null) {
                        val datas = recv.data?.split("::") ?: arrayListOf()
                        if (datas.size == 4) {
                            val rg1 = datas[0].toIntOrNull() ?: 0
                            gyroSet.add(rg1)
                            if (gyroSet.size >= 3) {
                                //测试成功
                                showUi("陀螺仪检测通过.", 1)
                                break
                            }
                        }
                    }
                }
                // The check comes after the reply is handled, so the attempt with timeOut 200 is
                // still sent and checked, giving at most 201 sends before the throw. The while
                // condition never ends the loop on its own.
                if (timeOut == 200 || System.currentTimeMillis() - startTime > 30 * 1000) {
                    throw Exception("陀螺仪检测失败.")
                }
                delay(100)
                timeOut++
            } while (timeOut < 201)

            // Reached only through the break, so the set holds exactly three values here. HashSet
            // iteration order is not insertion order, so angle1 to angle3 follow the set's order,
            // not the order the readings arrived.
            datasMap.put("angle1", gyroSet.elementAtOrNull(0)?.toString() ?: "")
            datasMap.put("angle2", gyroSet.elementAtOrNull(1)?.toString() ?: "")
            datasMap.put("angle3", gyroSet.elementAtOrNull(2)?.toString() ?: "")
            ///////////
            //陀螺仪 <-[第一步]/////////////////////////////////////////
            //////////////

            ///////////
            //获取SN号 ->[第二步]/////////////////////////////////////////
            //////////////
            //获取sn
            showUi("开始获取SN号", 1)
            //删除上次图片
            val myContext = MApp.app
            deleteImg(myContext, imgName)
            var sn: String? = null
            // Two attempts; a failure on the second (i == 1) shows the error and throws.
            for (i in 0..1) {
                Logger.d("getSn1 $i")
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand2() })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x03) {
                        // apply returns the reply data itself, so sn gets rec.data, while the same
                        // text, or an empty string when it is null, goes to both Gsm_Imei and MAC.
                        sn = rec.data.apply {
                            datasMap.put("Gsm_Imei", this ?: "")
                            datasMap.put("MAC", this ?: "")
                        }
                        showUi("获取SN成功,SN号:${rec.data.apply {
                        }}", 1)
                        break
                    }
                }
                if (i == 1) {
                    showUi("获取SN失败,请稍后重试", 0)
                    throw  Exception("get sn failed")
                }
            }
            // sn为空、不足6位或为0123456789abcdef时视为出厂默认值
            if (sn.isNullOrEmpty() || sn.trim().length < 6 || sn.trim() == "0123456789abcdef") {
                // For example, " abc12 " trims to five characters and is rejected, as is the exact
                // text 0123456789abcdef. The queue is cleared before throwing.
                recvQueue.clear()
                showUi("获取SN为出厂型默认值,$sn,请重新写入", 0)
                throw Exception("get sn failed")
            } else if (sn.isEmpty()) {
                showUi("获取SN失败,请稍后重试", 0)
                throw Exception("getSN finally failed")
            }
            delay(200)
            //延时200毫秒
            ///////////
            //获取SN号 <-[第二步]/////////////////////////////////////////
            //////////////


            ///////////
            //获取系统版本 ->[第三步]/////////////////////////////////////////
            //////////////
            for (i in 0..5) {
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand3() })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x15) {
                        rec.data.apply {
                            datasMap.put("Linux_Ver", this ?: "")
                            // VERSION is copied from the Linux_Ver entry written just above, so
                            // both keys hold the same text.
                            datasMap.put("VERSION", datasMap["Linux_Ver"] ?: "")
                        }
                        showUi("获取系统版本成功:${rec.data.apply {
                        }}", 1)
                        break
                    }
                }
                // The range runs to 5, but the throw at i == 2 ends the step, so at most three
                // requests are sent.
                if (i == 2) {
                    showUi("获取系统版本失败,请稍后重试", 0)
                    throw Exception("get system-version failed")
                }
            }
            delay(200)
            ///////////
            //获取系统版本 <-[第三步]/////////////////////////////////////////
            //////////////

            ///////////
            //获取App版本 ->[第四步]/////////////////////////////////////////
            //////////////
            for (i in 0..5) {
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand4() })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0xc2 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0xd4) {
                        rec.data.apply {
                            datasMap.put("App_Ver", this?:"")
                        }
                        showUi("获取App版本成功:${rec.data.apply {
                        }}", 1)
                        break
                    }
                }
                // Here all six attempts (i = 0 to 5) are used before throwing.
                if (i == 5) {
                    showUi("获取App版本失败,请稍后重试", 0)
                    throw Exception("get app-version failed")
                }
            }
            delay(200)
            ///////////
            //获取App版本 <-[第四步]/////////////////////////////////////////
            //////////////

            ///////////
            //获取SDK版本 ->[第五步]/////////////////////////////////////////
            //////////////
            for (i in 0..2) {
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand5() })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x02) {
                        rec.data.apply {
                            datasMap.put("Software_Ver", this ?: "")
                        }
                        showUi("获取SDK版本成功:${rec.data.apply {
                        }}", 1)
                        break
                    }
                }
                // Three attempts, i = 0 to 2.
                if (i == 2) {
                    showUi("获取SDK版本失败,请稍后重试", 0)
                    throw Exception("get sdk failed")
                }
            }
            ///////////
            //获取SDK版本 <-[第五步]/////////////////////////////////////////
            //////////////

            ///////////
            //删除摄像头图片 ->[第六步]/////////////////////////////////////////
            //////////////
            showUi("开始删除摄像头图片", 2)
            for (i in 0..5) {
                Logger.d("delete1  $i")
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand6() })
                val rec = notifyWaitKt()
                // Only cmd 0x18 with isSuccess is checked; extraProperty is not looked at for this
                // reply.
                if (rec != null && rec.cmd == 0x18 && rec.isSuccess) {
                    showUi("删除成功", 1)
                    break
                }
                if (i == 5) {
                    showUi("删除失败", 0)
                    throw Exception("delete1 error")
                }
            }
            // 删除摄像头图片延时200毫秒
            delay(200)
            ///////////
            //删除摄像头图片 <-[第六步]/////////////////////////////////////////
            //////////////

            ///////////
            //拍摄摄像头图片 ->[第七步]/////////////////////////////////////////
            //////////////
            showUi("开始拍摄图片", 2)
            for (i in 0..5) {
                Logger.d("capture  $i")
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand7() })
                val rec = notifyWaitKt()
                // A capture counts as done on any successful 0x16 reply, whatever its data holds.
                if (rec != null && rec.cmd == 0x16 && rec.isSuccess) {
                    showUi("图片拍摄成功", 1)
                    break
                }
                if (i == 5) {
                    showUi("图片拍摄失败", 0)
                    throw  Exception("capture error")
                }
            }
            //拍摄摄像头图片延时200毫秒
            delay(200)
            ///////////
            // 拍摄摄像头图片 <-[第七步]/////////////////////////////////////////
            /////////////

            /////////
            // 获取摄像头图片信息  ->[第八步]/////////////////////////////////////////
            ////////
            showUi("开始获取图片信息", 2)
            var recv1: KsfRecvData? = null
            for (i in 0..5) {
                Logger.d("info  $i")
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand8() })
                val rec = notifyWaitKt()
                // recv1 keeps the latest reply so the image info outlives the loop. A sixth
                // failure throws, so the code after the loop only ever sees the matched 0x17
                // reply.
                recv1 = rec
                if (rec != null && rec.cmd == 0x17 && rec.isSuccess) {
                    showUi("获取图片信息成功", 2)
                    break
                }
                if (i == 5) {
                    showUi("获取图片信息失败", 0)
                    throw  Exception("info error")
                }
            }
            //延时200毫秒
            delay(200)
            ////////
            // 获取摄像头图片信息 <-[第八步]/////////////////////////////////////////
            /////////

            /////////
            //获取指定图片流 ->[第九步]/////////////////////////////////////////
            /////////
            Logger.d("${recv1?.data}  ${recv1?.cmd}")
            if (recv1 == null || recv1.data == null) {
                throw  Exception("info data error")
            }
            // The info is two "::"-separated integers, ID then size. For "12::34567", picId is 12
            // and picSize is 34567, while a missing, extra or non-numeric field throws.
            val pics = recv1.data?.split("::")
            if (pics?.size != 2) {
                throw  Exception("picInfos size !=2")
            }
            val picId = pics?.get(0)?.toIntOrNull() ?: throw  Exception("picId error")

            val picSize = pics?.get(1)?.toIntOrNull() ?: throw  Exception("picSize error")
            // The size, not the image itself, is what goes into the upload under Picture.
            datasMap.put("Picture", picSize.toString())
            showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
            showUi("开始获取图片流", 2)
            var rec: KsfRecvData? = null
            Logger.d("streaming  0")
            //提前清空接收队列
            recvQueue.clear()
            manager?.send(ISendable { buildKsfCommand9(picId, picSize) })
            // A single request with no retry. notifyWaitKt is given 20 here, unlike every other
            // step.
            rec = notifyWaitKt(20)
            if (rec != null && rec.cmd == 0x19 && rec.isSuccess) {
                showUi("获取图片流成功", 1)
            } else {
                // inImageStreaming is reset only on this failure path; the success path leaves it
                // unchanged.
                inImageStreaming = false
                showUi("获取图片流失败", 0)
                throw  Exception("streaming error")
            }

            val imgeDataArray = imageData?.toByteArray() ?: throw  Exception("imageData null error")
            // Drops the first nine bytes and the last two. For a 100-byte buffer the range 9..97
            // keeps 89 bytes, and a buffer of 11 bytes or fewer gives an empty range and so an
            // empty array.
            val jpgBuffer = imgeDataArray.sliceArray(9..imgeDataArray.size - 3)
            // decodeByteArray returns null when the bytes cannot be decoded, and that result is
            // passed straight to saveBitmapToInternal.
            val jpgBitmap = BitmapFactory.decodeByteArray(jpgBuffer, 0, jpgBuffer.size)
            //删除之前的图片
            deleteImg(myContext, imgName)
            saveBitmapToInternal(myContext, jpgBitmap, imgName)
            showImg()


            /////////
            //获取指定图片流 <-[第九步]/////////////////////////////////////////
            /////////

            /////////
            //清除摄像头图片 ->[第十步]/////////////////////////////////////////
            /////////
            showUi("开始清理摄像头内部测试图片", 2)
            for (i in 0..5) {
                Logger.d("delete2  $i")
                //提前清空接收队列
                recvQueue.clear()
                manager?.send(ISendable { buildKsfCommand10() })
                val rec = notifyWaitKt()
                // Same reply check as step six, cmd 0x18 with isSuccess, but the request comes
                // from buildKsfCommand10.
                if (rec != null && rec.cmd == 0x18 && rec.isSuccess) {
                    showUi("清理成功", 1)
                    break
                }
                if (i == 5) {
                    showUi("清理失败", 0)
                    throw  Exception("delete2 error")
                }
            }
            //延时100毫秒
            delay(100)

            /////////
            //清除摄像头图片 <-[第十步]/////////////////////////////////////////
            /////////
            showUi("摄像头流程结束，开始上报服务器", 2)
            // Runs only after every step has passed, uploading everything collected in datasMap;
            // the returned text is then shown.
            val result = doNet("dtuResultUp2",  datasMap)
            showUi(result, 1)
        } while (false)
        // Reached only when no step threw, so end always receives true; after a failure there is
        // no end call and the heartbeat stays stopped from stopHeartBeat.
        statusCb?.end(true, pos)
        Logger.d("end")
        // 摄像头测试完毕
        //测试完毕了保持上报数据信息保活
        sendHeartBeat()
    }

}
