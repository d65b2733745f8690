/*
 * Builds one lazily created Retrofit client that posts an address and a new password as a form and
 * reads the server's JSON reply as a string map.
 */
package com.pridemex.api_playmatch.data.remote

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiService {
    @FormUrlEncoded
    @POST("actualizar_contrasena")
    fun actualizarContrasena(@Field("correo") correo: String, @Field("contrasena") contrasena: String): Call<Map<String, String>>
}

object RetrofitClient {
    // by default the developer's machine as the Android emulator sees it
    private const val DEFAULT_URL = "http://10.0.2.2:8080/"
    private var api: ApiService? = null

    /**
     * The api.url system property overrides the default, but it is read only on the first build
     * because the client is cached; callbacks are posted to the main thread.
     */
    fun getInstance(): ApiService = api ?: Retrofit.Builder()
        .baseUrl(System.getProperty("api.url") ?: DEFAULT_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(ApiService::class.java)
        .also { api = it }
}
