// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi;

/** 导航视图选项：夜间模式；自动昼夜开启时按时间切换（19:00–7:00 为夜间），不看 naviNight。 */
public class AMapNaviViewOptions {
    private boolean naviNight;
    private boolean autoNaviViewNightMode;

    public void setNaviNight(boolean naviNight) {
        this.naviNight = naviNight;
    }

    public boolean isNaviNight() {
        return naviNight;
    }

    public void setAutoNaviViewNightMode(boolean auto) {
        autoNaviViewNightMode = auto;
    }

    public boolean isAutoNaviViewNightMode() {
        return autoNaviViewNightMode;
    }
}
