/*
 * Shows the new-password screen for the intent's address and closes the activity on success or on
 * back.
 */
package com.pridemex.api_playmatch

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pridemex.api_playmatch.ui.screens.recuperar.RecoverNewPasswordScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty address.
        val correo = intent.getStringExtra("correo") ?: ""
        setContent {
            RecoverNewPasswordScreen(correo, onSuccess = { finish() }, onBack = { finish() })
        }
    }
}
