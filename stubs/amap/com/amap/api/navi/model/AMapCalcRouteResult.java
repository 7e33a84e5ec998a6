// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi.model;

/** 算路结果：errorCode 1 为成功。 */
public class AMapCalcRouteResult {
    private final int errorCode;

    public AMapCalcRouteResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
