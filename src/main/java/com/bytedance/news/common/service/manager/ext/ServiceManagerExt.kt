/*
 * Wrappers over ServiceManager.getService that take either a Java Class or a KClass receiver and
 * return the service or null.
 */
package com.bytedance.news.common.service.manager.ext

import com.bytedance.news.common.service.manager.IService
import com.bytedance.news.common.service.manager.ServiceManager
import kotlin.reflect.KClass

fun <T : IService> getService(clazz: Class<T>): T? {
    return ServiceManager.getService(clazz)
}

fun <T : IService> KClass<T>.impl(): T? {
    return ServiceManager.getService(this.java)
}
