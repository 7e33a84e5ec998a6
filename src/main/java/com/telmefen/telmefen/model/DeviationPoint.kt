/*
 * Links one coordinate and its deviation to the closest SDK point, kept by both index and
 * coordinate.
 */
package com.telmefen.telmefen.model

import com.amap.api.maps.model.LatLng

data class DeviationPoint(
    val coordinate: LatLng,           
    val deviation: Double,            
    val originalIndex: Int,           
    val closestSDKIndex: Int,         
    val closestSDKCoordinate: LatLng  
)
