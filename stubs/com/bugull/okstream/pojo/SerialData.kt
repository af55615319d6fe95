/*
 * Stand-in for the okstream library's SerialData, which no registry serves: one chunk read from a
 * serial port.
 */
package com.bugull.okstream.pojo

class SerialData(val rawData: ByteArray?)
