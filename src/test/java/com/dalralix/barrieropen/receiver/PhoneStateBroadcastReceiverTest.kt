/*
 * Checks the app's phone-state receiver. A broadcast arrives while a call is off hook, then the
 * state drops to idle. The beep plays for a call to the saved barrier number, or for any call the
 * app marked with appOpened, and not for another number. Beeps are seen through the players
 * ShadowMediaPlayer reports as created and through appOpened, which each beep leaves false.
 */
package com.dalralix.barrieropen.receiver

import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.TelephonyManager
import com.dalralix.barrieropen.R
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PhoneStateBroadcastReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("phone", Context.MODE_PRIVATE)
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        // The saved number has spaces, while the numbers in the broadcasts do not.
        prefs.edit().putString("phone", "+48 600 100 200").commit()
        // The host's part: what a phone knows of the raw beep, and the player each create makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.bip}"),
                ShadowMediaPlayer.MediaInfo(200, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    // A call to the number is under way when the broadcast comes, then it ends; the main looper
    // runs up to the beep, never to the exit that follows it.
    private fun callEnds(number: String) {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // The number travels only in the broadcast's extra, and the call states set here carry
        // none.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("incoming_number", number))
        shadowOf(Looper.getMainLooper()).idle()
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
    }

    private fun assertBeeps() {
        // With a default of true, this check passes only if the flag is present and false, so the
        // beep writes it even when it was never set.
        assertFalse(prefs.getBoolean("appOpened", true))
        assertTrue(players.first().isPlaying)
    }

    @Test
    fun endedCallToTheBarrierBeeps() {
        // This number matches the saved "+48 600 100 200", so spacing does not decide the
        // comparison.
        callEnds("+48600100200")
        assertBeeps()
    }

    @Test
    fun endedCallOfTheAppBeepsWhateverTheNumber() {
        prefs.edit().putBoolean("appOpened", true).commit()
        callEnds("+48111222333")
        assertBeeps()
    }

    @Test
    fun endedCallToAnotherNumberStaysSilent() {
        callEnds("+48111222333")
        // With appOpened unset, another number creates no player at all, not merely a silent one.
        assertTrue(players.isEmpty())
    }
}
