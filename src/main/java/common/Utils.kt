/*
 * Wires app start-up and offers two step helpers. setup must run before anything reads prefs or
 * firebaseAnalyticWrapper, since both are lateinit and throw until they are assigned.
 * fetchStepTotals turns any failure into a logged null, and saveStepsLocally writes one row
 * through Room.
 */
package common

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.net.Uri
import android.os.ParcelFileDescriptor
import app.api.Api
import app.storage.prefs
import app.uri.ContentUriLoader
import app.uri.HttpUriLoader
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.veltemex.m2eapp.data.AppDatabase
import com.veltemex.m2eapp.data.SessionStore
import com.veltemex.m2eapp.data.StepRecord
import java.io.InputStream
import timber.log.Timber

class FirebaseAnalyticWrapper(val firebaseAnalytics: FirebaseAnalytics)

lateinit var firebaseAnalyticWrapper: FirebaseAnalyticWrapper

object Utils {
    /** Opens the preferences and the analytics, and registers the app.uri loaders with Glide. */
    fun setup(context: Context) {
        prefs = context.getSharedPreferences("m2eapp", Context.MODE_PRIVATE)
        firebaseAnalyticWrapper = FirebaseAnalyticWrapper(FirebaseAnalytics.getInstance(context))
        val resolver = context.contentResolver
        // prepend puts each loader ahead of Glide's built-in ones for Uri to the given data class,
        // so Uri loads try these first.
        Glide.get(context).registry
            .prepend(Uri::class.java, InputStream::class.java, HttpUriLoader.HttpUriLoaderFactory())
            .prepend(Uri::class.java, InputStream::class.java, ContentUriLoader.StreamFactory(resolver))
            .prepend(Uri::class.java, ParcelFileDescriptor::class.java, ContentUriLoader.ParcelFileDescriptorFactory(resolver))
            .prepend(Uri::class.java, AssetFileDescriptor::class.java, ContentUriLoader.AssetFileDescriptorFactory(resolver))
    }
}

/** The stats answer, or null when it can't be had. */
fun fetchStepTotals(context: Context) = try {
    // Any exception, including an HTTP error thrown by fetch, becomes null, so callers must handle
    // null.
    Api.fetch(SessionStore.statsUrl)
} catch (e: Exception) {
    Timber.e(e)
    null
}

/**
 * Stores one step record on the device, with date saved exactly as given.
 */
fun saveStepsLocally(context: Context, steps: Int, latitude: Double, longitude: Double, seconds: Int, date: String) {
    val record = StepRecord()
    record.steps = steps
    record.latitude = latitude
    record.longitude = longitude
    record.seconds = seconds
    record.date = date
    // The database builder shown does not allow main-thread queries, so Room throws if this runs
    // on the main thread.
    AppDatabase.getInstance(context).stepRecordDao().insert(record)
}
