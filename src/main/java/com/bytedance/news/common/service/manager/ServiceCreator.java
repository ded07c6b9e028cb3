package com.bytedance.news.common.service.manager;

/**
 * Makes the implementation of a service when it is first asked for.
 */
public interface ServiceCreator<T> {
    T create();
}
