package com.bytedance.article.dex.account;

/** Told whether Weibo single sign-on can be used (the adapter defines the calls). */
public interface IWeiboSsoResolveListener {
}
