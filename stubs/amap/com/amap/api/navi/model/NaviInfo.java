// Stand-in for the AMap SDK (高德地图 SDK 替身): its map renderer and navigation engine are native
// Android-ARM code and its servers can't be reached here, so this plain version is written from the
// app's own calls.
package com.amap.api.navi.model;

/** 导航信息：当前/下一道路名，全程剩余距离（米）与时间（秒），当前段剩余距离（米）。 */
public class NaviInfo {
    private final String currentRoadName;
    private final String nextRoadName;
    private final int pathRetainDistance;
    private final int pathRetainTime;
    private final int curStepRetainDistance;

    public NaviInfo(String currentRoadName, String nextRoadName, int pathRetainDistance, int pathRetainTime,
            int curStepRetainDistance) {
        this.currentRoadName = currentRoadName;
        this.nextRoadName = nextRoadName;
        this.pathRetainDistance = pathRetainDistance;
        this.pathRetainTime = pathRetainTime;
        this.curStepRetainDistance = curStepRetainDistance;
    }

    public String getCurrentRoadName() {
        return currentRoadName;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    public int getPathRetainDistance() {
        return pathRetainDistance;
    }

    public int getPathRetainTime() {
        return pathRetainTime;
    }

    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }
}
