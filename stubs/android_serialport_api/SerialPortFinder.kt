/*
 * Stand-in for android_serialport_api's SerialPortFinder, which no registry serves: lists the
 * serial device files (tty names) under /dev.
 */
package android_serialport_api

import java.io.File

class SerialPortFinder {
    val allDevicesPath: Array<String>
        get() = (File("/dev").listFiles { file -> file.name.startsWith("tty") } ?: emptyArray())
            .map { it.path }.sorted().toTypedArray()
}
