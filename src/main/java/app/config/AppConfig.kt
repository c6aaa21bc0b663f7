package app.config

import org.json.JSONObject

object AppConfig {
    /** Where the backend answers; the tests and the start command point it at the stand-in. */
    @JvmField
    var BASE_URL: String = "http://127.0.0.1:8080"

    /** Server seconds less local seconds, set at startup. */
    var SERVER_TIME_OFFSET: Int = 0
    var LOGGED_IN_NFT_CODE: String = ""
    var LOGGED_IN_NFT_DATA: JSONObject? = null

    private var apiToken: String = ""

    fun setApiToken(token: String) {
        apiToken = token
    }

    fun accessToken(): String = apiToken

    /** The AES key that the backend shares for the login and step payloads. */
    fun encryptionKey(): String = "m2e7Q4xVb9LkT2wRz8NcP5dHs3FgJ6aY"
}
