// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.services.geocoder;

/** 正地理编码结果：只出现在 OnGeocodeSearchListener 的签名里，此替身不做正地理编码。 */
public class GeocodeResult {}
