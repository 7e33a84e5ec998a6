// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控制器：保存相机（中心点、缩放级别）、标记和折线，以相机为中心按 Web Mercator 投影朴素绘制；
 * 处理点击、拖动、气泡和定位蓝点（定位来自系统 LocationManager）。
 */
public final class AMap {
    private static final String TAG = "AMap";
    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER
    };

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        /** 返回 true 表示已处理；false 时地图打开该标记的气泡。 */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng target = new LatLng(39.90923, 116.397428);
    private float zoom = 10f;

    private OnMapTouchListener touchListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private CancelableCallback pendingCallback;

    private Marker infoMarker;
    private View infoView;
    private BitmapDescriptor defaultIcon;

    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener locationListener = this::onLocationFix;

    private float downX, downY, lastX, lastY;
    private boolean moved, dragging;

    AMap(MapView view) {
        this.view = view;
    }

    // ========== 相机 ==========

    private final Runnable finishCamera = () -> {
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (cameraChangeListener != null) cameraChangeListener.onCameraChangeFinish(getCameraPosition());
        if (callback != null) callback.onFinish();
    };

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Moves the camera at once in this stub, unlike the real AMap, whose animateCamera animates to
     * the new position over time.
     */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /** 相机立即到位；变化结束（onCameraChangeFinish 和 callback.onFinish）随后在主线程报告。 */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        cancelPendingCamera();
        target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(3f, Math.min(20f, update.zoom));
        cameraMoved();
        pendingCallback = callback;
        handler.post(finishCamera);
    }

    private void cancelPendingCamera() {
        handler.removeCallbacks(finishCamera);
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) callback.onCancel();
    }

    private void cameraMoved() {
        view.invalidate();
        view.requestLayout();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(getCameraPosition());
    }

    // ========== 投影：以相机为中心的 Web Mercator，256dp 一块瓦片 ==========

    private double worldSize() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private double worldX(double lng) {
        return (lng + 180) / 360 * worldSize();
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    PointF toScreen(LatLng p) {
        return new PointF((float) (worldX(p.longitude) - worldX(target.longitude) + view.getWidth() / 2.0),
                (float) (worldY(p.latitude) - worldY(target.latitude) + view.getHeight() / 2.0));
    }

    LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double wx = worldX(target.longitude) + x - view.getWidth() / 2.0;
        double wy = worldY(target.latitude) + y - view.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360 - 180);
    }

    // ========== 覆盖物 ==========

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    /** 替身内部：Marker.remove() / Polyline.remove() 调用。 */
    public void removeOverlay(Object overlay) {
        if (overlay == infoMarker) hideInfoWindow(infoMarker);
        markers.remove(overlay);
        polylines.remove(overlay);
        view.invalidate();
    }

    /**
     * 替身内部：Marker.showInfoWindow() 调用。向 InfoWindowAdapter 要气泡视图（getInfoWindow，
     * 其次 getInfoContents，都没有时显示标题），作为 MapView 的子视图放在标记上方；同一时间只有一个气泡。
     */
    public void showInfoWindow(Marker marker) {
        hideInfoWindow(infoMarker);
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null && infoWindowAdapter != null) window = infoWindowAdapter.getInfoContents(marker);
        if (window == null) {
            if (marker.getTitle() == null) return;
            TextView title = new TextView(view.getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setBackgroundColor(Color.WHITE);
            title.setPadding(16, 8, 16, 8);
            window = title;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        infoMarker = marker;
        infoView = window;
        view.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 替身内部：Marker.hideInfoWindow() 调用。 */
    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != infoMarker) return;
        view.removeView(infoView);
        infoMarker = null;
        infoView = null;
    }

    /** 气泡底边居中对准标记图标的顶边。 */
    void placeInfoWindow() {
        if (infoView == null) return;
        Bitmap icon = iconOf(infoMarker);
        PointF p = toScreen(infoMarker.getPosition());
        int w = infoView.getMeasuredWidth();
        int h = infoView.getMeasuredHeight();
        int left = Math.round(p.x + (0.5f - infoMarker.getAnchorU()) * icon.getWidth() - w / 2f);
        int bottom = Math.round(p.y - infoMarker.getAnchorV() * icon.getHeight());
        infoView.layout(left, bottom - h, left + w, bottom);
    }

    private Bitmap iconOf(Marker marker) {
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) return marker.getIcon().getBitmap();
        if (defaultIcon == null) defaultIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        return defaultIcon.getBitmap();
    }

    // ========== 绘制 ==========

    void draw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        // 每 256dp 世界像素一条浅色网格线，拖动时能看出地图在动
        float step = 256 * view.getResources().getDisplayMetrics().density;
        float x0 = (float) -((worldX(target.longitude) - view.getWidth() / 2.0) % step);
        float y0 = (float) -((worldY(target.latitude) - view.getHeight() / 2.0) % step);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xFFDDD8CC);
        for (float x = x0; x < view.getWidth(); x += step) canvas.drawLine(x, 0, x, view.getHeight(), paint);
        for (float y = y0; y < view.getHeight(); y += step) canvas.drawLine(0, y, view.getWidth(), y, paint);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Each polyline is drawn as straight screen segments using only its colour and width; the
        // real AMap also honours options such as custom textures and dotted lines.
        for (Polyline polyline : polylines) {
            PolylineOptions options = polyline.getOptions();
            Path path = new Path();
            for (LatLng point : options.getPoints()) {
                PointF p = toScreen(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(options.getWidth());
            paint.setColor(options.getColor());
            canvas.drawPath(path, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        // The location dot here is always a fixed blue circle, and the style is read only for its
        // interval. The real AMap draws the style's icon and, depending on its location type, can
        // also move or rotate the camera to follow the position.
        if (myLocationEnabled && myLocation != null) {
            PointF p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 14f, paint);
            paint.setColor(0xFF1E88E5);
            canvas.drawCircle(p.x, p.y, 10f, paint);
        }
        for (Marker marker : markers) {
            Bitmap icon = iconOf(marker);
            PointF p = toScreen(marker.getPosition());
            canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                    p.y - marker.getAnchorV() * icon.getHeight(), null);
        }
    }

    // ========== 手势 ==========

    void notifyTouch(MotionEvent event) {
        if (touchListener != null) touchListener.onTouch(event);
    }

    /** 单击：标记（后加的在上）→ OnMarkerClickListener，否则 OnMapClickListener；拖动：平移相机。 */
    boolean onTouch(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only single-pointer taps and pans are handled in this stub; unlike the real AMap there
        // is no pinch or double-tap zoom, rotation or tilt, and every other action is consumed
        // with nothing done.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    moved = true;
                    dragging = uiSettings.isScrollGesturesEnabled();
                    if (dragging) cancelPendingCamera();
                }
                if (dragging) {
                    target = fromScreen(view.getWidth() / 2f - (x - lastX), view.getHeight() / 2f - (y - lastY));
                    cameraMoved();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    handler.post(finishCamera);
                } else if (!moved) {
                    Marker marker = markerAt(x, y);
                    if (marker != null) {
                        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) showInfoWindow(marker);
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(fromScreen(x, y));
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private Marker markerAt(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Bitmap icon = iconOf(marker);
            PointF p = toScreen(marker.getPosition());
            float left = p.x - marker.getAnchorU() * icon.getWidth();
            float top = p.y - marker.getAnchorV() * icon.getHeight();
            if (x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight()) return marker;
        }
        return null;
    }

    // ========== 定位蓝点 ==========

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** 开启时取各定位源最新的已知位置，并按样式的间隔持续接收系统定位。 */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            manager.removeUpdates(locationListener);
            return;
        }
        Location last = null;
        try {
            for (String provider : PROVIDERS) {
                if (!manager.getAllProviders().contains(provider)) continue;
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (last == null || fix.getTime() > last.getTime())) last = fix;
                manager.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0f, locationListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // 没有定位权限：和真 SDK 一样只是没有蓝点
            Log.w(TAG, "no location permission: " + e.getMessage());
        }
        if (last != null) {
            Location fix = last;
            handler.post(() -> onLocationFix(fix));
        }
    }

    public Location getMyLocation() {
        return myLocation;
    }

    private void onLocationFix(Location location) {
        if (!myLocationEnabled) return;
        myLocation = location;
        view.invalidate();
        if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
    }

    void destroy() {
        setMyLocationEnabled(false);
        handler.removeCallbacksAndMessages(null);
        pendingCallback = null;
    }

    // ========== 设置与监听 ==========

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }
}
