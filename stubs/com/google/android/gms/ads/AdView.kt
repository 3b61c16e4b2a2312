// Stand-in for the AdMob SDK, which no registry here serves: no ad is fetched; once an ad is
// loaded the view shows a solid placeholder banner.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var request: AdRequest? = null
        private set

    fun loadAd(adRequest: AdRequest) {
        request = adRequest
        setBackgroundColor(Color.parseColor("#FFC107"))
    }
}
