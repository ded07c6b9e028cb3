package com.bytedance.article.dex.account;

/** Told the outcome of a Flyme sign-in (the adapter defines the calls). */
public interface IFlymeImplictCallback {
}
