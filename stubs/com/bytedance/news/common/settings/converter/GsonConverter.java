/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.converter;

import com.bytedance.news.common.settings.api.annotation.ITypeConverter;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/** Marks a getter whose stored JSON is read with Gson (the implementations inline the typed call). */
public class GsonConverter implements ITypeConverter<JsonElement> {
    private static final Gson GSON = new Gson();

    @Override
    public JsonElement to(String value) {
        return GSON.fromJson(value, JsonElement.class);
    }

    @Override
    public String from(JsonElement value) {
        return GSON.toJson(value);
    }
}
