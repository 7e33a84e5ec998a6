/*
 * Formats a point's longitude as plain Double text for a label.
 */
package com.telmefen.telmefen.ui.map

import com.amap.api.maps.model.LatLng

internal object LongitudeLabel : (LatLng) -> CharSequence {
    override fun invoke(point: LatLng): CharSequence {
        return point.longitude.toString()
    }
}
