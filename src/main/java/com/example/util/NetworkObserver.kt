/*
 * Reports whether the device has a default network. It gives this both as a one-off check and as a
 * flow of changes. The flow registers a default-network callback while it is collected and
 * unregisters it when collection stops.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

// Online means there is a default network: Android only makes a network with internet access
// the default one.
class NetworkObserver(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each collection registers its own callback, and nothing is emitted until that callback
     * fires.
     */
    fun isOnlineFlow(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    fun isCurrentlyOnline(): Boolean = connectivityManager.activeNetwork != null
}
