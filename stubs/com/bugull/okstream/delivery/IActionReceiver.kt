/*
 * Stand-in for the okstream library's receiver interface, which no registry serves: what a
 * SerialConnectionManager reports. The USB link hands each chunk to onReceive, the network link
 * to onReceiver and its connection events to the others, each with the link's msgId.
 */
package com.bugull.okstream.delivery

import com.bugull.okstream.pojo.SerialData

interface IActionReceiver {
    fun onReceive(serialData: SerialData?)

    fun onReceiver(data: ByteArray, msgId: String)

    fun onStartConnect(msgId: String)

    fun onConnected(msgId: String)

    fun onInputStreamOpen(msgId: String)

    fun onInputStreamClose(msgId: String)

    fun onTimeOut(msgId: String)

    fun onDisconnected(msgId: String)
}
