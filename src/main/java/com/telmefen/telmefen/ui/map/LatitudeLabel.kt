/*
 * Formats a point's latitude as plain Double text for a label.
 */
package com.telmefen.telmefen.ui.map

import com.amap.api.maps.model.LatLng

internal object LatitudeLabel : (LatLng) -> CharSequence {
    override fun invoke(point: LatLng): CharSequence {
        return point.latitude.toString()
    }
}
