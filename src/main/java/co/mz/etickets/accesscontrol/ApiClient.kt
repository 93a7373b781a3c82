/*
 * Provides a single ApiService, built by Retrofit the first time api is read, that resolves
 * endpoint paths against BASE_URL and converts JSON with Gson.
 */
package co.mz.etickets.accesscontrol

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private const val BASE_URL = "https://www.bilheteira-api.example/api/etickets-pro/v1/"

    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
