/*
 * Builds an OkHttp client with fixed timeouts and connection retries, optionally sent through a
 * proxy. A SOCKS5 proxy's credentials go through the JVM-wide Authenticator, and an HTTP proxy's
 * go through OkHttp's proxy authenticator. Each call with a SOCKS proxy or with no proxy replaces
 * that global authenticator.
 */
package com.evvotec.player.data

import java.net.Authenticator
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Credentials
import okhttp3.OkHttpClient

/** Builds OkHttp clients, optionally routed through a proxy. */
object Net {
    fun client(proxy: ProxyInfo?): OkHttpClient {
        val b = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        if (proxy != null) {
            // Only the exact lowercase string "socks5" selects SOCKS, and any other value means
            // HTTP.
            val type = if (proxy.type == "socks5") Proxy.Type.SOCKS else Proxy.Type.HTTP
            // An unresolved address leaves the DNS lookup to the proxy.
            b.proxy(Proxy(type, InetSocketAddress.createUnresolved(proxy.host, proxy.port)))
            if (type == Proxy.Type.SOCKS && proxy.username != null) {
                // SOCKS credentials go through the JVM-wide authenticator
                Authenticator.setDefault(object : Authenticator() {
                    override fun getPasswordAuthentication(): PasswordAuthentication? {
                        // Returns credentials only for the proxy host, or when no host is given.
                        if (!requestingHost.equals(proxy.host, true) && requestingHost != null) return null
                        return PasswordAuthentication(proxy.username, (proxy.password ?: "").toCharArray())
                    }
                })
            } else if (proxy.username != null) {
                // Returns null when the rejected request already had credentials, which stops
                // endless retries.
                b.proxyAuthenticator { _, response ->
                    if (response.request.header("Proxy-Authorization") != null) null
                    else response.request.newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(proxy.username, proxy.password ?: ""))
                        .build()
                }
            }
        } else {
            // Clears credentials left by an earlier SOCKS client.
            Authenticator.setDefault(null)
        }
        return b.build()
    }
}
