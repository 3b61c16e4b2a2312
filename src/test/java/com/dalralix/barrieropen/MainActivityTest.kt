/*
 * Exercises MainActivity as the launcher screen: Dexter's permission request and a refusal,
 * dialling a saved number at start, offering set-up when none is saved, turning a picked contact
 * into LastAskActivity's "phone" extra, and building the ad request from the kept consent.
 * Permissions are either granted before launch or answered by hand on the DexterActivity built
 * from the intent MainActivity started. Contacts come from an in-memory provider registered under
 * the contacts authority.
 */
package com.dalralix.barrieropen

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.ProgressBar
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable
import com.karumi.dexter.DexterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        // The package's launch intent starts the activity as the home screen would, and the !!
        // needs a launcher activity declared in the manifest.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    private fun launchWithAllPermissions(): MainActivity {
        // With all three permissions granted before setup, Dexter answers without starting
        // DexterActivity, so the next started activity is MainActivity's own next step.
        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE, READ_PHONE_STATE)
        return launch()
    }

    @Test
    fun startOpensTheScreenAndDexterAsksForThePermissions() {
        val main = launch()

        assertTrue(main.findViewById<ProgressBar>(R.id.google_progress_main).indeterminateDrawable is FoldingCirclesDrawable)
        val dexterIntent = shadowOf(app).nextStartedActivity
        assertEquals(DexterActivity::class.java.name, dexterIntent.component!!.className)
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, dexterIntent).setup()
        // Sorting hides Dexter's order. The expected list is already sorted, because CALL_PHONE
        // comes before both READ_ names and READ_CONTACTS comes before READ_PHONE_STATE.
        assertEquals(listOf(CALL_PHONE, READ_CONTACTS, READ_PHONE_STATE),
                shadowOf(dexter.get()).lastRequestedPermission.requestedPermissions.sorted())
        dexter.destroy()
    }

    @Test
    fun refusedPermissionShowsTheAlertAndToast() {
        val main = launch()
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(dexter).lastRequestedPermission

        // The results follow Dexter's own order, so refusing only the permission it asked second
        // is enough to bring up the alert, hide the contacts button and show the toast.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED))

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.alert).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_from_contacts).visibility)
        assertEquals(main.getString(R.string.permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startDialsTheSavedNumber() {
        val prefs = app.getSharedPreferences("phone", Context.MODE_PRIVATE)
        prefs.edit().putString("phone", "+48600100200").commit()

        val main = launchWithAllPermissions()

        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:+48600100200", call.dataString)
        assertTrue(main.isFinishing)
        // appOpened marks a call placed by the app, and the receiver test shows that this flag
        // makes the next ended call beep whatever the number.
        assertTrue(prefs.getBoolean("appOpened", false))
    }

    @Test
    fun savedNumberIsNotDialledWithoutTheCallPermission() {
        app.getSharedPreferences("phone", Context.MODE_PRIVATE).edit().putString("phone", "+48600100200").commit()
        // Only CALL_PHONE is withheld, so DexterActivity starts and its result refuses just that
        // permission, which leaves the saved number undialled.
        shadowOf(app).grantPermissions(READ_CONTACTS, READ_PHONE_STATE)
        val main = launch()
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        dexter.onRequestPermissionsResult(shadowOf(dexter).lastRequestedPermission.requestCode, arrayOf(CALL_PHONE), intArrayOf(PERMISSION_DENIED))

        assertFalse(main.isFinishing)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.alert).visibility)
    }

    @Test
    fun withoutNumberSetUpIsOfferedAndConsentAsked() {
        val main = launchWithAllPermissions()

        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_from_contacts).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_set_manually).visibility)
        // No number is saved and the consent status is UNKNOWN, so the latest dialog is the
        // consent form.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    class ContactsProvider : ContentProvider() {
        private val db = SQLiteDatabase.create(null)

        override fun onCreate(): Boolean {
            // data1 and data2 are the columns behind Phone.NUMBER and Phone.TYPE, so rows added
            // through those keys land in this table.
            db.execSQL("create table data (_id integer primary key, data1 text, data2 integer)")
            return true
        }

        /**
         * The uri is ignored, so every contacts uri reads this one table and the rows returned
         * depend only on the caller's selection.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
                db.query("data", projection, selection, selectionArgs, null, null, sortOrder)

        /**
         * The new row id is appended to the uri, so the first phone added is Data.CONTENT_URI/1
         * and the second is /2. These uris are later handed back as picked contacts.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("data", null, values))
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    private fun addPhone(number: String, type: Int): Uri {
        val row = ContentValues()
        row.put(Phone.NUMBER, number)
        row.put(Phone.TYPE, type)
        return app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, row)!!
    }

    @Test
    fun pickedContactHandsItsMobileNumberOn() {
        // The provider is registered before addPhone runs, because its inserts resolve through
        // this authority.
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        val mobile = addPhone("+48 600 100 200", Phone.TYPE_MOBILE)
        val home = addPhone("+48 22 100 20 30", Phone.TYPE_HOME)
        val main = launchWithAllPermissions()

        main.findViewById<View>(R.id.btn_from_contacts).performClick()

        val picker = shadowOf(main).nextStartedActivityForResult
        assertEquals(333, picker.requestCode)
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        assertEquals(Phone.CONTENT_URI, picker.intent.data)
        // One picker request is answered twice: the mobile row yields its number, and the home row
        // yields a null extra, which LastAskActivity refuses.
        for ((row, expected) in listOf(mobile to "+48 600 100 200", home to null)) {
            shadowOf(main).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(row))
            val ask = shadowOf(app).nextStartedActivity
            assertEquals(LastAskActivity::class.java.name, ask.component!!.className)
            assertEquals(expected, ask.getStringExtra("phone"))
        }
    }

    /**
     * Sets the kept status, launches, optionally acts on the consent dialog, then idles the looper
     * so the work its callbacks post can run. Returns the AdMob extras, or null when none were
     * added.
     */
    private fun adRequestFor(status: ConsentStatus, choice: ((AlertDialog) -> Unit)? = null): Bundle? {
        ConsentInformation.getInstance(app).consentStatus = status
        val main = launchWithAllPermissions()
        choice?.let {
            it(ShadowAlertDialog.getLatestAlertDialog())
            shadowOf(Looper.getMainLooper()).idle()
        }
        val adView = main.findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, adView.visibility)
        return adView.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)
    }

    @Test
    fun keptConsentDecidesTheAdRequest() {
        // Each call sets its own status first, so the first launch cannot leak into the second.
        assertNull(adRequestFor(ConsentStatus.PERSONALIZED))
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals("1", adRequestFor(ConsentStatus.NON_PERSONALIZED)!!.getString("npa"))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
    }

    @Test
    fun unknownConsentAsksWithTheFormAndKeepsTheChoice() {
        // getButton finds the negative button only if the app built the form with the
        // non-personalised option, and clicking it stores NON_PERSONALIZED.
        assertEquals("1", adRequestFor(ConsentStatus.UNKNOWN) { it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }!!.getString("npa"))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        // Closed with Back, no choice: no personalised ads.
        assertEquals("1", adRequestFor(ConsentStatus.UNKNOWN) { it.cancel() }!!.getString("npa"))
        // Cancelling reports the kept status without changing it, so a NON_PERSONALIZED status
        // here was written by MainActivity itself.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
    }
}
