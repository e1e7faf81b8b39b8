// Stand-in for the members of Google Play services' fused location API (play-services-location)
// that GpsService calls. On a phone the Google Play services app does this work; it is absent
// here, so this hands each request on to Android's own LocationManager GPS provider.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long) {
    /**
     * Priority, setMaxUpdateDelayMillis and setWaitForAccurateLocation are dropped here, though
     * Play services uses them. Only the minimum update interval, which defaults to intervalMillis,
     * reaches LocationManager.
     */
    class Builder(priority: Int, intervalMillis: Long) {
        private var minimo = intervalMillis
        fun setMinUpdateIntervalMillis(ms: Long) = apply { minimo = ms }
        fun setMaxUpdateDelayMillis(ms: Long) = this
        fun setWaitForAccurateLocation(esperar: Boolean) = this
        fun build() = LocationRequest(minimo)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(r: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val gerente = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val ouvintes = HashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(req: LocationRequest, callback: LocationCallback, looper: Looper) {
        removeLocationUpdates(callback)
        val ouvinte = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        ouvintes[callback] = ouvinte
        gerente.requestLocationUpdates(LocationManager.GPS_PROVIDER, req.minUpdateIntervalMillis, 0f, ouvinte, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        ouvintes.remove(callback)?.let { gerente.removeUpdates(it) }
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
