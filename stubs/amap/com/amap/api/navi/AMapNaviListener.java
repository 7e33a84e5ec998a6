// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;

/**
 * 导航回调。此替身的引擎报告：算路成功/失败（两种签名都报）、onStartNavi、onLocationChange、
 * onNaviInfoUpdate、模拟导航结束 onEndEmulatorNavi、GPS 导航到达 onArriveDestination；其余从不报告。
 */
public interface AMapNaviListener {
    void onInitNaviFailure();

    void onInitNaviSuccess();

    void onStartNavi(int type);

    void onTrafficStatusUpdate();

    void onLocationChange(AMapNaviLocation location);

    void onGetNavigationText(int type, String text);

    void onGetNavigationText(String text);

    void onEndEmulatorNavi();

    void onArriveDestination();

    void onCalculateRouteFailure(int errorInfo);

    void onReCalculateRouteForYaw();

    void onReCalculateRouteForTrafficJam();

    void onArrivedWayPoint(int wayPointIndex);

    void onGpsOpenStatus(boolean enabled);

    void onNaviInfoUpdate(NaviInfo naviInfo);

    void updateCameraInfo(AMapNaviCameraInfo[] cameras);

    void updateIntervalCameraInfo(AMapNaviCameraInfo camera, AMapNaviCameraInfo times, int distance);

    void onServiceAreaUpdate(AMapServiceAreaInfo[] infos);

    void showCross(AMapNaviCross cross);

    void hideCross();

    void showModeCross(AMapModelCross cross);

    void hideModeCross();

    void showLaneInfo(AMapLaneInfo[] laneInfos, byte[] laneBackgroundInfo, byte[] laneRecommendInfo);

    void showLaneInfo(AMapLaneInfo laneInfo);

    void hideLaneInfo();

    void onCalculateRouteSuccess(int[] ints);

    void notifyParallelRoad(int parallelRoadType);

    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos);

    void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info);

    void updateAimlessModeStatistics(AimLessModeStat info);

    void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info);

    void onPlayRing(int type);

    void onCalculateRouteSuccess(AMapCalcRouteResult result);

    void onCalculateRouteFailure(AMapCalcRouteResult result);

    void onNaviRouteNotify(AMapNaviRouteNotifyData routeNotifyData);

    void onGpsSignalWeak(boolean hasWeak);
}
