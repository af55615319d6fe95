package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair

/**
 * The serial camera delegate as the app drives it: the network link (init, start, stop), the USB
 * serial link (open, close) and the callbacks the app hands in.
 */
interface ISerialDexDelegate {
    var statusCb: ISerialDexStatusCallback?

    fun init(params: HashMap<String, String>?)

    fun start()

    fun stop()

    fun setStatusListener(cb: ISerialDexStatusCallback)

    fun setUiValueListener(cb: ISerialDexUiValueCallback)

    fun setNetListener(cb: ISerialDexNetCallback)

    fun manualResult(value: Pair<String, String>?, pos: Int?)

    fun open()

    fun close()

    fun delieveUiValue(callback: ISerialDexUiValueCallback?)

    fun delieveNetEvent(callback: ISerialDexNetCallback?)

    fun delieveStatusEvent(statusCallback: ISerialDexStatusCallback?)
}
