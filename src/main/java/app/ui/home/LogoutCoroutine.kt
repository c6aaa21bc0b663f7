package app.ui.home

import android.content.Intent
import app.data.SessionStore
import app.data.prefs
import com.veltemex.m2eapp.ui.activities.LoginActivity
import da.e_2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import z9.r
import z9.s_2
import z9.u_2
import z9.w_2

object LogoutCoroutine {
    suspend inline operator fun invoke(success: Ref.BooleanRef, fragment: HomeFragment) {
        val token = SessionStore.authToken
        var loggedOut = false
        try {
            val clientBuilder = s_2().a()
            clientBuilder.b()
            clientBuilder.c()
            val logoutClient = s_2(clientBuilder)
            val json = JSONObject()
            val mediaType = r.c.a("application/json; charset=utf-8")
            val body = w_2.a.a(json.toString(), mediaType)
            val request = u_2.a_2().run {
                f("https://backend.example/api/v1/account/logout")
                a("Bearer $token")
                d("POST", body)
                b()
            }
            e_2(logoutClient, request, false).d().run {
                qa.a_2.a.a(" RESP CODE logout= " + t + " | " + s + " >>" + w?.j())
                // loggedOut is true only for a successful response with status 200; any exception
                // leaves it false.
                if (j() && t == 200) {
                    loggedOut = true
                }
            }
        } catch (e: Exception) {
            qa.a_2.a.b(e)
        }
        // The stored NFT code and token are cleared whatever the server answered.
        success.element = loggedOut
        val spEditor = prefs.edit()
        spEditor.putString("nftCode", "")
        spEditor.putString("apiNftToken", "")
        spEditor.apply()
        // Starting the login screen runs on the main thread.
        withContext(Dispatchers.Main) {
            NavigateToLoginCoroutine(fragment)
        }
    }

    object NavigateToLoginCoroutine {

        suspend inline operator fun invoke(fragment: HomeFragment) {
            fragment.apply {
                startActivity(Intent(activity, LoginActivity::class.java))
                // Finishing the current activity leaves only the login screen open.
                activity?.finish()
            }
        }
    }
}
