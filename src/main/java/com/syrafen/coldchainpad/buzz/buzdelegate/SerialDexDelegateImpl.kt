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
import android.util.Log
import com.bugull.okserial.SerialConnectionManager
import com.bugull.okstream.Options
import com.bugull.okstream.delivery.IActionReceiver
import com.orhanobut.logger.Logger
import java.io.ByteArrayOutputStream
import java.lang.Thread.State
import java.text.SimpleDateFormat
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope by MainScope() {

    private val params by lazy { HashMap<String, String>() }
    private val datasMap by lazy { HashMap<String, String>() }

    /**
     * Each callback is null until its setter is called, and every call uses ?., so events that
     * arrive before registration are dropped.
     */
    private var statusCb: ISerialDexStatusCallback? = null
    private var uiCb: ISerialDexUiValueCallback? = null
    private var netCb: ISerialDexNetCallback? = null
    /**
     * A non-null manager means the delegate has started: start refuses to build a second one, and
     * stop sets it back to null.
     */
    private var manager: SerialConnectionManager? = null

    private var heartBeatTask: HeartBeatTask? = null
    private var imageData: ByteArrayOutputStream? = null
    private var inImageStreaming = false
    private var isKSF = false
    private var picId: Byte? = null
    private var picSize: Int? = null
    private val pos = 3

    val options = Options.OptionsBuilder()
        .isDebug(true)
        .parser(null)
        .readInterval(200)
        .writeDelay(100).build()

    /**
     * init sets this to 1 for JMLCAM and to -18 otherwise.
     */
    private var slaveAddress: Byte = 1
    private val gyroSet = HashSet<Int>()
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

        if (this.params["DTU_TYPE"] == "JMLCAM"){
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
            val blocked = isKSF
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
     * A buffer is parsed only when its size matches recvLen, which is derived from bytes 1 to 3; a
     * 6-byte buffer is always rejected.
     */
    private fun analyseKsfData(data: ByteArray, msgId: String) {

        // 帧长度 =  剩余数据总长 + 起始码(2^8)  + 帧号(2^16) + 应答/主动上报(2^8) + 校验(2^16)
        val recvLen = 4 + (data[1].plus(2 xor 8)).plus(data[2]).plus(data[3].plus(2 xor 16))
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
                    recvQueue.push(i)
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
        CoroutineScope(Dispatchers.Default + CoroutineExceptionHandler { _, throwable ->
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
     * Holds pending heartbeat times that the F107 handler matches against.
     */
    private val heartbeatStack = LinkedBlockingDeque<KsfHBData>()
    /**
     * Filled by analyseKsfData and counted by the loop in onConnected.
     */
    private val recvQueue = LinkedBlockingQueue<KsfRecvData>()

}
