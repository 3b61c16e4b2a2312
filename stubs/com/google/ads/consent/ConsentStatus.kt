// Stand-in for Google's consent SDK, which no registry here serves: only what the app calls.
package com.google.ads.consent

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
