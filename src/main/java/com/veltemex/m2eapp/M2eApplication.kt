/*
 * Runs Utils.setup once, when the app process starts.
 */
package com.veltemex.m2eapp

import android.app.Application
import common.Utils

class M2eApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.setup(this)
    }
}
