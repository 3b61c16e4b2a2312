package com.dalralix.barrieropen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_last_ask.*
import unnamed.SharedPreff

class LastAskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_last_ask)

        // The number picked from contacts (null without a mobile number) or typed in
        // EnterManuallyActivity (maybe empty).
        val number = intent.getStringExtra("phone")
        tv_last_ask.text = getString(R.string.last_ask, number ?: "")

        btn_confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (number.isNullOrEmpty()) {
                    Toast.makeText(this@LastAskActivity, getString(R.string.no_number), Toast.LENGTH_LONG).show()
                } else {
                    saveAndCall(number)
                }
            }
        })
    }

    private fun saveAndCall(number: String) {
        SharedPreff.init(this, "phone")
        SharedPreff.add("phone", number)
        // MainActivity starts afresh and dials the saved number, as on every later start.
        val i = Intent(this, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(i)
    }
}
