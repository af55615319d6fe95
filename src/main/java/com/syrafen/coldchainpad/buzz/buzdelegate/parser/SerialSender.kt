/*
 * Builds framed command packets for a device on a serial link. Each public function picks a
 * command code and payload and passes them, with the slave address, to combineCmd, which lays out
 * the header, address, command, length, payload and a CRC-16 trailer. crc16CcittBitwise runs on
 * the finished buffer and skips its last two bytes, so those checksum slots must already exist.
 * Only setSnCmd logs and uses a random value.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser

import com.orhanobut.logger.Logger

import java.util.UUID

fun getKsfAppVersion(slaveAddress : Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xD4.toByte()), slaveAddress)
}

fun getKsfHdInfo(slaveAddress : Byte): ByteArray {
    return combineCmd(0xC2.toByte(), byteArrayOf(0xA1.toByte()), slaveAddress)
}

fun heartBeatCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x01.toByte(), byteArrayOf(0x00), slaveAddress)
}

fun getSnCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x02.toByte(), byteArrayOf(0x03), slaveAddress)
}

fun setRateCmd(rate: Int, slaveAddress : Byte): ByteArray {
    // Only the low 8 bits of rate are sent, so 300 (0x12C) goes out as 0x2C.
    return combineCmd(0x03.toByte(), byteArrayOf(0x06, rate.toByte()), slaveAddress)
}

fun deleteImgCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x08.toByte(), byteArrayOf(0xFF.toByte()), slaveAddress)
}

fun deleteKsfImgCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x18.toByte(), byteArrayOf(0xFF.toByte()), slaveAddress)
}

fun versionCmd(propertyId: Byte, slaveAddress : Byte): ByteArray {
    // getSnCmd builds this same frame with property 0x03.
    return combineCmd(0x02.toByte(), byteArrayOf(propertyId), slaveAddress)
}

fun captureImgCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x06.toByte(), byteArrayOf(), slaveAddress)
}

fun captureKsfImgCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x16.toByte(), byteArrayOf(), slaveAddress)
}

fun infoCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x07.toByte(), byteArrayOf(), slaveAddress)
}

fun imgStreamCmd(data: ByteArray, slaveAddress : Byte): ByteArray {
    return combineCmd(0x09.toByte(), data, slaveAddress)
}

fun infoKsfCmd(slaveAddress : Byte): ByteArray {
    return combineCmd(0x17.toByte(), byteArrayOf(), slaveAddress)
}

fun imgStreamKsfCmd(data: ByteArray, slaveAddress : Byte): ByteArray {
    return combineCmd(0x19.toByte(), data, slaveAddress)
}

fun setSnCmd(slaveAddress : Byte): ByteArray {
    // A null hash falls back to a fixed 16-character value, so a serial is always produced, and
    // the value is logged.
    val md5Value: String = (MD5.md5_16(UUID.randomUUID().toString()) ?: "c8b2c8b2c8b2c8b2").also {
        Logger.d("set sn:$it")
    }

    // property id followed by the 16-byte serial number
    val combineContent: ByteArray = ByteArray(17).also {
        it[0] = 0x03.toByte()
        // The hash bytes fill slots 1 onward, after the property id at slot 0.
        md5Value.toByteArray().forEachIndexed { index, byte ->
            it[index + 1] = byte
        }
    }

    return combineCmd(0x03.toByte(), combineContent, slaveAddress)
}

private fun combineCmd(cmd: Byte, data: ByteArray, slaveAddress : Byte): ByteArray {
    // The frame is a 2-byte header, address, command, 4-byte length, payload and 2-byte CRC, so
    // heartBeatCmd's 1-byte payload gives an 11-byte frame.
    val cmdToSend: ByteArray = ByteArray(1 + 1 + 1 + 1 + 4 + data.size + 2)
    // 帧头
    cmdToSend[0] = 0xAA.toByte()
    cmdToSend[1] = 0x5A.toByte()

    // 从机
    cmdToSend[2] = slaveAddress

    // cmd
    cmdToSend[3] = cmd

    // message length
    cmdToSend[4] = (data.size and 0xff).toByte()
    // The length is little-endian, so a 300-byte payload writes 0x2C, 0x01, 0x00, 0x00.
    cmdToSend[5] = ((data.size shr 8) and 0xff).toByte()
    cmdToSend[6] = ((data.size shr 16) and 0xff).toByte()
    cmdToSend[7] = ((data.size shr 24) and 0xff).toByte()

    // message
    data.forEachIndexed { index, byte ->
        cmdToSend[8 + index] = byte
    }

    // crc16
    val crc = crc16CcittBitwise(cmdToSend)
    // The CRC covers the header through the payload and is stored low byte first.
    cmdToSend[cmdToSend.size - 2] = (crc and 0xFF).toByte()
    cmdToSend[cmdToSend.size - 1] = ((crc shr 8) and 0xFF).toByte()

    return cmdToSend
}

private fun crc16CcittBitwise(data: ByteArray, init: Int = 0, poly: Int = 0x1021): Int {
    var crc = init and 0xFFFF

    // the last two bytes are reserved for the checksum itself
    for (byte in data.dropLast(2)) {
        crc = crc xor (byte.toInt() and 0xFF shl 8)

        // Bits are processed most significant first: when bit 15 is set, the shifted value is
        // xored with poly, and each result is kept to 16 bits.
        for (bit in 0 until 8) {
            crc = if (crc and 0x8000 != 0) {
                ((crc shl 1) xor poly) and 0xFFFF
            } else {
                (crc shl 1) and 0xFFFF
            }
        }
    }

    return crc and 0xFFFF
}
