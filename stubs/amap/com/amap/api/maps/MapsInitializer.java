// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.maps;

import android.content.Context;

/** 隐私合规与 Key 设置：此替身无需联网，照单接受。 */
public final class MapsInitializer {
    private MapsInitializer() {}

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {}

    public static void updatePrivacyAgree(Context context, boolean isAgree) {}

    public static void setApiKey(String key) {}
}
