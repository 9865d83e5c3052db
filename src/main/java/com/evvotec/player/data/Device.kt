package com.evvotec.player.data

import java.security.MessageDigest

/** SHA-256 → bytes. */
internal fun sha256(text: String): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

/** Bytes → hex en minúscules. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
