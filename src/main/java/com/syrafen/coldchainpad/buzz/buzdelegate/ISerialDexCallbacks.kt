package com.syrafen.coldchainpad.buzz.buzdelegate

import android.util.Pair

/**
 * Link and test status: the msgId forms report the network link, the pos forms a camera test run.
 */
interface ISerialDexStatusCallback {
    fun start(msgId: String)

    fun connected(msgId: String)

    fun inputOpen(msgId: String)

    fun start(pos: Int)

    fun end(success: Boolean, pos: Int)
}

/**
 * Receives each message of a test as ((text, status code), extra) with the slot pos.
 */
interface ISerialDexUiValueCallback {
    fun delieveUiValue(value: Pair<Pair<String, Int>, String>, pos: Int)
}

/**
 * The app's network side: trigger and timeOut report the link, net uploads a test's values.
 */
interface ISerialDexNetCallback {
    fun trigger()

    fun timeOut()

    fun net(methodName: String, datas: HashMap<String, String>, pos: Int, listener: ISerialDexNetListener)
}

interface ISerialDexNetListener {
    fun onSuccess(result: String?)

    fun onFail(e: Throwable)
}
