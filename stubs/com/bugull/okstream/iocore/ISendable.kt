/*
 * Stand-in for the okstream library's ISendable, which no registry serves: gives the bytes to send.
 */
package com.bugull.okstream.iocore

fun interface ISendable {
    fun parse(): ByteArray
}
