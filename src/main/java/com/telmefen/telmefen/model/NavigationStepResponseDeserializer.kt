/*
 * Converts one JSON step object into a NavigationStepResponse. Each field is read on its own, and
 * any absent key, JSON null, wrong shape or conversion error becomes null for that field alone.
 * This way one bad field does not fail the whole step.
 */
package com.telmefen.telmefen.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * NavigationStepResponse 反序列化器
 * 处理 action 字段可能是字符串或数组的情况
 * 同时处理各字段可能缺失、为 null 或类型不符的情况（解析失败时取 null）
 */
class NavigationStepResponseDeserializer : JsonDeserializer<NavigationStepResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): NavigationStepResponse {
        // This call is outside any try, so a step that is not a JSON object, such as an array or a
        // null literal, makes asJsonObject throw and fails the whole deserialization.
        val jsonObject = json.asJsonObject
        
        // 处理 action 字段：可能是 String 或数组，数组时忽略
        val actionString = try {
            val actionElement = jsonObject.get("action")
            when {
                actionElement == null -> null
                actionElement.isJsonNull -> null
                // An action array such as ["左转"] is discarded rather than joined, so action
                // becomes null.
                actionElement.isJsonArray -> null
                actionElement.isJsonPrimitive -> actionElement.asString
                else -> null
            }
        } catch (e: Exception) {
            null
        }
        
        // 处理 polyline 字段：可能缺失或为 null
        val polylineString = try {
            // Unlike action, there is no array check here or for tolls. An array or object reaches
            // asString, which throws for those shapes except a one-element array, and the catch
            // then yields null.
            val polylineElement = jsonObject.get("polyline")
            when {
                polylineElement == null -> null
                polylineElement.isJsonNull -> null
                else -> polylineElement.asString
            }
        } catch (e: Exception) {
            null
        }
        
        // 处理 assistant_action 字段：可能缺失或为 null
        val assistantActionString = try {
            val assistantActionElement = jsonObject.get("assistant_action")
            when {
                assistantActionElement == null -> null
                assistantActionElement.isJsonNull -> null
                assistantActionElement.isJsonArray -> null  // 如果是数组，忽略它（assistant_action 应该是字符串）
                assistantActionElement.isJsonPrimitive -> assistantActionElement.asString
                else -> null
            }
        } catch (e: Exception) {
            null
        }
        
        // 处理 tolls 字段：可能缺失或为 null
        val tollsString = try {
            val tollsElement = jsonObject.get("tolls")
            when {
                tollsElement == null -> null
                tollsElement.isJsonNull -> null
                else -> tollsElement.asString
            }
        } catch (e: Exception) {
            null
        }
        
        return NavigationStepResponse(
            instruction = try {
                // takeIf removes JSON null before asString, which would throw on it. A missing key
                // already gives null from get and ends the chain.
                jsonObject.get("instruction")?.takeIf { !it.isJsonNull }?.asString
            } catch (e: Exception) {
                null
            },
            road = try {
                jsonObject.get("road")?.takeIf { !it.isJsonNull }?.asString
            } catch (e: Exception) {
                null
            },
            distance = try {
                // distance keeps its JSON type: 500 comes back as a Number, "500" as a String, and
                // a boolean, array or object as null.
                jsonObject.get("distance")?.takeIf { !it.isJsonNull }?.let { element ->
                    when {
                        element.isJsonPrimitive -> {
                            val prim = element.asJsonPrimitive
                            when {
                                prim.isNumber -> prim.asNumber
                                prim.isString -> prim.asString
                                else -> null
                            }
                        }
                        else -> null
                    }
                }
            } catch (e: Exception) {
                null
            },
            action = actionString,
            assistantAction = assistantActionString,
            polyline = polylineString,
            tolls = tollsString
        )
    }
}
