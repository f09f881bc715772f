// Stand-in for Google's FCM service, which cannot be reached here; mints a stable random token kept
// in prefs.
package ru.garrato.familyassistant.stubs

import android.content.Context
import java.util.UUID

object FcmStandIn {
    @Synchronized
    fun token(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("fa_fcm_standin", Context.MODE_PRIVATE)
        return prefs.getString("token", null)
            ?: "standin-${UUID.randomUUID()}".also { prefs.edit().putString("token", it).commit() }
    }
}
