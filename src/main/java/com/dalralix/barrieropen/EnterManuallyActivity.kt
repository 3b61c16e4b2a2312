/*
 * Collects a hand-typed phone number and passes it to LastAskActivity as the "phone" extra. On
 * creation it loads a personalized or non-personalized banner according to the consent status
 * already stored by ConsentInformation. It then schedules the soft keyboard and enables the up
 * arrow. The save button reads the field when clicked, so whatever it holds then, an empty string
 * included, is what gets sent.
 */
package com.dalralix.barrieropen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import kotlinx.android.synthetic.main.activity_enter_manually.*

class EnterManuallyActivity : AppCompatActivity() {

    private var mAdView: AdView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_manually)

        mAdView = findViewById(R.id.adView)

        //checking user consent
        val consentInformation = ConsentInformation.getInstance(this)
        val consentStatus = consentInformation.consentStatus
        // Only the stored status is read, with no network check; UNKNOWN falls into the else
        // branch, so personalized ads load only after an explicit PERSONALIZED choice.
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> showPersonalizedAds()
            ConsentStatus.NON_PERSONALIZED -> showNonPersonalizedAds()
            else -> showNonPersonalizedAds()
        }

        showSoftKeyBoard()

        backArrow()

        // после нажатия на кнопку передаём введённый номер в LastAskActivity
        btn_save_phone_number.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendDataInLastActivity(et_enter_manually.text.toString())
            }
        })
    }

    private fun showSoftKeyBoard() {
        val handler = Handler()
        // The 300 ms delay lets onCreate finish and the layout attach before the keyboard is
        // requested; the no-argument Handler posts to the looper of the thread running onCreate.
        handler.postDelayed(Runnable {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(et_enter_manually, InputMethodManager.SHOW_IMPLICIT)
        }, 300)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun backArrow() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.setDisplayShowTitleEnabled(false);
    }

    private fun sendDataInLastActivity(info: String) {
        val i = Intent(this, LastAskActivity::class.java)
        i.putExtra("phone", info)
        startActivity(i)
    }


    private fun showPersonalizedAds() {
        val consentInformation = ConsentInformation.getInstance(this)
        consentInformation.consentStatus = ConsentStatus.PERSONALIZED
        if (mAdView != null) {
            val adRequest = AdRequest.Builder().build()
            mAdView!!.loadAd(adRequest)
            mAdView!!.visibility = View.VISIBLE
        }
    }

    private fun showNonPersonalizedAds() {
        val consentInformation = ConsentInformation.getInstance(this)
        // Persisting NON_PERSONALIZED here also replaces an UNKNOWN status that came through the
        // else branch, so later reads of consentStatus see NON_PERSONALIZED.
        consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
        if (mAdView != null) {
            val extras = Bundle()
            // The npa extra set to "1" asks the AdMob adapter for non-personalized ads; otherwise
            // the request matches showPersonalizedAds.
            extras.putString("npa", "1")
            val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            mAdView!!.loadAd(adRequest)
            mAdView!!.visibility = View.VISIBLE
        }

    }
}
