/*
 * When a map camera move ends, shows the info window of the marker whose attached CameraPoint id
 * matches this camera.
 */
package com.telmefen.telmefen.ui.map

import com.amap.api.maps.AMap
import com.telmefen.telmefen.model.CameraPoint

class CameraFocusCallback internal constructor(private val fragment: MapMainFragment, private val camera: CameraPoint) : AMap.CancelableCallback {
    override fun onFinish() {
        val marker = fragment.cameraMarkers.find { (it.`object` as? CameraPoint)?.id == camera.id }
        marker?.showInfoWindow()
    }

    /**
     * A cancelled move still shows the window, exactly like onFinish.
     */
    override fun onCancel() {
        val marker = fragment.cameraMarkers.find { (it.`object` as? CameraPoint)?.id == camera.id }
        marker?.showInfoWindow()
    }
}
