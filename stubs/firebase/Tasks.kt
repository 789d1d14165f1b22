// Stand-in for Google Play services' Task API (com.google.android.gms.tasks), the type Firebase
// Messaging hands its token out as. It holds only what the app calls: addOnSuccessListener and
// addOnFailureListener. A stand-in task is made already complete (the token needs no server), and
// each listener is called on the main looper, as the real Task does for listeners added without an
// executor.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

/** Either a result or an exception; a listener of the matching kind hears it once. */
class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) onMain { listener.onSuccess(result as T) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { e -> onMain { listener.onFailure(e) } }
        return this
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal companion object {
        fun <T> forResult(result: T) = Task(result, null)
        fun <T> forException(e: Exception) = Task<T>(null, e)
    }
}
