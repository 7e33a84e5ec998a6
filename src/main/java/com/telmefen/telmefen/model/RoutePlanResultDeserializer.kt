/*
 * Builds a RoutePlanResult from Gson JSON one field at a time. Each field is parsed in its own
 * try/catch, so a missing or malformed field becomes false or null instead of failing the whole
 * object. Nested values (routePlanResponse and each navigation step) go back through the Gson
 * context, so adapters registered there still apply. Every stage writes Android log lines, and the
 * collected values are passed to the constructor at the end.
 */
package com.telmefen.telmefen.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * RoutePlanResult 的自定义反序列化器
 * 处理 navigationSteps 中的复杂 JSON 结构
 */
class RoutePlanResultDeserializer : JsonDeserializer<RoutePlanResult> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): RoutePlanResult {
        // The root must be a JSON object; this conversion sits outside any try, so a non-object
        // root throws out of deserialize.
        val jsonObject = json.asJsonObject
        
        // 解析基本字段
        val isSuccessOnPlanRoute = try {
            if (jsonObject.has("isSuccessOnPlanRoute")) {
                val element = jsonObject.get("isSuccessOnPlanRoute")
                // Several encodings count as true: true, any non-zero number, "TRUE" or "1"; 0,
                // "yes", JSON null, arrays and objects all give false.
                when {
                    element?.isJsonPrimitive == true -> {
                        val primitive = element.asJsonPrimitive
                        when {
                            primitive.isBoolean -> primitive.asBoolean
                            // asInt truncates, so 1.5 becomes 1 and yields true, while 0.5 becomes
                            // 0 and yields false.
                            primitive.isNumber -> primitive.asInt != 0
                            primitive.isString -> primitive.asString.equals("true", ignoreCase = true) || primitive.asString == "1"
                            else -> false
                        }
                    }
                    else -> false
                }
            } else {
                false // 默认值
            }
        } catch (e: Exception) {
            android.util.Log.e("RoutePlanResult", "解析 isSuccessOnPlanRoute 失败: ${e.message}")
            false // 默认值
        }
        android.util.Log.d("RoutePlanResult", "反序列化 isSuccessOnPlanRoute: $isSuccessOnPlanRoute")
        
        val routePlanResponse = try {
            if (jsonObject.has("routePlanResponse")) {
                // With Any as the target type, Gson chooses a generic form (maps, lists, doubles,
                // strings), so callers must inspect the runtime type.
                context.deserialize<Any>(jsonObject.get("routePlanResponse"), Any::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("RoutePlanResult", "解析 routePlanResponse 失败: ${e.message}")
            null // 避免崩溃，使用 null 作为默认值
        }
        android.util.Log.d("RoutePlanResult", "routePlanResponse 类型: ${routePlanResponse?.javaClass?.name}")
        
        // 解析 navigationSteps（允许为空）
        val navigationSteps = try {
            android.util.Log.d("RoutePlanResult", "检查 jsonObject 是否包含 navigationSteps: ${jsonObject.has("navigationSteps")}")
            if (jsonObject.has("navigationSteps")) {
                val element = jsonObject.get("navigationSteps")
                android.util.Log.d("RoutePlanResult", "navigationSteps 元素类型: ${element?.javaClass?.name}, isJsonArray=${element?.isJsonArray}, isJsonNull=${element?.isJsonNull}")
                
                // 确保 element 是 JsonArray 类型，避免 ClassCastException
                // element 可能是 JsonArray、JsonNull 或 null
                if (element != null && element.isJsonArray) {
                    val jsonArray = element.asJsonArray
                    android.util.Log.d("RoutePlanResult", "navigationSteps JsonArray 大小: ${jsonArray.size()}")
                    // 逐个反序列化数组元素
                    jsonArray.mapIndexed { index, stepElement ->
                        if (index < 3) { // 只打印前3个用于调试
                            android.util.Log.d("RoutePlanResult", "  Step[$index] JSON: ${stepElement.toString().take(200)}")
                        }
                        // If any single step fails to deserialize, the exception reaches the catch
                        // below and the whole list becomes null, not just that element.
                        context.deserialize<NavigationStepResponse>(stepElement, NavigationStepResponse::class.java)
                    }
                } else {
                    // 如果不是 JsonArray，返回 null
                    android.util.Log.w("RoutePlanResult", "navigationSteps 不是 JsonArray 或为 null")
                    null
                }
            } else {
                // 字段不存在，返回 null
                android.util.Log.w("RoutePlanResult", "jsonObject 不包含 navigationSteps 字段")
                null
            }
        } catch (e: Exception) {
            // 捕获所有异常，包括 ClassCastException，避免崩溃
            android.util.Log.e("RoutePlanResult", "解析 navigationSteps 失败: ${e.message}", e)
            null
        }
        android.util.Log.d("RoutePlanResult", "✅ navigationSteps 解析完成，数量: ${navigationSteps?.size ?: 0}")
        
        // 解析可选字段
        val canUseBaiDu = try {
            // A missing key gives null through ?.; a JSON null or non-primitive value makes
            // asBoolean throw, which is caught and also gives null.
            jsonObject.get("canUseBaiDu")?.asBoolean
        } catch (e: Exception) {
            null
        }
        
        val iosUri = try {
            // asString also accepts numeric primitives and returns their text, so 12 becomes "12".
            jsonObject.get("IOSURI")?.asString
        } catch (e: Exception) {
            null
        }
        
        val iosUri2 = try {
            jsonObject.get("IOSURI2")?.asString
        } catch (e: Exception) {
            null
        }
        
        val isSuccessOnPlanRouteForEvery = try {
            if (jsonObject.has("isSuccessOnPlanRouteForEvery")) {
                // getAsJsonArray throws if the value is not an array, and asBoolean can throw on a
                // bad element; either way the catch turns the whole list into null.
                jsonObject.getAsJsonArray("isSuccessOnPlanRouteForEvery")?.mapIndexed { _, elem ->
                    elem.asBoolean
                }
            } else {
                null
            }
        } catch (e: Exception) {
            android.util.Log.e("RoutePlanResult", "解析 isSuccessOnPlanRouteForEvery 失败: ${e.message}")
            null // 避免崩溃
        }
        
        val useTime = try {
            // Numbers are read as text here as well, so a distance of 1200 arrives as the string
            // "1200".
            jsonObject.get("useTime")?.asString
        } catch (e: Exception) {
            null
        }
        
        val distance = try {
            jsonObject.get("distance")?.asString
        } catch (e: Exception) {
            null
        }
        
        android.util.Log.d("RoutePlanResult", "反序列化完成 - isSuccess: $isSuccessOnPlanRoute, distance: $distance, time: $useTime")
        
        // Every field has been resolved to a value or null by this point, so construction itself
        // cannot fail on bad input.
        return RoutePlanResult(
            isSuccessOnPlanRoute = isSuccessOnPlanRoute,
            routePlanResponse = routePlanResponse,
            navigationSteps = navigationSteps,
            canUseBaiDu = canUseBaiDu,
            iosUri = iosUri,
            iosUri2 = iosUri2,
            isSuccessOnPlanRouteForEvery = isSuccessOnPlanRouteForEvery,
            useTime = useTime,
            distance = distance
        )
    }
}
