/*
 * Connects a serial link over the network to the app's status, UI and network callbacks, and
 * parses the frames that come back. init copies the parameters and chooses a mode; start builds
 * and connects a SerialConnectionManager with this object as its receiver; stop unregisters it and
 * disconnects. Incoming bytes go through onReceiver to the KSF parser. That parser splits the
 * bytes into frames, queues data frames in recvQueue and handles heartbeat replies. onConnected
 * resends setAlarm until recvQueue reports 21 entries, then triggers netCb.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Pair
import android.widget.Toast
import android_serialport_api.SerialPortFinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.bugull.okstream.iocore.ISendable
import com.bugull.okstream.pojo.SerialData
import com.orhanobut.logger.Logger
import com.syrafen.coldchainpad.app.MApp
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.heartBeatCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.lang.Thread.State
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Coroutine scope comes from MainScope, so coroutines launched on this object run on the main
 * dispatcher unless moved.
 */
class SerialDexDelegateImpl(val pos: Int) : IActionReceiver, ISerialDexDelegate, CoroutineScope by MainScope() {

    private val params by lazy { HashMap<String, String>() }
    private val datasMap by lazy { HashMap<String, String>() }

    /**
     * Each callback is null until its setter is called, and every call uses ?., so events that
     * arrive before registration are dropped.
     */
    override var statusCb: ISerialDexStatusCallback? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    private var netCb: ISerialDexNetCallback? = null
    /**
     * A non-null manager means the delegate has started: start refuses to build a second one, and
     * stop sets it back to null.
     */
    private var manager: SerialConnectionManager? = null

    private var heartBeatTask: HeartBeatTask? = null
    private var alarmJob: Job? = null
    private var isKSF = false

    val options = Options.OptionsBuilder()
        .isDebug(true)
        .parser(null)
        .readInterval(200)
        .writeDelay(100).build()

    /**
     * init sets this to 1 for JMLCAM and to -18 otherwise.
     */
    private var slaveAddress: Byte = 1
    private val imgName = "a.png"

    data class KsfHBData(val time: Long)

    /**
     * The map is cleared before copying, so keys from an earlier init do not carry over; with null
     * params, DTU_TYPE is missing and the KSF branch is chosen.
     */
    override fun init(params: HashMap<String, String>?) {
        Logger.d("camera init")
        this.params.clear()
        params?.let {
            this.params.putAll(params)
        }

        if (this.params[Constants.K_DEV_TYPE] == "JMLCAM"){
            isKSF = false
            slaveAddress = 1
        }else{
            isKSF = true
            slaveAddress = -18
        }
    }

    /**
     * Db.setStartBuz runs even when the manager already exists.
     */
    override fun start() {
        Db.setStartBuz()
        manager?.run {
            Logger.d("camera start error, already start")
        } ?: run {
            Logger.d("camera start")

            // DEVICE is split on '#': index 1 is the msgId, index 2 the baud rate and index 3 the
            // driver type, so "x#EB90#19200#ksf" gives msgId EB90, baud 19200 and KSF mode.
            val deviceArr = params[DTUPairingKey.DEVICE]?.split("#")
            //这里需要重新指定驱动类型 否则可能复用之前的配置
            // This overwrites the value set by init; if DEVICE is absent, null never equals "ksf"
            // and the non-KSF path is used.
            isKSF = deviceArr?.get(3)?.toLowerCase() == "ksf"

            manager = SerialConnectionManager.Builder()
                .host(NetAddress.getHost())
                .port(NetAddress.getPort())
                .baudRate(deviceArr?.get(2)?:"19200")
                .msgId(removeSpaceStartEnd(deviceArr?.get(1)?:"EB90"))
                .dataLen(6)
                .registerReceiver(NetAddress.getId().capitalize(), this@SerialDexDelegateImpl)
                .options(options)
                .build()
            manager?.connect()
            if (isKSF)

                Logger.d("camera start HEARTBEAT")
        }
    }

    /**
     * manager?.run only acts once per start, so a repeated stop does nothing; clearing manager
     * lets a later start build a new one.
     */
    override fun stop() {
        Logger.d("camera stop")
        Db.clearStartBuz()
        alarmJob?.cancel()
        manager?.run {
            //是否需要卸载接收器 ？
            unRegisterReceiver(NetAddress.getId().capitalize())
            disconnected()
            manager = null
        }
    }

    override fun setStatusListener(cb: ISerialDexStatusCallback) {
        this.statusCb = cb
    }

    override fun setUiValueListener(cb: ISerialDexUiValueCallback) {
        this.uiCb = cb
    }

    override fun setNetListener(cb: ISerialDexNetCallback) {
        this.netCb = cb
    }

    /**
     * Each byte is masked with 0xFF so negative bytes log as unsigned hex, for example -1 as FF;
     * any parse exception is caught and logged under TAG.
     */
    override fun onReceiver(data: ByteArray, msgId: String) {
        runCatching {
            val str = StringBuilder()
            data.forEach {
                str.append(Integer.toHexString(it.toInt() and 0xFF).uppercase())
            }
            Logger.d("recv $msgId $str")
            if (isKSF) {
                analyseKsfData(data, msgId)
            } else {
                analyseJmlCamData(data, msgId)
            }
        }.onFailure {
            Log.d(TAG, it.message?:"analyse err")
        }
    }

    /**
     * A buffer is parsed only when its size matches recvLen: 4 plus the unsigned length in bytes 1
     * to 3, byte 1 weighing 2^8, byte 2 one and byte 3 2^16; a 6-byte buffer is always rejected.
     */
    private fun analyseKsfData(data: ByteArray, msgId: String) {

        // 帧长度 =  剩余数据总长 + 起始码(2^8)  + 帧号(2^16) + 应答/主动上报(2^8) + 校验(2^16)
        val recvLen = 4 + (data[1].toInt() and 0xFF shl 8).plus(data[2].toInt() and 0xFF).plus(data[3].toInt() and 0xFF shl 16)
        if (data.size == 6 || data.size != recvLen){
            Logger.d("$msgId recv ${data.size} wait for $recvLen")
            return
        }

        val datas = splitSerialData(data)

        for (i in datas){
            when{
                "F101" == i.getCmdCode() ->{
                    // Db.clear and netCb.trigger run on Dispatchers.Default, outside the receive
                    // callback.
                    CoroutineScope(Dispatchers.Default).launch {
                        Db.clear()
                        netCb?.trigger()
                    }
                }
                // Frames whose data starts with 0x81 are queued in recvQueue, which onConnected
                // counts.
                i.getData().firstOrNull() == 0x81.toByte() ->{
                    // 收到dp 数据 当有数据回的时候就放到 内存队列中
                    recvQueue.put(KsfRecvData(true, 0x81, String(i.getData(), 2, i.getData().size - 2), i.getData()[1].toInt()))
                }
                // The heartbeat task is interrupted only while it sleeps in TIMED_WAITING and
                // data[1] matches a pending heartbeat time; pollLast then drops the newest pending
                // entry.
                i.getCmdCode() == "F107" ->{
                    heartBeatTask?.let { t ->
                        if (t.state == State.TIMED_WAITING && heartbeatStack.any{it.time.toInt() == i.getData()[1].toInt()}){
                            //碰上 heartbeat 等待状态 并且收到了之前发送的心跳数据回传，就可以马上发送下一条心跳数据
                            Logger.d("get heartbeat back @${SimpleDateFormat("HH:mm:ss.SSS").format(System.currentTimeMillis())}")
                            t.interrupt()
                            heartbeatStack.pollLast()
                        }
                    }
                }
            }
        }
    }

    private fun analyseJmlCamData(data:ByteArray, msgId: String) {

    }

    /**
     * Reads the battery, signal and user lists from Db on a background dispatcher.
     */
    private fun parseData() {

        // 执行到这里说明自动更新的间隔时间到了，尝试 拿电池电量  设备信号  自定义温度传感器 获取电池电量等数据
        CoroutineScope(Dispatchers.Default).launch {
            Db.getUsrList()
            Db.getUsrCircle()
            Db.getDexcomBattery()
            Db.getDexcomSignal()
        }

        for (i in 1..4){


        }

    }

    /**
     * Both timeout and input-close report through netCb.timeOut, and neither passes the msgId on.
     */
    override fun onTimeOut(msgId: String) {
        // 主控不关心timeout 哪条通道了 只会执行 timer 以及循环调用
        Log.d(TAG, "${msgId} time out")
        netCb?.timeOut()
    }

    override fun onInputStreamClose(msgId: String) {
        Log.d(TAG, "${msgId} input close")
        netCb?.timeOut()
    }

    override fun onStartConnect(msgId: String) {
        statusCb?.start(msgId)
    }

    /**
     * A disconnect is reported through statusCb.start, the same call used by onStartConnect.
     */
    override fun onDisconnected(msgId: String) {
        statusCb?.start(msgId)
    }

    /**
     * The connected status is sent first; the follow-up work runs on Dispatchers.Default, and its
     * handler logs failures instead of letting them propagate.
     */
    override fun onConnected(msgId: String) {
        statusCb?.connected(msgId)
        alarmJob?.cancel()
        alarmJob = CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
            Logger.e(throwable, "onConnected error")
        }).launch {

            // Both buzzers are set unless the value under Constants.K_DEV_TYPE is JMLCAM.
            if ("JMLCAM" != params[Constants.K_DEV_TYPE]){
                setBuzzerState(0u, 3u)
                setBuzzerState(1u, 3u)
            }

            var triedCnt:Int

            // In non-KSF mode triedCnt is 0, so setAlarm runs once; in KSF mode it repeats every 5
            // s until kSize returns 21, and only then is netCb triggered.
            do {
                // 不用检查 config 是否是 success  如果不成功，数据会直接丢失，需要服务器端每隔一段时间就要dangbo
                setAlarm()
                delay(5000L)
                if (isKSF)
                    triedCnt = recvQueue.kSize(21.toByte())
                else
                    triedCnt = 0
            }while (isKSF && triedCnt != 21)

            netCb?.trigger()

        }
    }

    private fun setBuzzerState(index: UByte, state: UByte) {
        manager?.send(ISendable { packSerialData(listOf(SerialFrame(0xF103, byteArrayOf(index.toByte(), state.toByte())))) })
    }

    private fun setAlarm() {
        manager?.send(ISendable { packSerialData(listOf(SerialFrame(0xF104, byteArrayOf()))) })
    }

    override fun onInputStreamOpen(msgId: String) {
        statusCb?.inputOpen(msgId)
    }

    /**
     * When the StartBuz extra is true, a coroutine in this MainScope clears Db and then waits 10
     * s.
     */
    private var receiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.getBooleanExtra("StartBuz", false)){
                Logger.d("recv startBuz")
                launch(CoroutineExceptionHandler { _, throwable ->
                    Logger.e(throwable, "startBuz error")
                }) {
                    Db.clear()
                    delay(10000)
                }
            }
        }
    }

    /**
     * Filled by analyseKsfData and counted by the loop in onConnected.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()


    /*
     * Runs a one-shot camera test over a serial link: doKsfBuz sends a fixed series of commands
     * through manager, checks each reply's cmd, extraProperty and isSuccess, and collects the values
     * it reads into datasMap before uploading them with doNet. recvQueue is shared by every step and
     * is cleared before each send, so a reply matched by a step arrived after that step's own request.
     * imageData and inImageStreaming hold the image stream state for step nine, and gyroSet holds the
     * distinct gyroscope readings of step one. Steps must run in order, since step nine needs the ID
     * and size read in step eight, and any failed step throws out of the whole method.
     */
    /**
     * Reports progress through statusCb with the fixed slot number pos, once at the start of a run
     * and, only when every step passes, at the end.
     */
    /**
     * Because this is a set, a repeated angle value counts once, so the gyroscope check needs
     * three different readings, not just three replies.
     */
    private val gyroSet = HashSet<Int>()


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
                manager?.send(ISendable { ksfHdInfo })
                recv = notifyWaitKt()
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
                manager?.send(ISendable { snCmd })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x03) {
                        // apply returns the reply data itself, so sn gets rec.data, while the same
                        // text, or an empty string when it is null, goes to both Gsm_Imei and MAC.
                        sn = rec.data.apply {
                            datasMap.put("Gsm_Imei", this ?: "")
                            datasMap.put("MAC", this ?: "")
                        }
                        showUi("获取SN成功,SN号:${rec.data}", 1)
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
                manager?.send(ISendable { versionCmd21 })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x15) {
                        rec.data.apply {
                            datasMap.put("Linux_Ver", this ?: "")
                            // VERSION is copied from the Linux_Ver entry written just above, so
                            // both keys hold the same text.
                            datasMap.put("VERSION", datasMap["Linux_Ver"] ?: "")
                        }
                        showUi("获取系统版本成功:${rec.data}", 1)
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
                manager?.send(ISendable { ksfAppVersion })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0xc2 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0xd4) {
                        rec.data.apply {
                            datasMap.put("App_Ver", this?:"")
                        }
                        showUi("获取App版本成功:${rec.data}", 1)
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
                manager?.send(ISendable { versionCmd2 })
                val rec = notifyWaitKt()
                if (rec != null && rec.cmd == 0x02 && rec.isSuccess) {
                    if (rec.extraProperty != null && rec.extraProperty == 0x02) {
                        rec.data.apply {
                            datasMap.put("Software_Ver", this ?: "")
                        }
                        showUi("获取SDK版本成功:${rec.data}", 1)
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
                manager?.send(ISendable { deleteKsfImg() })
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
                manager?.send(ISendable { captureKsfImg() })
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
                manager?.send(ISendable { infoKsf() })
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
            manager?.send(ISendable { imgStreamKsf(picId, picSize) })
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

            val imageDataArray = imageData?.toByteArray() ?: throw  Exception("imageData null error")
            // Drops the first nine bytes and the last two. For a 100-byte buffer the range 9..97
            // keeps 89 bytes, and a buffer of 11 bytes or fewer gives an empty range and so an
            // empty array.
            val jpgBuffer = imageDataArray.sliceArray(9..imageDataArray.size - 3)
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
                manager?.send(ISendable { deleteKsfImgAgain() })
                val rec = notifyWaitKt()
                // Same reply check as step six, cmd 0x18 with isSuccess, but the request comes
                // from deleteKsfImgAgain.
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


    /*
     * Produces KSF command frames as byte arrays by passing the current slaveAddress to the parser
     * helpers. The properties have getters with no backing field, so each read rebuilds the frame from
     * the address as it is at that moment. imgStreamKsf packs its own body before framing.
     */
    // Builds the byte-array command frames for the KSF device operations, using the slave address
    // kept by the delegate.

    private val ksfHdInfo: ByteArray get() = getKsfHdInfo(slaveAddress)

    private val snCmd: ByteArray get() = getSnCmd(slaveAddress)

    /**
     * Passes 21 as the first argument to versionCmd, while versionCmd2 passes 2 with the same
     * address.
     */
    private val versionCmd21: ByteArray get() = versionCmd(21, slaveAddress)

    private val ksfAppVersion: ByteArray get() = getKsfAppVersion(slaveAddress)

    private val versionCmd2: ByteArray get() = versionCmd(2, slaveAddress)

    private fun deleteKsfImg(): ByteArray {
        return deleteKsfImgCmd(slaveAddress)
    }

    /**
     * Calls the same helper with the same address as deleteKsfImg, so both give the same frame.
     */
    private fun deleteKsfImgAgain(): ByteArray {
        return deleteKsfImgCmd(slaveAddress)
    }

    private fun captureKsfImg(): ByteArray {
        return captureKsfImgCmd(slaveAddress)
    }

    private fun infoKsf(): ByteArray {
        return infoKsfCmd(slaveAddress)
    }

    // Body: image id, four zero bytes, then the image size as little-endian 32-bit value.
    private fun imgStreamKsf(imgId: Int, imgSize: Int): ByteArray {
        // The body is always 9 bytes, and imgId keeps only its low 8 bits (300 becomes 44). For
        // example, an imgSize of 74565 (0x00012345) gives the bytes 0x45, 0x23, 0x01 and 0x00.
        val body = byteArrayOf(
            imgId.toByte(),
            0, 0, 0, 0,
            (imgSize and 0xff).toByte(),
            ((imgSize shr 8) and 0xff).toByte(),
            ((imgSize shr 16) and 0xff).toByte(),
            ((imgSize shr 24) and 0xff).toByte()
        )
        // The helper frames this body with the address.
        return imgStreamKsfCmd(body, slaveAddress)
    }

    /*
     * Drives one serial test of an attached camera device, one request and one awaited reply at a
     * time, and reports the collected values to a server. doBuz reads the SN, system and SDK versions,
     * sets a compression rate, deletes old images, captures one, reads its ID and size, streams it,
     * saves it as a bitmap, cleans the camera and uploads. Each step clears recvQueue, sends a request
     * through manager, takes the reply from notifyWaitKt and checks its cmd, isSuccess and sometimes
     * extraProperty. Results go into the shared datasMap, and any failed step shows an error and
     * throws.
     */

    /**
     * Runs the serial test flow: reads SN, system and SDK versions, sets the compression rate,
     * deletes, captures and fetches the camera image, then reports the result to the server.
     */
    suspend fun doBuz() {
        // The map is cleared and refilled from params, so keys from an earlier run never reach
        // the upload at the end.
        datasMap.clear()
        datasMap.putAll(params)
        Logger.d(datasMap)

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
            manager?.send(ISendable { buildSnCmd() })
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
        datasMap["Gsm_Imei"] = recvSn.data ?: ""
        datasMap["MAC"] = recvSn.data ?: ""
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
            manager?.send(ISendable { buildVersionCmd21() })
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
        datasMap["Linux_Ver"] = recvSystem.data ?: ""
        // VERSION copies the Linux_Ver value just stored, so both keys hold the system version.
        datasMap["VERSION"] = datasMap["Linux_Ver"] ?: ""
        showUi("获取系统版本成功:${recvSystem.data}", 1)
        delay(200)

        var recvSdk: KsfRecvData? = null
        i = 0
        while (i < 3) {
            recvQueue.clear()
            manager?.send(ISendable { buildVersionCmd2() })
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
        datasMap["Software_Ver"] = recvSdk.data ?: ""
        showUi("获取SDK版本成功:${recvSdk.data}", 1)

        var recvRate = false
        i = 0
        // This loop has no early break, so it runs two full attempts unless a reply matches. A
        // failed rate step only skips the log below; the flow goes on.
        while (i < 2) {
            recvQueue.clear()
            manager?.send(ISendable { buildSetRateCmd() })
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
            manager?.send(ISendable { buildDeleteImgCmd() })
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
            manager?.send(ISendable { buildCaptureImgCmd() })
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
            manager?.send(ISendable { buildInfoCmd() })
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
        val reportedPicSize: Int = pixelInfo.data?.split("::")
            ?.get(1)
            ?.toIntOrNull() ?: 0
        // 480000 is within the limit and the flow goes on. 600000 is over it, so pixelInfo is
        // replaced by the reply from handlePicTooBig and parsed again below.
        if (reportedPicSize <= 500000) {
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
        val infoData = pixelInfo?.data ?: throw Exception("info data error")
        val picInfos = infoData.split("::")
        if (picInfos.count() != 2) {
            throw Exception("picInfos size !=2")
        }
        val picId = picInfos[0].toIntOrNull() ?: throw Exception("picId error")
        val picSize = picInfos[1].toIntOrNull() ?: throw Exception("picSize error")
        datasMap["Picture"] = picSize.toString()

        showUi("图片信息内容：ID:$picId,大小:$picSize", 1)
        showUi("开始获取图片流", 2)


        Logger.d("streaming  0")
        recvQueue.clear()
        // The stream gets a single attempt with no retry. It waits on notifyWaitKt(20L) instead of
        // the default call the other steps use.
        manager?.send(ISendable { buildImgStreamCmd(picId, picSize) })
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
        val trimmedData = allData.sliceArray(9 until allData.size - 2)
        val bitmap = BitmapFactory.decodeByteArray(trimmedData, 0, trimmedData.size)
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
            manager?.send(ISendable { buildDeleteImgCmd() })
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
        val result = doNet("dtuResultUp2", datasMap)
        showUi(result, 1)
        statusCb?.end(true, pos)
        Logger.d("end")
        sendHeartBeat()
    }


    /*
     * Builds the byte-array request frames sent to one serial slave device. Every private builder
     * hands the shared slaveAddress to a matching command function from the parser package and returns
     * its result unchanged, so all frames target the same address.
     */

    /**
     * get SN
     */
    private fun buildSnCmd(): ByteArray {
        return getSnCmd(slaveAddress)
    }

    /**
     * get version 21
     */
    private fun buildVersionCmd21(): ByteArray {
        // The two version builders differ only in their first argument, 21 or 2.
        return versionCmd(21, slaveAddress)
    }

    /**
     * get version 2
     */
    private fun buildVersionCmd2(): ByteArray {
        return versionCmd(2, slaveAddress)
    }

    /**
     * set rate
     */
    private fun buildSetRateCmd(): ByteArray {
        // The rate value is fixed at 70 here; callers cannot pass another.
        return setRateCmd(70, slaveAddress)
    }

    /**
     * delete img
     */
    private fun buildDeleteImgCmd(): ByteArray {
        return deleteImgCmd(slaveAddress)
    }

    /**
     * capture img
     */
    private fun buildCaptureImgCmd(): ByteArray {
        return captureImgCmd(slaveAddress)
    }

    /**
     * device info
     */
    private fun buildInfoCmd(): ByteArray {
        return infoCmd(slaveAddress)
    }

    /**
     * img stream: image id, four zero bytes, then the image size in little-endian order
     */
    private fun buildImgStreamCmd(imgId: Int, imgSize: Int): ByteArray {
        // Each size byte is masked before toByte, so only the bit pattern matters: imgSize
        // 0x00012345 gives 0x45, 0x23, 0x01, 0x00. imgId keeps only its low eight bits, so 300
        // becomes 44.
        return imgStreamCmd(
            byteArrayOf(
                imgId.toByte(), 0, 0, 0, 0,
                (imgSize and 0xff).toByte(),
                (imgSize shr 8 and 0xff).toByte(),
                (imgSize shr 16 and 0xff).toByte(),
                (imgSize shr 24 and 0xff).toByte()
            ),
            slaveAddress
        )
    }

    /*
     * Drives a serial camera through a fixed recovery sequence when a picture is too large: set the
     * compression rate, delete the stored picture, capture a small one, then read its info. Each step
     * empties recvQueue, sends one command through the connection manager, waits for a reply with
     * notifyWaitKt and checks the reply's cmd code and success flag, retrying a set number of times.
     * The steps must run in this order, with short delays between them.
     */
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
                return@ISendable rateCmdOf()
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
                return@ISendable deleteImgCmdOf()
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
                return@ISendable captureImgCmdOf()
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
                return@ISendable infoCmdOf()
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
    private var picId: Byte? = null
    /**
     * Set from a 0x07/0x17 reply; if it is still null while streaming, incoming chunks are dropped
     * unwritten.
     */
    private var picSize: Int? = null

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
        manager = SerialConnectionManager(options, port, params["BAUNDRATE"]?.toInt() ?: 460800)
        manager?.open()
        // Registered after open, so onReceive only starts getting data once the port is connected.
        manager?.registerReceiver(this)
        LocalBroadcastManager.getInstance(MApp.app).registerReceiver(receiver, IntentFilter("com.syrafen.serialcamera"))
        // Heartbeats start last, after both receivers are registered.
        sendHeartBeat()
    }

    /*
     * Drives one serial device slot, identified by pos, for callers that register UI, network and
     * status callbacks. A HeartBeatTask thread sends a heartbeat command every 200 ms through the
     * SerialConnectionManager. It then checks heartbeatStack for a reply and broadcasts the link state
     * locally under the com.syrafen.serialcamera action. Command results wait in recvQueue until
     * notifyWaitKt takes them with a timeout, and doNet turns the net callback's listener into a
     * suspending call. close undoes the setup: it unregisters the broadcast receiver, stops the
     * heartbeat thread and releases the manager.
     */
    /**
     * The heartbeat thread clears this before its loop, keeps only the newest entry via pollLast
     * after each sleep, then clears again, so a reply from an earlier cycle never counts twice.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()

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
    fun ByteArray.toHexString(separator: String = " "): String {
        return joinToString(separator) { String.format("%02X", it) }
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


    data class KsfRecvData(
        val isSuccess: Boolean,
        val cmd: Int,
        val data: String? = null,
        val extraProperty: Int? = null
    )

}
