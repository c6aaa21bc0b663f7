/*
 * Sends GET requests to the backend over one OkHttp client that fetch and checkNftToken share.
 * fetch signs with the token held in AppConfig and parses the body as JSON, while checkNftToken
 * sends a token its caller gives and reports only whether the status is 2xx.
 */
package app.api

import app.config.AppConfig
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Api {
    val client = OkHttpClient()

    /** GET with the bearer token; a failed answer throws. */
    fun fetch(url: String): JSONObject {
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer ${AppConfig.accessToken()}").build()
        client.newCall(request).execute().use {
            val body = it.body?.string().orEmpty()
            // The body is read before the status is checked, so the exception text holds both,
            // e.g. "401 " followed by the server's text.
            if (!it.isSuccessful) throw IOException("${it.code} $body")
            return JSONObject(body)
        }
    }
}

fun fetchServerTime(): JSONObject = Api.fetch("${AppConfig.BASE_URL}/api/v1/time")

fun checkNftToken(token: String): Boolean {
    val request = Request.Builder().url("${AppConfig.BASE_URL}/api/v1/account/check")
        .header("Authorization", "Bearer $token").build()
    return Api.client.newCall(request).execute().use { it.isSuccessful }
}
