// Stand-in for the AdMob SDK, which no registry here serves: a request keeps each network extras
// bundle under its adapter class.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) =
                apply { this.networkExtras[adapterClass] = networkExtras }

        fun build() = AdRequest(HashMap(networkExtras))
    }
}
