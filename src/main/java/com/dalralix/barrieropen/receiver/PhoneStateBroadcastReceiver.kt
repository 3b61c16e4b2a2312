package com.dalralix.barrieropen.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.dalralix.barrieropen.R
import unnamed.SharedPreff

/**
 * Each broadcast registers a fresh listener for call-state changes; the listener keeps the
 * receiver's fields, including phoneNr and mContext, reachable until the call goes idle.
 */
class PhoneStateBroadcastReceiver : BroadcastReceiver() {
    var incomingNumber: String? = null
    private var prevState = 0
    private var phoneNr: String? = null
    private var mContext: Context? = null
    override fun onReceive(context: Context, intent: Intent) {
        val telephony = context
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val customPhoneListener = CustomPhoneStateListener()
        telephony.listen(
            customPhoneListener,
            PhoneStateListener.LISTEN_CALL_STATE
        )
        // Zbieramy dane o naszym połaczeniu.
        val bundle = intent.extras
        // The "incoming_number" extra is absent on some broadcasts, so phoneNr can be null, and
        // then newOpen is always false.
        phoneNr = bundle?.getString("incoming_number")
        Log.e("myLogs", "phoneNr: $phoneNr")
        mContext = context
    }

    // Custom klasa do obsugi zdarzen
    inner class CustomPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (incomingNumber != null && incomingNumber.isNotEmpty())

                this@PhoneStateBroadcastReceiver.incomingNumber = incomingNumber
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    Log.e("myLogs", "CALL_STATE_RINGING")
                    prevState = state


                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    Log.e("myLogs", "CALL_STATE_OFFHOOK")
                    prevState = state
                }
                TelephonyManager.CALL_STATE_IDLE -> {

                    Log.e("myLogs", "CALL_STATE_IDLE==>${this@PhoneStateBroadcastReceiver.incomingNumber}")

                    // This rebinds the shared SharedPreff singleton to the "phone" file. mContext
                    // must already be set by onReceive.
                    SharedPreff.init(mContext!!, "phone")
                    // The call is over, so this listener stops and listeners of past broadcasts don't pile up.
                    (mContext!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(this, PhoneStateListener.LISTEN_NONE)
                    val outCallApp: Boolean = SharedPreff.getBoolean("appOpened", false)
                    val phone: String? = SharedPreff.get("phone")
                    // Spaces are stripped only from the stored number, never from phoneNr. A
                    // missing key yields "false", not null.
                    val newOpen = phone!!.replace(Regex(" "), "") == phoneNr
                     // && binds tighter than ||, so a set appOpened flag alone enters the first
                     // branch, whatever prevState is. Only one branch runs.
                     if ((prevState == TelephonyManager.CALL_STATE_OFFHOOK) && newOpen || outCallApp ) {
                        prevState = state
                        //accepted call ,
                        SharedPreff.putBoolean("appOpened", false)
                        soundEndExit()
                    }
                    else if ((prevState == TelephonyManager.CALL_STATE_RINGING) && newOpen || outCallApp) {
                        prevState = state
                        //rejected or missed call
                        SharedPreff.putBoolean("appOpened", false)
                        soundEndExit()

                    }
                    else if ((prevState == TelephonyManager.CALL_STATE_IDLE) && newOpen|| outCallApp) {
                        prevState = state
                        soundEndExit()
                        //outgoing call
                        SharedPreff.putBoolean("appOpened", false)
                    }
                }
            }
        }
    }
  /**
   * This waits 2000 ms, plays the beep, then ends the whole process 1000 ms after playback starts.
   */
  private fun soundEndExit(){
      // play the beep after 2 seconds, then exit the process
        Handler(Looper.getMainLooper()).postDelayed({

          val mediaPlayer = MediaPlayer.create(
              mContext,
              R.raw.bip)

                mediaPlayer.setOnPreparedListener {
                mediaPlayer.start()
             // zamykamy aplikacje w 1 sekunde

                Handler(Looper.getMainLooper()).postDelayed({

                  // This kills the entire app process, not only this receiver.
                  System.exit(0)
              }, 1000)
        }}, 2000)
    }
}
