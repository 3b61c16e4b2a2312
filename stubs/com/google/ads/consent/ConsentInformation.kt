// Stand-in for Google's consent SDK, which no registry here serves: only what the app calls.
// The status is kept in the app's own preferences. No consent server exists here, so an update
// answers with the kept status and the user's location counts as unknown.
package com.google.ads.consent

import android.content.Context

class ConsentInformation private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name)!!)
        set(value) = preferences.edit().putString("status", value.name).apply()

    val isRequestLocationInEeaOrUnknown = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    companion object {
        private var instance: ConsentInformation? = null

        // The app's one instance, bound to its application context.
        fun getInstance(context: Context): ConsentInformation {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: ConsentInformation(app).also { instance = it }
        }
    }
}
