/*
 * Converts JSON image descriptions into Image objects, either one object or a whole array.
 * getImageListFromJsonArray calls getImageFromJsonObj for each array element and keeps only the
 * images it builds.
 */
package com.bytedance.article.common.utils;

import com.ss.android.image.Image;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageExtractHelper {

    /**
     * Null input gives null. Missing keys take the opt defaults: an empty string for url and uri,
     * and 0 for height, width and type.
     */
    public static Image getImageFromJsonObj(JSONObject jsonObject){
        if(jsonObject == null){
            return null;
        }

        Image image = new Image();
        image.url = jsonObject.optString("url");
        image.uri = jsonObject.optString("uri");
        image.height = jsonObject.optInt("height");
        image.width = jsonObject.optInt("width");
        image.type = jsonObject.optInt("type");
        // url_list is always a fresh list, left empty when the key is absent or the array is
        // empty, so callers need no null check.
        image.url_list =new ArrayList<Image.UrlItem>();
        JSONArray jsonArray = jsonObject.optJSONArray("url_list");
        if (jsonArray != null && jsonArray.length() > 0) {
            JSONObject jsonTmp = null;
            int jsonObjCount = jsonArray.length();
            for (int i = 0; i < jsonObjCount; i++) {
                jsonTmp = jsonArray.optJSONObject(i);
                // Array elements that are not JSON objects are skipped, and each kept element
                // contributes only its url field.
                if (jsonTmp != null) {
                    Image.UrlItem urlItem = new Image.UrlItem();
                    urlItem.url = jsonTmp.optString("url");
                    image.url_list.add(urlItem);
                }
            }
        }
        return image;
    }

    public static List<Image> getImageListFromJsonArray(JSONArray jsonArray){
        List<Image> imageList  = new ArrayList<>();
        // Never returns null: a null or empty array gives an empty list.
        if(jsonArray == null || jsonArray.length() == 0) {
            return imageList;
        }

        int count = jsonArray.length();
        for(int i=0; i < count; i++){
            Image image  = getImageFromJsonObj(jsonArray.optJSONObject(i));
            // Elements that are not objects give null and are dropped, so the result can be
            // shorter than the input array.
            if(image != null){
                imageList.add(image);
            }
        }
        return imageList;
    }
}
