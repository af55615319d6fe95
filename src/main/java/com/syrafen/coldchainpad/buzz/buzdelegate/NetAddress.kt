package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.Context
import com.syrafen.coldchainpad.app.MApp

/**
 * The network serial gateway's address, from the app's SharedPreferences "net_address" (host, port
 * and id); the code names no address.
 */
object NetAddress {
    private val prefs get() = MApp.app.getSharedPreferences("net_address", Context.MODE_PRIVATE)

    fun getHost(): String = prefs.getString("host", "") ?: ""

    fun getPort(): Int = prefs.getInt("port", 0)

    fun getId(): String = prefs.getString("id", "") ?: ""
}
