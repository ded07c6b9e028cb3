package com.bytedance.article.dex.account;

/** Told the outcome of a Weibo sign-in (the adapter defines the calls). */
public interface IWeiboAuthListener {
}
