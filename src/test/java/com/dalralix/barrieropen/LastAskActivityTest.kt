/*
 * Drives LastAskActivity's confirm button with a given "phone" extra. A real number is written to
 * the "phone" preferences, the same file the prefs field reads, and MainActivity restarts in a
 * cleared task and dials it. A null or empty number only raises a toast.
 */
package com.dalralix.barrieropen

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LastAskActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("phone", Context.MODE_PRIVATE)

    private fun confirm(number: String?): LastAskActivity {
        // putExtra with a null String keeps the key with a null value, the case of a contact with
        // no mobile number.
        val intent = Intent(app, LastAskActivity::class.java).putExtra("phone", number)
        val ask = Robolectric.buildActivity(LastAskActivity::class.java, intent).setup().get()
        ask.findViewById<View>(R.id.btn_confirm).performClick()
        return ask
    }

    @Test
    fun confirmedNumberIsSavedAndDialled() {
        val ask = confirm("+48 600 100 200")

        assertTrue(ask.findViewById<TextView>(R.id.tv_last_ask).text.contains("+48 600 100 200"))
        assertEquals("+48 600 100 200", prefs.getString("phone", null))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Comparing the whole flags value also proves that no other flag is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        shadowOf(app).grantPermissions(READ_CONTACTS, CALL_PHONE, READ_PHONE_STATE)
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The saved text is dialled verbatim, spaces included.
        assertEquals("tel:+48 600 100 200", call.dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun missingOrEmptyNumberIsRefused() {
        // Both refused cases run in one test, and neither saves anything, so the preference check
        // still means something on the second pass.
        for (number in listOf(null, "")) {
            val ask = confirm(number)

            assertEquals(ask.getString(R.string.no_number), ShadowToast.getTextOfLatestToast())
            assertFalse(prefs.contains("phone"))
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
