package com.mimetec.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.OptionalDouble;

/**
 * Typed reads of provider JSON members. Each is empty when the member is missing, null or of
 * another type, so callers never see Gson's exceptions.
 */
public final class JsonFields {

    private JsonFields() {
    }

    public static Optional<JsonObject> object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? Optional.of(e.getAsJsonObject()) : Optional.empty();
    }

    public static OptionalDouble number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? OptionalDouble.of(e.getAsDouble()) : OptionalDouble.empty();
    }

    public static Optional<String> string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? Optional.of(e.getAsString()) : Optional.empty();
    }
}
