/*
 * Compose screen where the user sets a new password for the account identified by `correo`. Two
 * password fields, their show/hide toggles and a loading flag live in local remembered state. On
 * save, the inputs are checked locally, then sent through `RetrofitClient` with an asynchronous
 * `enqueue`. The callback clears the loading flag and either calls `onSuccess` or shows the
 * server's message in a Toast, while `onBack` lets the user leave at any time.
 */
package com.pridemex.api_playmatch.ui.screens.recuperar

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridemex.api_playmatch.data.remote.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Composable
fun RecoverNewPasswordScreen(correo: String, onSuccess: () -> Unit, onBack: () -> Unit) {
    // Captured once here so the asynchronous Retrofit callbacks below can show Toasts without
    // reading composition locals themselves.
    val context = LocalContext.current
    // Held with `remember`, so the typed values survive recomposition but not a configuration
    // change that recreates the composition.
    var pass1 by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    var visible1 by remember { mutableStateOf(false) }
    var visible2 by remember { mutableStateOf(false) }
    // Set true just before the request and reset in both `onResponse` and `onFailure`, so the
    // spinner disappears whichever way the call ends.
    var loading by remember { mutableStateOf(false) }

    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0D1B2A), Color(0xFF1B263B)))),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.padding(start = 32.dp, top = 60.dp, end = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Nueva contraseña", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
            Text("Ingresa tu nueva contraseña para:\n$correo", color = Color.LightGray)

            OutlinedTextField(
                value = pass1, onValueChange = { pass1 = it },
                label = { Text("Nueva contraseña") },
                trailingIcon = {
                    IconButton(onClick = { visible1 = !visible1 }) {
                        // The icon shows the action a tap would take: when the text is visible it
                        // offers VisibilityOff to hide it again.
                        Icon(if (visible1) Icons.Default.VisibilityOff else Icons.Default.Visibility, null, tint = Color.White)
                    }
                },
                visualTransformation = if (visible1) VisualTransformation.None else PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(), colors = fieldColors()
            )
            OutlinedTextField(
                value = pass2, onValueChange = { pass2 = it },
                label = { Text("Confirmar contraseña") },
                trailingIcon = {
                    IconButton(onClick = { visible2 = !visible2 }) {
                        Icon(if (visible2) Icons.Default.VisibilityOff else Icons.Default.Visibility, null, tint = Color.White)
                    }
                },
                visualTransformation = if (visible2) VisualTransformation.None else PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(), colors = fieldColors()
            )

            Button(
                onClick = {
                    if (pass1.isEmpty() || pass2.isEmpty()) { Toast.makeText(context, "Completa todos los campos", Toast.LENGTH_SHORT).show(); return@Button }
                    if (pass1 != pass2) { Toast.makeText(context, "Las contraseñas no coinciden", Toast.LENGTH_SHORT).show(); return@Button }
                    loading = true
                    RetrofitClient.getInstance().actualizarContrasena(correo, pass1)
                        .enqueue(object : Callback<Map<String, String>> {
                            // Retrofit on Android delivers this callback on the main thread, so
                            // writing Compose state and showing Toasts here needs no thread
                            // switch.
                            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                                loading = false
                                // Success requires the body map to hold the string "true" under
                                // "success". A null body, such as from a non-2xx reply, falls to
                                // the else branch. For example, {"success":"false","message":"X"}
                                // shows "X", and a body without "message" shows "Error".
                                if (response.body()?.get("success") == "true") {
                                    Toast.makeText(context, "Contraseña actualizada", Toast.LENGTH_LONG).show(); onSuccess()
                                } else Toast.makeText(context, response.body()?.get("message") ?: "Error", Toast.LENGTH_SHORT).show()
                            }
                            // Reached on network or conversion errors rather than on HTTP error
                            // codes. The Throwable's message is shown, which may print "null" when
                            // it has none.
                            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                                loading = false; Toast.makeText(context, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                            }
                        })
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
            ) {
                Text("Guardar contraseña", fontWeight = FontWeight.Bold)
            }

            // Shown below the button only while a request is in flight.
            if (loading) CircularProgressIndicator(color = Color.White)
            TextButton(onClick = onBack) { Text("← Volver al login", color = Color.LightGray) }
        }
    }
}

/**
 * Shared by both password fields so their text and border colours stay identical, with the same
 * green as the save button marking the focused border.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
    focusedBorderColor = Color(0xFF1DB954), unfocusedBorderColor = Color.Gray
)
