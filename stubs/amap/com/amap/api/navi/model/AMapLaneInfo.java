// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi.model;

/** 只在 AMapNaviListener 的签名里出现；此替身的引擎从不报告它。 */
public class AMapLaneInfo {}
