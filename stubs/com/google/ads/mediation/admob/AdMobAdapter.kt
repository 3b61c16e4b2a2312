// Stand-in for the AdMob SDK, which no registry here serves: the app names this class only as the
// key of its network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
