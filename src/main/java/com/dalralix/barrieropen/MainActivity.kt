/*
 * Decides on launch whether to dial a saved number at once or let the user pick one to save. The
 * layout is set and the choice buttons are hidden, then a Dexter request for contacts, call and
 * phone-state permissions runs, and its callback picks the route. With a saved number and
 * CALL_PHONE granted, the callback places an ACTION_CALL and finishes. With every permission
 * granted it instead starts the consent check and reveals two buttons, one for the contact picker,
 * whose result returns through onActivityResult, and one for EnterManuallyActivity, and both end
 * by handing a number to LastAskActivity. Consent runs requestConsent, then formBuilder when
 * needed, then one of the two ad loaders.
 */
package com.dalralix.barrieropen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import java.net.URL
import kotlinx.android.synthetic.main.activity_main.*
import unnamed.SharedPreff

class MainActivity : AppCompatActivity() {
    private var form: ConsentForm? = null
    private var mAdView: AdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mAdView = findViewById(R.id.adView)

        // Kept hidden until the permission callback confirms all permissions, so no route can be
        // chosen before then.
        btn_set_manually.visibility = View.GONE
        btn_from_contacts.visibility = View.GONE

        myCheckPermissions()

        val progressBar = findViewById<ProgressBar>(R.id.google_progress_main)
        progressBar.indeterminateDrawable = FoldingCirclesDrawable(intArrayOf(Color.parseColor("#3090C0"), Color.parseColor("#48A8A8"), Color.parseColor("#D81B60"), Color.parseColor("#4ACC7E94")))
        progressBar.buildLayer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 333 is the request code the contact button uses; resultCode is not checked, so a
        // cancelled pick is skipped only when it delivers no data intent.
        if (requestCode == 333 && data != null) {
            //retrieved result and split contacts id
            val pattern = Regex("content://com.android.contacts/data/(\\d*)")
            // The picker returns a data-row URI, and its trailing digits are that row's _ID. If
            // the URI lacks this pattern, find returns null and the !! throws.
            val result = pattern.find(data.data.toString())!!.groupValues[1]

            // The row _ID from the URI goes into the parameter named contactId, and the query
            // matches it against Phone._ID with a TYPE_MOBILE filter, so picking a non-mobile
            // number yields null.
            val number: String? = getContactPhoneNumberByPhoneType(this, result.toLong(), Phone.TYPE_MOBILE)

            //here we have phone number

            sendDataInLastActivity(number)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun sendDataInLastActivity(info: String?) {
        val i = Intent(this, LastAskActivity::class.java)
        i.putExtra("phone", info)
        startActivity(i)
    }

    // finally getting extracted mPhone number from contact
    private fun getContactPhoneNumberByPhoneType(context: Context, contactId: Long, phoneType: Int): String? {
        var phone: String? = null

        // Both values are bound as selection arguments rather than joined into the SQL; for
        // example, ID 42 with TYPE_MOBILE binds "42" and "2".
        val whereConditions = Phone._ID + " = ?" + " and " + Phone.TYPE + " = ?"
        val whereValue = arrayOf(contactId.toString(), phoneType.toString())
        Log.d("myLogs", contactId.toString())

        // The !! throws if the provider returns no cursor; a null projection returns every column,
        // so NUMBER is found by name.
        val cursor = context.contentResolver
                .query(Phone.CONTENT_URI, null, whereConditions, whereValue, null)!!

        val numberIndex = cursor.getColumnIndexOrThrow(Phone.NUMBER)
        try {
            // Only the first row is read; since _ID names a single row at most one is expected,
            // and an empty cursor leaves phone null.
            if (cursor.moveToNext()) {
                phone = cursor.getString(numberIndex)
            }
        } finally {
            cursor.close()
        }

        return phone

    }

    /**
     * All three permissions go in one request; the listener runs after the user answers, or at
     * once if all were already granted.
     */
    private fun myCheckPermissions() {
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        // i first checking shared preferences value
                        // if it is not null (i mean "false")
                        // then i perform call
                        SharedPreff.init(this@MainActivity, "phone")
                        // The string "false" marks that no number is saved yet. Any other value is
                        // dialled straight away once CALL_PHONE is granted; without it the alert shows.
                        val number = SharedPreff.get("phone")
                        // CALL_PHONE is checked directly rather than through the report, so the
                        // direct-call route needs only that permission, not contacts or phone
                        // state.
                        if (number != "false" && ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            SharedPreff.putBoolean("appOpened", true)
                            val intentCall = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                            startActivity(intentCall)
                            finish()
                            fl_progress.visibility = View.VISIBLE
                            google_progress_main.visibility = View.VISIBLE
                        } else {
                            // Reached when no number is saved or CALL_PHONE is missing; the
                            // buttons and their listeners are set up only if all three permissions
                            // were granted.
                            if (report.areAllPermissionsGranted()) {
                                requestConsent()
                                btn_set_manually.visibility = View.VISIBLE
                                btn_from_contacts.visibility = View.VISIBLE
                                btn_from_contacts.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        val contactPickerIntent = Intent(
                                                Intent.ACTION_PICK,
                                                Phone.CONTENT_URI)
                                        // The picker browses Phone.CONTENT_URI, so it returns a
                                        // data-row URI that onActivityResult parses under request
                                        // code 333.
                                        startActivityForResult(contactPickerIntent, 333)
                                    }
                                })

                                btn_set_manually.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        val i = Intent(this@MainActivity, EnterManuallyActivity::class.java)
                                        startActivity(i)
                                    }

                                })
                            } else {
                                // With any permission denied, the buttons stay hidden and only the
                                // alert and a toast appear, leaving nothing to tap until the
                                // activity is created again.
                                alert.visibility = View.VISIBLE
                                Toast.makeText(this@MainActivity, getString(R.string.permission), Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?,
                                                                    token: PermissionToken?) {
                        // Continuing the token lets the system dialog appear again rather than
                        // cancelling the request; the toast shows alongside it.
                        token?.continuePermissionRequest()
                        Toast.makeText(this@MainActivity, "Permission didn't grant", Toast.LENGTH_LONG).show()
                    }

                }).check()
    }

    /**
     * The form offers both ad options and shows itself once its asynchronous load finishes; the
     * listener callbacks drive the rest.
     */
    private fun formBuilder() {
        val privacyUrl = URL("https://privacy-policy.example/boom_barrier.html")
        form = ConsentForm.Builder(this, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (!this@MainActivity.isFinishing) {
                            form?.show()
                        }
                    }



                    override fun onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    override fun onConsentFormClosed(
                            consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        // A null status, or UNKNOWN if the form closes without a choice, leads to
                        // non-personalized ads.
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> showPersonalizedAds()
                            ConsentStatus.NON_PERSONALIZED -> showNonPersonalizedAds()
                            else -> showNonPersonalizedAds()
                        }
                    }

                    override fun onConsentFormError(errorDescription: String?) {}
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()
        form?.load()
    }

    internal fun requestConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("pub-0000000000000000")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.
                if (consentInformation.isRequestLocationInEeaOrUnknown) {
                    when (consentStatus) {
                        ConsentStatus.PERSONALIZED -> showPersonalizedAds()
                        ConsentStatus.NON_PERSONALIZED -> showNonPersonalizedAds()
                        ConsentStatus.UNKNOWN -> formBuilder()
                    }
                } else {
                    showPersonalizedAds()
                }

            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // User's consent status failed to update.
            }
        })
    }

    private fun showPersonalizedAds() {
        val consentInformation = ConsentInformation.getInstance(this)
        // Persisting the status means EnterManuallyActivity later reads the same choice from
        // ConsentInformation.
        consentInformation.consentStatus = ConsentStatus.PERSONALIZED
        if (mAdView != null) {
            val adRequest = AdRequest.Builder().build()
            mAdView!!.loadAd(adRequest)
            mAdView!!.visibility = View.VISIBLE
        }
    }

    private fun showNonPersonalizedAds() {
        val consentInformation = ConsentInformation.getInstance(this)
        consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
        if (mAdView != null) {
            val extras = Bundle()
            extras.putString("npa", "1")

            val adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            mAdView!!.loadAd(adRequest)
            mAdView!!.visibility = View.VISIBLE
        }

    }
}
