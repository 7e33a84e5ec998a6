// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 导航视图：朴素地画出 AMapNavi 当前的路线、终点和车标，导航推进时随之刷新。
 * 车头朝上时车标在下方、地图随车头旋转；正北朝上时车标居中、车标随朝向旋转。夜间为深色背景。
 */
public class AMapNaviView extends FrameLayout {
    public static final int CAR_UP_MODE = 0;
    public static final int NORTH_UP_MODE = 1;
    /** 视图纵向显示的路面长度（米）。 */
    private static final float VIEW_METERS = 800f;

    private static final List<AMapNaviView> attached = new ArrayList<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int naviMode = CAR_UP_MODE;
    private AMapNaviViewOptions options = new AMapNaviViewOptions();

    public AMapNaviView(Context context) {
        this(context, null);
    }

    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Empty in this stub, whereas the AMap SDK's AMapNaviView needs these lifecycle calls to run
     * its native map view; here drawing only follows window attachment and invalidate().
     */
    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onSaveInstanceState(Bundle outState) {}

    public void setNaviMode(int mode) {
        naviMode = mode;
        invalidate();
    }

    public int getNaviMode() {
        return naviMode;
    }

    public AMapNaviViewOptions getViewOptions() {
        return options;
    }

    public void setViewOptions(AMapNaviViewOptions options) {
        this.options = options;
        invalidate();
    }

    static void refreshAll() {
        for (AMapNaviView view : attached) view.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        attached.remove(this);
        super.onDetachedFromWindow();
    }

    private boolean isNight() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return options.isAutoNaviViewNightMode() ? hour >= 19 || hour < 7 : options.isNaviNight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean night = isNight();
        canvas.drawColor(night ? 0xFF1B2230 : 0xFFEDEBE4);
        AMapNavi navi = AMapNavi.current();
        AMapNaviPath path = navi != null ? navi.shownPath() : null;
        if (path == null) return;
        AMapNaviLocation car = navi.carLocation();
        NaviLatLng center = car != null ? car.getCoord() : path.getStartPoint();
        float bearing = car != null ? car.getBearing() : 0f;
        boolean carUp = naviMode == CAR_UP_MODE;
        float scale = getHeight() / VIEW_METERS;
        float cx = getWidth() / 2f, cy = carUp ? getHeight() * 0.7f : getHeight() / 2f;

        canvas.save();
        canvas.translate(cx, cy);
        if (carUp) canvas.rotate(-bearing);
        // Instead of map tiles, the route is projected flat around the car, or around the route
        // start before any location. Each degree of longitude is 111320 m times cos(latitude),
        // each degree of latitude is 110540 m, and both are then multiplied by scale; a view 1600
        // px tall gives 2 px per metre.
        double metersPerLng = 111320 * Math.cos(Math.toRadians(center.getLatitude()));
        Path line = new Path();
        float x = 0, y = 0;
        for (NaviLatLng p : path.getCoordList()) {
            x = (float) ((p.getLongitude() - center.getLongitude()) * metersPerLng * scale);
            y = (float) (-(p.getLatitude() - center.getLatitude()) * 110540 * scale);
            if (line.isEmpty()) line.moveTo(x, y); else line.lineTo(x, y);
        }
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10 * density);
        paint.setColor(night ? 0xFF42A5F5 : 0xFF1E88E5);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE53935);
        canvas.drawCircle(x, y, 9 * density, paint);
        canvas.restore();

        // 车标：指向行驶方向的三角形
        canvas.save();
        canvas.translate(cx, cy);
        if (!carUp) canvas.rotate(bearing);
        Path arrow = new Path();
        arrow.moveTo(0, -16 * density);
        arrow.lineTo(11 * density, 12 * density);
        arrow.lineTo(0, 6 * density);
        arrow.lineTo(-11 * density, 12 * density);
        arrow.close();
        paint.setColor(night ? 0xFFFFFFFF : 0xFF0D47A1);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
