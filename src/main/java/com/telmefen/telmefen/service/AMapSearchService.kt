/*
 * Wraps the AMap search SDK as a process-wide singleton that offers two suspend functions: keyword
 * POI search and reverse geocoding from coordinates to a LocationPoint. Each function builds an
 * SDK query, registers a one-off listener and starts the SDK's asynchronous call inside
 * suspendCancellableCoroutine. The listener's callback resumes the coroutine with the mapped
 * result. Errors are not thrown to callers: a non-1000 result code or a thrown exception is logged
 * and turned into an empty list or null. The only shared state is the singleton instance; each
 * call creates its own search object and listener.
 */
package com.telmefen.telmefen.service

import android.content.Context
import android.util.Log
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.telmefen.telmefen.model.LocationPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 高德地图搜索服务
 */
class AMapSearchService private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: AMapSearchService? = null

        fun getInstance(context: Context): AMapSearchService {
            return instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's, so the long-lived
                // singleton does not hold on to an Activity; the context passed on later calls is
                // ignored once the instance exists.
                instance ?: AMapSearchService(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * POI关键字搜索
     * @param keyword 搜索关键字
     * @param city 城市（默认"北京"）
     * @return POI列表
     */
    suspend fun searchPOI(keyword: String, city: String = "北京"): List<LocationPoint> = withContext(Dispatchers.IO) {
        // Bridges the SDK's callback API to a suspend call: the coroutine stays suspended until
        // onPoiSearched or the catch block calls resume.
        suspendCancellableCoroutine { continuation ->
            try {
                // Only the first page of at most 30 results is ever requested; no later pages are
                // fetched. The empty second argument leaves the POI category unrestricted.
                val query = PoiSearch.Query(keyword, "", city).apply {
                    pageSize = 30 // 每页返回30条
                    pageNum = 0   // 页码，从0开始
                }

                val poiSearch = PoiSearch(context, query)
                
                poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                        // Only rCode 1000 with a non-null result counts as success; a null pois
                        // list on success still yields an empty list rather than null.
                        if (rCode == 1000 && result != null) {
                            val pois = result.pois ?: emptyList()
                            val locationPoints = pois.map { poi ->
                                // 安全获取各个字段，处理 null 值
                                val title = poi.title ?: ""
                                val provinceName = poi.provinceName ?: ""
                                val cityName = poi.cityName ?: ""
                                val adName = poi.adName ?: ""
                                val snippet = poi.snippet ?: ""
                                
                                // 拼接省市区+详细地址
                                val fullAddress = "$provinceName$cityName$adName$snippet"
                                
                                LocationPoint(
                                    name = title,
                                    address = fullAddress,
                                    latitude = poi.latLonPoint?.latitude ?: 0.0,
                                    longitude = poi.latLonPoint?.longitude ?: 0.0
                                )
                            }
                            continuation.resume(locationPoints)
                        } else {
                            Log.e("AMapSearchService", "POI搜索失败，错误码: $rCode")
                            // Failure resumes with an empty list, so callers cannot tell "no
                            // matches" from an SDK error except through the log.
                            continuation.resume(emptyList())
                        }
                    }

                    // Required by the listener interface; this query only triggers onPoiSearched,
                    // so nothing is resumed here.
                    override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {
                        // 单个POI搜索回调，这里不需要实现
                    }
                })

                poiSearch.searchPOIAsyn()
                
            } catch (e: Exception) {
                Log.e("AMapSearchService", "POI搜索异常: ${e.message}")
                // Covers failures while building or starting the search. An exception here happens
                // before any callback could have resumed, so a single resume is enough.
                continuation.resume(emptyList())
            }
        }
    }

    /**
     * 逆地理编码（坐标转地址）
     * @param latitude 纬度
     * @param longitude 经度
     * @return 位置点信息
     */
    suspend fun reverseGeocode(latitude: Double, longitude: Double): LocationPoint? = withContext(Dispatchers.IO) {
        // Unlike searchPOI, a flag guards resume, because resuming a CancellableContinuation a
        // second time throws IllegalStateException.
        suspendCancellableCoroutine { continuation ->
            var isResumed = false

            try {
                val geocodeSearch = GeocodeSearch(context)

                geocodeSearch.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                        // Both the callback and the catch block check and set this flag, so at
                        // most one of them resumes.
                        if (isResumed) return // 防止重复回调
                        isResumed = true

                        Log.d("AMapSearchService", "逆地理编码回调 - rCode: $rCode, result: $result")

                        if (rCode == 1000 && result != null) {
                            val regeocodeAddress = result.regeocodeAddress
                            val formatAddress = regeocodeAddress?.formatAddress
                            val province = regeocodeAddress?.province
                            val city = regeocodeAddress?.city
                            val district = regeocodeAddress?.district
                            val township = regeocodeAddress?.township
                            val street = regeocodeAddress?.streetNumber?.street
                            val number = regeocodeAddress?.streetNumber?.number
                            val poiCount = regeocodeAddress?.pois?.size ?: 0
                            val aoiCount = regeocodeAddress?.aois?.size ?: 0

                            Log.d("AMapSearchService", """
                                逆地理编码结果:
                                - formatAddress: $formatAddress
                                - province: $province
                                - city: $city
                                - district: $district
                                - township: $township
                                - streetNumber: $street$number
                                - pois数量: $poiCount
                                - aois数量: $aoiCount
                            """.trimIndent())

                            // 打印AOI列表
                            regeocodeAddress?.aois?.forEachIndexed { index, aoi ->
                                Log.d("AMapSearchService", "  AOI[$index]: ${aoi.aoiName}, area=${aoi.aoiArea}")
                            }

                            // 打印POI列表（前5个）
                            regeocodeAddress?.pois?.take(5)?.forEachIndexed { index, poi ->
                                Log.d("AMapSearchService", "  POI[$index]: ${poi.title}, type=${poi.typeCode}, distance=${poi.distance}m")
                            }

                            // 选择地点名称：依次尝试 AOI、POI、格式化地址、街道、道路、乡镇、区县
                            val locationName = when {
                                // 1. 尝试使用 AOI（兴趣面，如商圈、小区、学校等）
                                !regeocodeAddress?.aois.isNullOrEmpty() &&
                                !regeocodeAddress!!.aois[0].aoiName.isNullOrEmpty() -> {
                                    Log.d("AMapSearchService", "使用AOI名称: ${regeocodeAddress.aois[0].aoiName}")
                                    regeocodeAddress.aois[0].aoiName
                                }
                                // 2. 尝试使用 POI（兴趣点，如餐厅、加油站等）
                                !regeocodeAddress?.pois.isNullOrEmpty() -> {
                                    // 优先选择类型编码以指定前缀开头的 POI
                                    val meaningfulPoi = regeocodeAddress!!.pois.firstOrNull { poi ->
                                        val typeCode = poi.typeCode.orEmpty()
                                        typeCode.startsWith("12") ||
                                        typeCode.startsWith("14") ||
                                        typeCode.startsWith("09") ||
                                        typeCode.startsWith("0601")
                                    }
                                    // Falls back to the nearest-listed POI, index 0, when no
                                    // typeCode matches.
                                    val selectedPoi = meaningfulPoi ?: regeocodeAddress.pois[0]
                                    Log.d("AMapSearchService", "使用POI名称: ${selectedPoi.title}, typeCode=${selectedPoi.typeCode}")
                                    selectedPoi.title
                                }
                                // 3. 尝试从 formatAddress 中提取地点名称
                                !formatAddress.isNullOrEmpty() -> {
                                    // removePrefix strips each part only if the string currently
                                    // starts with it. With province "P", city "C", district "D",
                                    // township "T" and street "S Rd", the address "PCDTS
                                    // Rd12号Park" becomes "S Rd12号Park". Then "12号Park" remains
                                    // after the street, and the regex leaves "Park".
                                    val extractedName = formatAddress
                                        .removePrefix(province ?: "")
                                        .removePrefix(city ?: "")
                                        .removePrefix(district ?: "")
                                        .removePrefix(township ?: "")
                                        .let { addr ->
                                            // 取街道名之后的部分并去掉开头的门牌号；若去掉后为空则保留该部分
                                            if (!street.isNullOrEmpty()) {
                                                val streetIndex = addr.indexOf(street)
                                                if (streetIndex >= 0) {
                                                    val afterStreet = addr.substring(streetIndex + street.length)
                                                    // Strips one leading run of digits and an optional
                                                    // 号. If nothing is left, as with "PCDTS Rd12号", the
                                                    // untrimmed tail "12号" is kept instead of an empty
                                                    // name.
                                                    val cleanedAfterStreet = Regex("^\\d+号?").replace(afterStreet, "")
                                                    cleanedAfterStreet.ifEmpty { addr.substring(streetIndex + street.length) }
                                                } else {
                                                    // The street is not in the remainder, so the whole
                                                    // prefix-stripped address is used.
                                                    addr
                                                }
                                            } else {
                                                addr
                                            }
                                        }
                                        .trim()

                                    // 如果提取的名称长度至少为2，使用它
                                    if (extractedName.length >= 2) {
                                        Log.d("AMapSearchService", "从formatAddress提取: $extractedName (原: $formatAddress)")
                                        extractedName
                                    } else {
                                        // 否则使用简化的地址（街道+号码）
                                        val streetName = (street ?: "") + (number ?: "")
                                        Log.d("AMapSearchService", "使用街道: $streetName")
                                        streetName.ifEmpty { formatAddress }
                                    }
                                }
                                // 4. 如果有街道信息，拼接街道和门牌号
                                !street.isNullOrEmpty() -> {
                                    val streetName = street + (number ?: "")
                                    Log.d("AMapSearchService", "使用街道: $streetName")
                                    streetName
                                }
                                // 5. 如果有道路信息
                                !regeocodeAddress?.roads.isNullOrEmpty() &&
                                !regeocodeAddress!!.roads[0].name.isNullOrEmpty() -> {
                                    // Only the first road is considered. An empty first road name
                                    // skips to township even if later roads have names.
                                    Log.d("AMapSearchService", "使用道路名称: ${regeocodeAddress.roads[0].name}")
                                    regeocodeAddress.roads[0].name
                                }
                                // 6. 尝试使用乡镇级别
                                !township.isNullOrEmpty() -> township
                                // 7. 尝试使用区县级别
                                !district.isNullOrEmpty() -> district
                                // 8. 最后兜底：使用格式化地址
                                else -> {
                                    // The branches above catch every non-empty formatAddress, so
                                    // in practice this branch yields null when township and
                                    // district are also empty.
                                    if (!formatAddress.isNullOrEmpty()) {
                                        formatAddress
                                    } else {
                                        null
                                    }
                                }
                            }

                            // 完整地址：如果formatAddress为空，拼接市、区县、乡镇、街道和门牌号
                            val fullAddress = when {
                                // With formatAddress empty, city "C", district null, township "",
                                // street "S" and number "9", nulls are dropped and empty strings
                                // filtered, giving "CS9". If every part is missing, the result is
                                // null.
                                !formatAddress.isNullOrEmpty() -> formatAddress
                                else -> listOfNotNull(city, district, township, street, number)
                                    .filter { it.isNotEmpty() }
                                    .takeIf { it.isNotEmpty() }
                                    ?.joinToString("")
                            }

                            // A successful reply with no usable name still resumes with null, so
                            // the caller sees the same result as a failure. When fullAddress is
                            // null, the name doubles as the address.
                            if (!locationName.isNullOrEmpty()) {
                                continuation.resume(
                                    LocationPoint(
                                        name = locationName,
                                        address = fullAddress ?: locationName,
                                        latitude = latitude,
                                        longitude = longitude
                                    )
                                )
                            } else {
                                Log.w("AMapSearchService", "逆地理编码成功但无有效地址信息")
                                continuation.resume(null)
                            }
                        } else {
                            // Any rCode other than 1000, or a null result, resumes with null after
                            // logging the code.
                            Log.e("AMapSearchService", "逆地理编码失败，错误码: $rCode")
                            continuation.resume(null)
                        }
                    }

                    // Required by the listener interface; a RegeocodeQuery only triggers
                    // onRegeocodeSearched.
                    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
                        // 正地理编码回调，这里不需要实现
                    }
                })

                val latLonPoint = LatLonPoint(latitude, longitude)
                // 500f is the search radius passed with the query, and GeocodeSearch.AMAP declares
                // the point's coordinate type.
                val query = RegeocodeQuery(latLonPoint, 500f, GeocodeSearch.AMAP)
                
                Log.d("AMapSearchService", "开始逆地理编码: lat=$latitude, lng=$longitude")
                // The listener must already be registered before this call, since the reply comes
                // only through the callback set above.
                geocodeSearch.getFromLocationAsyn(query)

            } catch (e: Exception) {
                Log.e("AMapSearchService", "逆地理编码异常: ${e.message}", e)
                // Skips resuming if the callback already did, which avoids the double-resume
                // exception.
                if (!isResumed) {
                    isResumed = true
                    continuation.resume(null)
                }
            }
        }
    }
}
