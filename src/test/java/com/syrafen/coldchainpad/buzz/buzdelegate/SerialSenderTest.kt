/*
 * Checks two camera commands byte for byte: AA 5A, address, command, length and payload, then a
 * two-byte CRC sent low byte first. The -18 is the address 0xEE as a byte.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate

import com.syrafen.coldchainpad.buzz.buzdelegate.parser.captureImgCmd
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.setRateCmd
import com.syrafen.coldchainpad.utils.ByteUtils
import org.junit.Assert.assertEquals
import org.junit.Test

class SerialSenderTest {

    @Test
    fun framesCarryHeaderAddressLengthPayloadAndLittleEndianCrc() {
        assertEquals("AA5A0106000000006986", ByteUtils.byteToHex(captureImgCmd(1)))
        // only the low 8 bits of the rate go out: 256 is sent as 0
        assertEquals("AA5AEE03020000000600 0BBD".replace(" ", ""), ByteUtils.byteToHex(setRateCmd(256, -18)))
    }
}
