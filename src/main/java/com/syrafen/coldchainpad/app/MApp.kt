package com.syrafen.coldchainpad.app

import android.app.Application

class MApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        /** The running application, set in onCreate. */
        lateinit var app: MApp
    }
}
