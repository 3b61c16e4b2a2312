/*
 * Checks EnterManuallyActivity when it is reached from MainActivity's manual button: it raises the
 * keyboard, hands the typed text to LastAskActivity and closes on Up. When it opens with no kept
 * consent, it still loads its banner, non-personalised.
 */
package com.dalralix.barrieropen

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EnterManuallyActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun typedNumberGoesToLastAsk() {
        // With all three permissions granted up front, MainActivity skips DexterActivity, so the
        // next started activity is the one the manual button opens.
        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE, READ_PHONE_STATE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_set_manually).performClick()
        val enter = Robolectric.buildActivity(EnterManuallyActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        // The keyboard is checked only after 300 ms of main-looper time, so the activity may raise
        // it up to that late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        enter.findViewById<EditText>(R.id.et_enter_manually).setText("600100200")
        enter.findViewById<View>(R.id.btn_save_phone_number).performClick()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(LastAskActivity::class.java.name, ask.component!!.className)
        assertEquals("600100200", ask.getStringExtra("phone"))

        shadowOf(enter).clickMenuItem(android.R.id.home)
        assertTrue(enter.isFinishing)
    }

    @Test
    fun unknownConsentFallsBackToNonPersonalisedAds() {
        // There is no intent, no permission and no kept consent, so the consent status reads as
        // UNKNOWN.
        val enter = Robolectric.buildActivity(EnterManuallyActivity::class.java).setup().get()

        val adView = enter.findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, adView.visibility)
        // "npa" set to "1" under the AdMobAdapter key marks the request as non-personalised, and
        // the next check shows that choice is also kept as the status.
        assertEquals("1", adView.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
    }
}
