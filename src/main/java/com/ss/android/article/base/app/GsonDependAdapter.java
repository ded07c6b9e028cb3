/*
 * Implements IGsonDepend by sending every call to one static Gson with default settings, so all
 * instances share its adapter cache. canonicalize uses Gson's internal $Gson$Types helper to turn
 * a Type into Gson's own form, which compares equal to the original.
 */
package com.ss.android.article.base.app;

import com.bytedance.article.dex.IGsonDepend;
import com.google.gson.Gson;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

/**
 * The Gson adapter GsonDependManager loads by name: every call goes to one shared Gson.
 */
public class GsonDependAdapter implements IGsonDepend {
    private static final Gson GSON = new Gson();

    @Override
    public <T> T fromJson(String json, Class<T> typeOfT) {
        return GSON.fromJson(json, typeOfT);
    }

    @Override
    public <T> T fromJson(String json, Type typeOfT) {
        // This overload serves generic targets such as List<Foo>, which a Class cannot express.
        return GSON.fromJson(json, typeOfT);
    }

    @Override
    public String toJson(Object src) {
        return GSON.toJson(src);
    }

    @Override
    public <T> String toJson(Object src, Type typeOfSrc) {
        return GSON.toJson(src, typeOfSrc);
    }

    @Override
    public Type canonicalize(Type type) {
        return $Gson$Types.canonicalize(type);
    }
}
