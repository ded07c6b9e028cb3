package com.draberen.mall.agreement;

/**
 * Receives the fetched agreement content, or null when loading fails.
 */
public interface IView {

    /**
     * update view after load new url.
     *
     * @param url url path
     */
    void onUpdateView(String url);
}
