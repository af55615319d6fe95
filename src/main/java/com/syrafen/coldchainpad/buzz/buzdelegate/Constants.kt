package com.syrafen.coldchainpad.buzz.buzdelegate

const val TAG = "SerialDexDelegate"

object Constants {
    /** The params key that holds the device type; init reads the same key. */
    const val K_DEV_TYPE = "DTU_TYPE"
}

object DTUPairingKey {
    /** "name#msgId#baudRate#driverType", read by start. */
    const val DEVICE = "DEVICE"
}

fun removeSpaceStartEnd(text: String): String = text.trim(' ')
