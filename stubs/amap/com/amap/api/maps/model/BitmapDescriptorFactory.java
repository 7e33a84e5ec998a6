// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_YELLOW = 60f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_BLUE = 240f;
    public static final float HUE_VIOLET = 270f;

    private BitmapDescriptorFactory() {}

    /** 默认标记：该色相的朴素水滴形图钉（圆头 + 尖底，白色圆心）。 */
    public static BitmapDescriptor defaultMarker(float hue) {
        int w = 40, h = 60;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 0.9f}));
        Path pin = new Path();
        pin.moveTo(w / 2f, h);
        pin.lineTo(3, w / 2f + 6);
        pin.lineTo(w - 3, w / 2f + 6);
        pin.close();
        canvas.drawPath(pin, paint);
        canvas.drawCircle(w / 2f, w / 2f, w / 2f - 1, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(w / 2f, w / 2f, w / 6f, paint);
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
