package com.veltemex.m2eapp.data

import app.config.AppConfig
import org.json.JSONArray

object SessionStore {
    /** Daily goal in km, until the stats replace it. */
    var dailyLimit: Int = 10
    val statsUrl: String get() = "${AppConfig.BASE_URL}/api/v1/stats"
    var tiers: JSONArray = JSONArray()
}
