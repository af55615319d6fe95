/*
 * Builds the byte-array request frames sent to one serial slave device. Every private builder
 * hands the shared slaveAddress to a matching command function from the parser package and returns
 * its result unchanged, so all frames target the same address.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.bugull.okstream.delivery.IActionReceiver
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.deleteImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.getSnCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.imgStreamCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.infoCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.versionCmd
import kotlinx.coroutines.CoroutineScope

class SerialDexDelegateImpl : IActionReceiver, ISerialDexDelegate, CoroutineScope {

    /**
     * Read by every builder at call time; it starts at 0, so frames built before it changes carry
     * address 0.
     */
    private var slaveAddress: Byte = 0

    /**
     * get SN
     */
    private fun buildSnCmd(): ByteArray {
        return getSnCmd(slaveAddress)
    }

    /**
     * get version 21
     */
    private fun buildVersionCmd21(): ByteArray {
        // The two version builders differ only in their first argument, 21 or 2.
        return versionCmd(21, slaveAddress)
    }

    /**
     * get version 2
     */
    private fun buildVersionCmd2(): ByteArray {
        return versionCmd(2, slaveAddress)
    }

    /**
     * set rate
     */
    private fun buildSetRateCmd(): ByteArray {
        // The rate value is fixed at 70 here; callers cannot pass another.
        return setRateCmd(70, slaveAddress)
    }

    /**
     * delete img
     */
    private fun buildDeleteImgCmd(): ByteArray {
        return deleteImgCmd(slaveAddress)
    }

    /**
     * capture img
     */
    private fun buildCaptureImgCmd(): ByteArray {
        return captureImgCmd(slaveAddress)
    }

    /**
     * device info
     */
    private fun buildInfoCmd(): ByteArray {
        return infoCmd(slaveAddress)
    }

    /**
     * img stream: image id, four zero bytes, then the image size in little-endian order
     */
    private fun buildImgStreamCmd(imgId: Int, imgSize: Int): ByteArray {
        // Each size byte is masked before toByte, so only the bit pattern matters: imgSize
        // 0x00012345 gives 0x45, 0x23, 0x01, 0x00. imgId keeps only its low eight bits, so 300
        // becomes 44.
        return imgStreamCmd(
            byteArrayOf(
                imgId.toByte(), 0, 0, 0, 0,
                (imgSize and 0xff).toByte(),
                (imgSize shr 8 and 0xff).toByte(),
                (imgSize shr 16 and 0xff).toByte(),
                (imgSize shr 24 and 0xff).toByte()
            ),
            slaveAddress
        )
    }
}
