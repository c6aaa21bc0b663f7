package app.storage

import android.content.SharedPreferences

/** The app's preferences, opened once by common.Utils.setup. */
lateinit var prefs: SharedPreferences
