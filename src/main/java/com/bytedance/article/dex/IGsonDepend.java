/*
 * Declares JSON parsing and writing by class or by generic Type, plus Type canonicalisation, for
 * an adapter to implement.
 */
package com.bytedance.article.dex;

import java.lang.reflect.Type;

/** JSON conversion (Gson) behind an adapter. */
public interface IGsonDepend {

    <T> T fromJson(String json, Class<T> typeOfT);

    <T> T fromJson(String json, Type typeOfT);

    String toJson(Object src);

    <T> String toJson(Object src, Type typeOfSrc);

    Type canonicalize(Type type);
}
