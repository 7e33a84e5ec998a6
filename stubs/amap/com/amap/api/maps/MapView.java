// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 地图视图：在普通背景上用 Canvas 画出 AMap 的折线、标记和定位点；气泡是它的子视图。
 */
public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onSaveInstanceState(Bundle outState) {}

    /** 停止定位、丢弃未完成的相机回调。 */
    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.placeInfoWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.notifyTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return map.onTouch(event);
    }
}
