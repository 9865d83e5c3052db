package com.evvotec.player.data

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Identitat persistent.
 *
 * MAC virtual DERIVADA de l'ANDROID_ID, NO és una MAC real d'interfície: és la clau estable
 * del nostre backend. Local-admin (bytes[0] bit1 a 1) i unicast (bit0 a 0), perquè no topi
 * amb cap MAC real. SHA-256 ja mou tots els bits.
 */
class Identity(val mac: String, val secret: String, val platform: String) {

    companion object {
        fun of(context: Context, prefs: Prefs): Identity {
            // Sense ANDROID_ID (nul o en blanc) es fa servir l'identificador d'instal·lació desat.
            val androidId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID,
            )?.takeIf { it.isNotBlank() } ?: prefs.fallbackInstallId()
            // The first 6 digest bytes are kept, so the same ANDROID_ID always gives the same MAC.
            val mac = sha256("mac|$androidId").copyOf(6).let { b ->
                b[0] = ((b[0].toInt() or 0x02) and 0xFE).toByte()
                b.joinToString(":") { "%02x".format(it) }
            }
            val pm = context.packageManager
            // Order matters: a device reporting both features counts as firetv.
            val platform = when {
                pm.hasSystemFeature("amazon.hardware.fire_tv") -> "firetv"
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> "androidtv"
                else -> "android"
            }
            return Identity(mac, sha256("secret|$androidId").hex(), platform)
        }
    }
}
