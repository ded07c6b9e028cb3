/*
 * Turns server response strings into result objects and lookups. Three parsers read the common
 * rescode/resmsg envelope and fill in data only when the code is "0000": two decrypt the data
 * string with the caller's key, and one keeps the data array as raw JSON text. findService picks
 * one entry from a srvList array, and extractPid reads a field from the first element of a
 * top-level array. Each method catches parse errors and returns a fallback (null or "") instead of
 * throwing them.
 */
package com.unicom.xiaowo.inner.ipflow.api;

import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.model.FlowInfoResult;
import com.unicom.xiaowo.inner.ipflow.model.ListResult;
import com.unicom.xiaowo.inner.ipflow.model.ServerInfoResult;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser
{

    /**
     * Returns null if parsing or decryption throws. listResult is assigned only after every step
     * succeeds, so a half-filled object is never returned. For example,
     * {"rescode":"0000","resmsg":"ok","data":"..."} yields a result whose data is the text
     * decrypted with key. A "0000" response with no "data" field throws JSONException and gives
     * null.
     */
    public static ListResult parseListResponse(String responseStr, String key)
    {
        ListResult listResult;
        JSONObject jsonobject;
        String resCode;
        listResult = null;
        ListResult parsedResult = new ListResult();
        try
        {
            jsonobject = new JSONObject(responseStr);
            resCode = jsonobject.getString("rescode");
            parsedResult.setResCode(resCode);
            parsedResult.setResMsg(jsonobject.getString("resmsg"));
            if(resCode.equals("0000"))
            {
                String data = jsonobject.getString("data");
                parsedResult.setData(CryptoUtils.decryptWithKey(data, key));
            } else
            {
                // For any code other than "0000" the data field is never read, and the list is
                // explicitly cleared.
                parsedResult.setDataList((List) null);
            }
            listResult = parsedResult;
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
            return listResult;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return listResult;
        }
        return listResult;
    }

    /**
     * Unlike the other parsers, "data" must be a JSON array here. It is stored as its JSON text
     * and is not decrypted. For a non-"0000" code, data stays as the new object left it. Only
     * JSONException is caught, and in that case the method returns null.
     */
    public static FlowInfoResult parseRawResponse(String responseStr)
    {
        FlowInfoResult flowinforesult1 = new FlowInfoResult();
        FlowInfoResult flowinforesult = null;
        try
        {
            JSONObject jsonobject = new JSONObject(responseStr);
            String resCode = jsonobject.getString("rescode");
            flowinforesult1.setResCode(resCode);
            flowinforesult1.setResMsg(jsonobject.getString("resmsg"));
            if(resCode.equals("0000"))
            {
                flowinforesult1.setData(jsonobject.getJSONArray("data").toString());
            }
            flowinforesult = flowinforesult1;
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        return flowinforesult;
    }

    /**
     * srvtype is matched against each entry's "protocol" field, not a field of the same name. The
     * first srvList entry whose proxy and protocol both match is returned. The method returns null
     * for an empty string, a missing srvList, no match, or a JSON error.
     */
    public static JSONObject findService(String responseStr, int srvtype, int proxy)
    {
        JSONObject jsonObject = null;
        try
        {
            if(!TextUtils.isEmpty(responseStr))
            {
               JSONArray jsonArray;

                JSONObject response = new JSONObject(responseStr);

                if(response.has("srvList"))
                {
                    jsonArray = response.getJSONArray("srvList");
                    for(int i = 0; i < jsonArray.length(); i++)
                    {
                        jsonObject = (JSONObject)jsonArray.get(i);
                        // An entry without an int "proxy" or "protocol" throws JSONException,
                        // which ends the scan and gives null even if a later entry would match.
                        if (jsonObject.getInt("proxy") == proxy && jsonObject.getInt("protocol") == srvtype) {
                            //返回符合要求的业务信息
                            return jsonObject;
                        }
                    }
                }
            }
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        //无匹配时返回null
        return null;
    }

    /**
     * Has the same envelope handling as parseListResponse, but the result is a ServerInfoResult.
     * On failure codes data is set to "", not null. Any exception, including one from decryption,
     * makes the method return null.
     */
    public static ServerInfoResult parseStringResponse(String responseStr, String key)
    {
        ServerInfoResult serverinforesult1 = new ServerInfoResult();
        ServerInfoResult serverinforesult = null;

        try
        {
            JSONObject jsonobject = new JSONObject(responseStr);
             String resCode = jsonobject.getString("rescode");
            //rescode错误码
            serverinforesult1.setResCode(resCode);
            //resmsg错误信息
            serverinforesult1.setResMsg(jsonobject.getString("resmsg"));
            if(resCode.equals("0000"))
            {
                String data = jsonobject.getString("data");
                //解密得到真实数据
                serverinforesult1.setData(CryptoUtils.decryptWithKey(data, key));
            } else
            {
                serverinforesult1.setData("");
            }
            serverinforesult = serverinforesult1;
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

        return serverinforesult;
    }

    /**
     * Expects a top-level JSON array such as [{"pid":"42"}], which yields "42". An empty string,
     * an empty array, a first element without "pid", or malformed JSON all give "".
     */
    public static String extractPid(String responseStr)
    {
        String pid = "";
        try
        {
            if(!TextUtils.isEmpty(responseStr))
            {
                JSONArray jsonarray = new JSONArray(responseStr);
                if(jsonarray.length() > 0)
                {
                    JSONObject jsonobject = (JSONObject)jsonarray.get(0);
                    if(jsonobject != null && jsonobject.has("pid")) pid = jsonobject.getString("pid");
                }
            }
        }
        catch(JSONException jsonexception)
        {
            jsonexception.printStackTrace();
        }
        return pid;
    }
}
