// Stand-in for Google's consent SDK, which no registry here serves: only what the app calls.
// The form is a plain dialog with the privacy URL and one button for each option asked for;
// Back closes it with no choice, and the kept status is reported.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

class ConsentForm private constructor(private val builder: Builder) {

    fun load() {
        builder.listener?.onConsentFormLoaded()
    }

    fun show() {
        val dialog = AlertDialog.Builder(builder.context)
                .setMessage(builder.privacyUrl.toString())
                .setOnCancelListener { builder.listener?.onConsentFormClosed(ConsentInformation.getInstance(builder.context).consentStatus, false) }
        if (builder.personalizedAds) {
            dialog.setPositiveButton("Personalised ads") { _, _ -> choose(ConsentStatus.PERSONALIZED) }
        }
        if (builder.nonPersonalizedAds) {
            dialog.setNegativeButton("Non-personalised ads") { _, _ -> choose(ConsentStatus.NON_PERSONALIZED) }
        }
        dialog.show()
        builder.listener?.onConsentFormOpened()
    }

    private fun choose(status: ConsentStatus) {
        ConsentInformation.getInstance(builder.context).consentStatus = status
        builder.listener?.onConsentFormClosed(status, false)
    }

    class Builder(internal val context: Context, internal val privacyUrl: URL) {
        internal var listener: ConsentFormListener? = null
        internal var personalizedAds = false
        internal var nonPersonalizedAds = false

        fun withListener(listener: ConsentFormListener) = apply { this.listener = listener }
        fun withPersonalizedAdsOption() = apply { personalizedAds = true }
        fun withNonPersonalizedAdsOption() = apply { nonPersonalizedAds = true }
        fun build() = ConsentForm(this)
    }
}
