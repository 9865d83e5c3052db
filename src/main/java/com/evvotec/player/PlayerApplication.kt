package com.evvotec.player

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import okhttp3.Call
import okhttp3.OkHttpClient

/**
 * The application. Images load through Coil on the client that AppViewModel is using now, so they
 * go through the account's proxy and send the app's user agent.
 */
class PlayerApplication : Application(), ImageLoaderFactory {

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .callFactory(Call.Factory { request ->
            httpProvider().newCall(request.newBuilder().header("User-Agent", userAgent).build())
        })
        .build()

    companion object {
        /** Set by AppViewModel: the client in use now (rebuilt when the proxy changes). */
        lateinit var httpProvider: () -> OkHttpClient
        var userAgent: String = ""
    }
}
