// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 导航引擎（单例）。算路：起点 → 途经点 → 终点 的直线段，每 ~10 米取一个点；
 * 导航：startNavi(2) 按模拟速度沿路线行驶，startNavi(1) 跟随系统 LocationManager 的定位。
 * 所有回调都在主线程。
 */
public class AMapNavi {
    private static final String TAG = "AMapNavi";
    private static final int GPS = 1;
    private static final int EMULATOR = 2;
    private static final long TICK_MS = 1000;
    private static final double SAMPLE_METERS = 10;
    private static final double ARRIVE_METERS = 20;
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    private static AMapNavi instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener gpsListener = this::onGpsFix;
    private int emulatorSpeed = 60;
    private int routeId;

    private AMapNaviPath naviPath;
    private int[] legEnds;

    // 正在行驶（或刚行驶完）的路线：坐标点的累计距离、每段终点的下标
    private AMapNaviPath drivingPath;
    private int[] drivingLegEnds;
    private double[] cumulative;
    private double travelled;
    private int naviType;
    private AMapNaviLocation carLocation;

    private AMapNavi(Context context) {
        this.context = context;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) instance = new AMapNavi(context.getApplicationContext());
        return instance;
    }

    /** 停止导航、清空监听并结束单例，下次 getInstance 得到新的实例。 */
    public static synchronized void destroy() {
        if (instance == null) return;
        instance.stopNavi();
        instance.listeners.clear();
        instance = null;
        AMapNaviView.refreshAll();
    }

    /** AMapNaviView 取当前实例用；没有时为 null。 */
    static synchronized AMapNavi current() {
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    public void setEmulatorNaviSpeed(int speed) {
        emulatorSpeed = speed;
    }

    public int getEmulatorNaviSpeed() {
        return emulatorSpeed;
    }

    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    // ========== 算路 ==========

    /**
     * 驾车算路（strategy 不影响这条直线路线）。成功时 naviPath 立即可读，onCalculateRouteSuccess 随后在主线程报告；
     * 缺起点或终点时报告 onCalculateRouteFailure 并返回 false。
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            handler.post(() -> {
                for (AMapNaviListener l : listeners) {
                    l.onCalculateRouteFailure(3);
                    l.onCalculateRouteFailure(new AMapCalcRouteResult(3));
                }
            });
            return false;
        }
        List<NaviLatLng> stops = new ArrayList<>();
        stops.add(from.get(0));
        if (wayPoints != null) stops.addAll(wayPoints);
        stops.add(to.get(0));

        List<NaviLatLng> coords = new ArrayList<>();
        coords.add(stops.get(0));
        int[] ends = new int[stops.size() - 1];
        double length = 0;
        for (int i = 1; i < stops.size(); i++) {
            NaviLatLng a = stops.get(i - 1), b = stops.get(i);
            double d = distance(a, b);
            int n = Math.max(1, (int) Math.ceil(d / SAMPLE_METERS));
            for (int k = 1; k <= n; k++) {
                coords.add(new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * k / n,
                        a.getLongitude() + (b.getLongitude() - a.getLongitude()) * k / n));
            }
            ends[i - 1] = coords.size() - 1;
            length += d;
        }
        naviPath = new AMapNaviPath(coords, (int) Math.round(length));
        legEnds = ends;
        if (naviType == 0) {
            drivingPath = null;
            carLocation = null;
        }
        int[] ids = {++routeId};
        handler.post(() -> {
            for (AMapNaviListener l : listeners) {
                l.onCalculateRouteSuccess(ids);
                l.onCalculateRouteSuccess(new AMapCalcRouteResult(1));
            }
        });
        AMapNaviView.refreshAll();
        return true;
    }

    // ========== 导航 ==========

    /** type 2 模拟导航，1 GPS 导航；沿最近一次算出的路线。 */
    public boolean startNavi(int type) {
        if (naviPath == null) return false;
        stopNavi();
        drivingPath = naviPath;
        drivingLegEnds = legEnds;
        List<NaviLatLng> coords = drivingPath.getCoordList();
        cumulative = new double[coords.size()];
        for (int i = 1; i < coords.size(); i++) cumulative[i] = cumulative[i - 1] + distance(coords.get(i - 1), coords.get(i));
        travelled = 0;
        naviType = type;
        for (AMapNaviListener l : listeners) l.onStartNavi(type);
        if (type == EMULATOR) handler.post(emulatorTick); else startGps();
        return true;
    }

    public void stopNavi() {
        handler.removeCallbacks(emulatorTick);
        if (naviType == GPS) ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
        naviType = 0;
    }

    private final Runnable emulatorTick = new Runnable() {
        @Override
        public void run() {
            double total = cumulative[cumulative.length - 1];
            boolean end = travelled >= total;
            report(Math.min(travelled, total), emulatorSpeed);
            if (end) {
                stopNavi();
                for (AMapNaviListener l : listeners) l.onEndEmulatorNavi();
                return;
            }
            travelled += emulatorSpeed / 3.6 * TICK_MS / 1000.0;
            handler.postDelayed(this, TICK_MS);
        }
    };

    private void startGps() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
                manager.requestLocationUpdates(provider, 0, 0f, gpsListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission: " + e.getMessage());
        }
        if (last != null) {
            Location fix = last;
            handler.post(() -> onGpsFix(fix));
        }
    }

    /** GPS 定位：取路线上最近的点作为行驶进度；离终点 20 米内即到达。 */
    private void onGpsFix(Location fix) {
        if (naviType != GPS) return;
        NaviLatLng here = new NaviLatLng(fix.getLatitude(), fix.getLongitude());
        List<NaviLatLng> coords = drivingPath.getCoordList();
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < coords.size(); i++) {
            double d = distance(here, coords.get(i));
            if (d < best) {
                best = d;
                nearest = i;
            }
        }
        report(cumulative[nearest], fix.hasSpeed() ? fix.getSpeed() * 3.6f : 0f);
        if (distance(here, drivingPath.getEndPoint()) <= ARRIVE_METERS) {
            stopNavi();
            for (AMapNaviListener l : listeners) l.onArriveDestination();
        }
    }

    /** 报告路线上距起点 at 米处的位置和导航信息；剩余时间按模拟速度估算。 */
    private void report(double at, float speed) {
        List<NaviLatLng> coords = drivingPath.getCoordList();
        int i = 0;
        while (i < coords.size() - 2 && cumulative[i + 1] < at) i++;
        NaviLatLng a = coords.get(i), b = coords.get(Math.min(i + 1, coords.size() - 1));
        double span = cumulative[Math.min(i + 1, coords.size() - 1)] - cumulative[i];
        double f = span > 0 ? Math.min(1, (at - cumulative[i]) / span) : 0;
        NaviLatLng position = new NaviLatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * f,
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * f);
        carLocation = new AMapNaviLocation(position, bearing(a, b), speed);

        int leg = 0;
        while (leg < drivingLegEnds.length - 1 && cumulative[drivingLegEnds[leg]] < at) leg++;
        double remain = cumulative[cumulative.length - 1] - at;
        // The current road name is always the fixed text "无名道路" in this stub, unlike the AMap
        // navigation engine, which reports the name of the road being driven.
        NaviInfo info = new NaviInfo("无名道路", leg < drivingLegEnds.length - 1 ? "途经点" + (leg + 1) : "目的地",
                (int) Math.round(remain), (int) Math.round(remain / (Math.max(1, emulatorSpeed) / 3.6)),
                (int) Math.round(cumulative[drivingLegEnds[leg]] - at));
        for (AMapNaviListener l : listeners) {
            l.onLocationChange(carLocation);
            l.onNaviInfoUpdate(info);
        }
        AMapNaviView.refreshAll();
    }

    /** AMapNaviView 绘制用：正在（或刚）行驶的路线，没有时为最近算出的路线。 */
    AMapNaviPath shownPath() {
        return drivingPath != null ? drivingPath : naviPath;
    }

    AMapNaviLocation carLocation() {
        return carLocation;
    }

    static double distance(NaviLatLng a, NaviLatLng b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static float bearing(NaviLatLng a, NaviLatLng b) {
        double dx = (b.getLongitude() - a.getLongitude()) * Math.cos(Math.toRadians(a.getLatitude()));
        double dy = b.getLatitude() - a.getLatitude();
        return (float) ((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360);
    }
}
