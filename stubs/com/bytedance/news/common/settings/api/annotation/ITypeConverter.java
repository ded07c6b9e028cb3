/* Stand-in for the in-house settings runtime (com.bytedance.news.common.settings): written from the callers in this project. */
package com.bytedance.news.common.settings.api.annotation;

/** Turns a stored string into the value type and back. */
public interface ITypeConverter<T> {
    T to(String value);

    String from(T value);
}
