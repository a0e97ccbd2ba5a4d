/*
 * Turns a Gson element tree into plain Java values by calling deserialize again for each array
 * element and object member, so nesting of any depth comes back as nested lists and maps; typeOfT
 * and context are passed along unchanged and never consulted.
 */
package com.elravo.kingdom.seventeenbullets;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON into plain values: objects into HashMaps, arrays into ArrayLists, strings, booleans, whole
 * numbers that fit an int into Integers, other numbers into Doubles.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // JSON null becomes Java null, including as a list element or map value.
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(deserialize(element, typeOfT, context));
            }
            return list;
        }
        if (json.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), deserialize(entry.getValue(), typeOfT, context));
            }
            return map;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        // Booleans and strings are tested before numbers because getAsBigDecimal would also parse
        // a string such as "12", turning it into a number.
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isString()) {
            return value.getAsString();
        }
        BigDecimal number = value.getAsBigDecimal();
        try {
            // intValueExact throws for a nonzero fraction or anything outside int range: 3.0 gives
            // 3, while 2.5 or 3000000000 fall through to a Double.
            return number.intValueExact();
        } catch (ArithmeticException e) {
            // A double keeps only about 15 to 17 significant digits, so longer numbers come back
            // rounded.
            return number.doubleValue();
        }
    }
}
