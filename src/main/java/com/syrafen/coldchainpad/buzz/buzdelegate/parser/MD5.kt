package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import java.security.MessageDigest

object MD5 {
    /** The middle 16 of the 32 hex digits of text's MD5, or null when it can't be computed. */
    fun md5_16(text: String): String? = runCatching {
        MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { String.format("%02x", it) }.substring(8, 24)
    }.getOrNull()
}
