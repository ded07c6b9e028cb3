/*
 * Holds the data for one share: image and thumbnail bytes, plus title, description, action URL and
 * default text.
 */
package com.bytedance.article.dex.weibo;

public class SinaWeiboEntity {
    public byte[] imageData;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
    public String defaultText;

    public SinaWeiboEntity(byte[] imageData, String title, String description, byte[] thumbData, String actionUrl, String defaultText){
        // The arrays are stored by reference, not copied, so later changes to the caller's arrays
        // show up here.
        this.imageData = imageData;
        this.title = title;
        this.description = description;
        this.thumbData = thumbData;
        this.actionUrl = actionUrl;
        this.defaultText = defaultText;
    }

    /**
     * Same result as calling the constructor.
     */
    public static SinaWeiboEntity create(byte[] imageData,String title,String description,byte[] thumbData,String actionUrl,String defaultText){
        SinaWeiboEntity entity = new SinaWeiboEntity(imageData,title,description,thumbData,actionUrl,defaultText);
        return entity;
    }

}
