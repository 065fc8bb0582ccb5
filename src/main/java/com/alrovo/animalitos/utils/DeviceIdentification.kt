package com.alrovo.animalitos.utils

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object DeviceIdentification {
    private const val PREFS = "device_identification"
    private const val KEY_SEED = "seed"

    /**
     * Six bytes shaped like a MAC address, e.g. "3A:5F:00:C2:19:7E", derived from ANDROID_ID, or
     * from a random seed kept in prefs where the system gives none, so it stays the same across
     * starts.
     */
    fun getMacLikeId(context: Context): String {
        // ANDROID_ID may be null. The seed is then written with commit(), which is synchronous, so
        // a restart right after the first call still reads the same seed.
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).run {
                getString(KEY_SEED, null)
                    ?: UUID.randomUUID().toString().also { edit().putString(KEY_SEED, it).commit() }
            }
        // Only 6 of the 32 digest bytes are kept, so two different seeds can, rarely, give the
        // same id.
        return MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            .take(6).joinToString(":") { "%02X".format(it) }
    }
}
