/*
 * Produces KSF command frames as byte arrays by passing the current slaveAddress to the parser
 * helpers. The properties have getters with no backing field, so each read rebuilds the frame from
 * the address as it is at that moment. imgStreamKsf packs its own body before framing.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteKsfImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfAppVersion
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getKsfHdInfo
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoKsfCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

// Builds the byte-array command frames for the KSF device operations, using the slave address
// kept by the delegate.
class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    /**
     * Starts at 0, and every builder reads it when called rather than capturing it.
     */
    private var slaveAddress: Byte = 0

    private val ksfHdInfo: ByteArray get() = getKsfHdInfo(slaveAddress)

    private val snCmd: ByteArray get() = getSnCmd(slaveAddress)

    /**
     * Passes 21 as the first argument to versionCmd, while versionCmd2 passes 2 with the same
     * address.
     */
    private val versionCmd21: ByteArray get() = versionCmd(21, slaveAddress)

    private val ksfAppVersion: ByteArray get() = getKsfAppVersion(slaveAddress)

    private val versionCmd2: ByteArray get() = versionCmd(2, slaveAddress)

    private fun deleteKsfImg(): ByteArray {
        return deleteKsfImgCmd(slaveAddress)
    }

    /**
     * Calls the same helper with the same address as deleteKsfImg, so both give the same frame.
     */
    private fun deleteKsfImgAgain(): ByteArray {
        return deleteKsfImgCmd(slaveAddress)
    }

    private fun captureKsfImg(): ByteArray {
        return captureKsfImgCmd(slaveAddress)
    }

    private fun infoKsf(): ByteArray {
        return infoKsfCmd(slaveAddress)
    }

    // Body: image id, four zero bytes, then the image size as little-endian 32-bit value.
    private fun imgStreamKsf(imgId: Int, imgSize: Int): ByteArray {
        // The body is always 9 bytes, and imgId keeps only its low 8 bits (300 becomes 44). For
        // example, an imgSize of 74565 (0x00012345) gives the bytes 0x45, 0x23, 0x01 and 0x00.
        val body = byteArrayOf(
            imgId.toByte(),
            0.toByte(), 0.toByte(), 0.toByte(), 0.toByte(),
            (imgSize and 0xff).toByte(),
            ((imgSize shr 8) and 0xff).toByte(),
            ((imgSize shr 16) and 0xff).toByte(),
            ((imgSize shr 24) and 0xff).toByte()
        )
        // The helper frames this body with the address.
        return imgStreamKsfCmd(body, slaveAddress)
    }
}
