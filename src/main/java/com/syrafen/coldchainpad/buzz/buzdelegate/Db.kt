/*
 * Keeps the delegate's flags and strings in the app's SharedPreferences "db". setStartBuz stores
 * true and clearStartBuz removes the key, so StartBuz is never stored as false. Each write uses
 * apply.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import android.content.Context
import com.syrafen.coldchainpad.app.MApp

/**
 * The delegate's stored state, kept in the app's SharedPreferences "db".
 */
object Db {
    /**
     * Fetched on each call, so MApp.onCreate must already have set app.
     */
    private val prefs get() = MApp.app.getSharedPreferences("db", Context.MODE_PRIVATE)

    fun setStartBuz() = prefs.edit().putBoolean("StartBuz", true).apply()

    fun clearStartBuz() = prefs.edit().remove("StartBuz").apply()

    fun clear() = prefs.edit().clear().apply()

    fun getUsrList(): String? = prefs.getString("UsrList", null)

    fun getUsrCircle(): String? = prefs.getString("UsrCircle", null)

    fun getDexcomBattery(): String? = prefs.getString("DexcomBattery", null)

    fun getDexcomSignal(): String? = prefs.getString("DexcomSignal", null)
}
