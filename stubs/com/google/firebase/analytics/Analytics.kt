// Stand-in for Firebase Analytics, which no registry here serves: logs each event to Logcat and sends nothing.
package com.google.firebase.analytics

import android.util.Log

import com.google.firebase.Firebase

object FirebaseAnalytics

class ParametersBuilder {
    val params = LinkedHashMap<String, String>()

    fun param(key: String, value: String) {
        params[key] = value
    }
}

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics

fun FirebaseAnalytics.logEvent(name: String, block: ParametersBuilder.() -> Unit) {
    Log.i("FirebaseAnalytics", "$name ${ParametersBuilder().apply(block).params}")
}
