/*
 * Hosts the login fragment as the whole content of the activity.
 */
package com.veltemex.m2eapp.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.home.LoginFragment

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment and a second replace would build another.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, LoginFragment()).commit()
        }
    }
}
