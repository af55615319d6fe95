/*
 * Stand-in for the okstream library's Options, which no registry serves: the settings of a
 * SerialConnectionManager, with only the builder calls the delegate makes.
 */
package com.bugull.okstream

class Options private constructor(val isDebug: Boolean, val readInterval: Long, val writeDelay: Long) {

    class OptionsBuilder {
        private var debug = false
        private var readInterval = 200L
        private var writeDelay = 0L

        fun isDebug(debug: Boolean) = apply { this.debug = debug }

        /** Only null is taken: each chunk read is handed on as it comes. */
        fun parser(parser: Nothing?) = apply { }

        /** Pause, in ms, between looks at a device file that has nothing to read. */
        fun readInterval(ms: Long) = apply { readInterval = ms }

        /** Pause, in ms, after each write, so the device answers before the next one. */
        fun writeDelay(ms: Long) = apply { writeDelay = ms }

        fun build() = Options(debug, readInterval, writeDelay)
    }
}
