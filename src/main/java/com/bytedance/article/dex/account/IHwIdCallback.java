package com.bytedance.article.dex.account;

/** Told the outcome of a Huawei ID sign-in (the adapter defines the calls). */
public interface IHwIdCallback {
}
