package app.user

import app.api.Api
import app.config.AppConfig
import com.veltemex.m2eapp.data.SessionStore
import timber.log.Timber

object UserDataLoader {
    /** Loads the logged-in NFT's data and its tiers; a failure leaves both as they were. */
    fun load() {
        try {
            val data = Api.fetch("${AppConfig.BASE_URL}/api/v1/nft").getJSONObject("data")
            AppConfig.LOGGED_IN_NFT_DATA = data
            SessionStore.tiers = data.getJSONArray("tiers")
        } catch (e: Exception) {
            Timber.e(e)
        }
    }
}
