package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** Now as UTC wall-clock time: formatted in UTC, read back in the default zone. */
fun currentDate(): Date {
    val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(utc.format(Date()))!!
}

fun dayOf(date: Date): String = SimpleDateFormat("yyyy-MM-dd").format(date)
