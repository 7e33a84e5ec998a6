// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public enum LineJoinType { LineJoinRound }

    public enum LineCapType { LineCapRound }

    private final List<LatLng> points = new ArrayList<>();
    private float width = 10f;
    private int color = Color.BLACK;
    private BitmapDescriptor customTexture;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) this.points.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** 大地线：此替身按直线段绘制。 */
    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    /** 此替身总是圆角连接。 */
    public PolylineOptions lineJoinType(LineJoinType type) {
        return this;
    }

    /** 此替身总是圆头端点。 */
    public PolylineOptions lineCapType(LineCapType type) {
        return this;
    }

    public PolylineOptions setCustomTexture(BitmapDescriptor texture) {
        customTexture = texture;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    /** 有纹理时取纹理左上角像素的颜色（纹理底色），否则取 color。 */
    public int getColor() {
        if (customTexture != null && customTexture.getBitmap() != null) {
            int c = customTexture.getBitmap().getPixel(0, 0);
            if (Color.alpha(c) != 0) return c;
        }
        return color;
    }
}
