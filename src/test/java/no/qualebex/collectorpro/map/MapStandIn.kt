/*
 * create puts proxies into the two factory classes through their zza setters and returns a
 * GoogleMap over a dynamic proxy of IGoogleMapDelegate, where only addMarker gets a real answer, a
 * marker proxy built by marker. Every proxy goes through proxy, which answers equals, hashCode and
 * toString by identity and, when the given answer is null, falls back to a default chosen by
 * return type. Marker ids come from one counter held by the object, so ids stay distinct across
 * maps in the same JVM.
 */
package no.qualebex.collectorpro.map

import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * A stand-in for the Google map, which Play services renders and Robolectric cannot load:
 * a GoogleMap whose markers keep their position and id, and icon and camera factories that answer
 * with plain wrappers. Everything else the map is told is accepted and ignored.
 */
object MapStandIn {

    fun create(): GoogleMap {
        // Done before the map is returned, so factory calls made while markers are drawn reach
        // these proxies.
        BitmapDescriptorFactory.zza(proxy(zzi::class.java) { _, _ -> null })
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { _, _ -> null })
        return GoogleMap(proxy(IGoogleMapDelegate::class.java) { method, args ->
            if (method.name == "addMarker") marker(args!![0] as MarkerOptions) else null
        })
    }

    /**
     * Never reset, so the first marker of a run is m0, the next m1, and so on.
     */
    private var markers = 0

    private fun marker(options: MarkerOptions): zzx {
        val id = "m${markers++}"
        var position = options.position
        return proxy(zzx::class.java) { method, args ->
            when {
                // A getter returning LatLng gives back the last position set; a setter taking a
                // single LatLng replaces it.
                method.returnType == LatLng::class.java -> position
                method.returnType == String::class.java -> id
                args?.singleOrNull() is LatLng -> { position = args[0] as LatLng; null }
                else -> null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (Method, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "equals" -> self === args!![0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                else -> answer(method, args) ?: when (method.returnType) {
                    // Primitive return types need a value, because a null returned from a proxy
                    // for a primitive result throws a NullPointerException.
                    IObjectWrapper::class.java -> ObjectWrapper.wrap(Any())
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as T
}
