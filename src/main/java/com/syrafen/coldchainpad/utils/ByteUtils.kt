package com.syrafen.coldchainpad.utils

object ByteUtils {
    /** Upper-case hex, two digits a byte, joined by separator. */
    fun byteToHex(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator) { String.format("%02X", it) }
}
