/*
 * Keeps SDK settings and session values in PreferenceStore, always encrypting on write and
 * decrypting on read through transform. Setters turn each value to a string before encrypting and
 * always return true. Getters change an empty or unreadable value to a default: "" for strings, -1
 * for timestamps and auth info, and 0 for service info and debug mode. Changing the debug mode
 * also updates the shared logger flag and wipes the stored session through reset. The constructor
 * reads the stored debug mode to set up the Logger2 singleton.
 */
package com.unicom.xiaowo.inner.ipflow.upload.logging;

import android.content.Context;
import android.text.TextUtils;

import com.unicom.xiaowo.inner.ipflow.storage.PreferenceStore;
import com.unicom.xiaowo.inner.ipflow.tools.crypto.CryptoUtils;

public class ConfigStore
{

    private PreferenceStore storage;
    private Logger2 logger;

    public ConfigStore(Context context)
    {
        // Storage must be set before getDebugMode runs on the next line, because that call reads
        // from it.
        storage = PreferenceStore.getInstance(context);
        boolean flag;
        if(getDebugMode() == 1)
            flag = true;
        else
            flag = false;
        // Logger2 builds its instance only once, so only the first ConfigStore's stored mode
        // reaches the constructor. Later changes go through setDebugEnabled.
        logger = Logger2.getInstance(flag);
    }

    //0为加密存储，其他为解密读取
    private String transform(String value, int mode)
    {
        // If encryption or decryption throws, the method returns "", which the getters then treat
        // as an empty value.
        String result = "";
        try
        {
            if(mode == 0)
                result = CryptoUtils.encrypt(value);
            else
                result = CryptoUtils.decrypt(value);
        }
        catch(Exception exception)
        {
            Logger2.error("mix error.");
            exception.printStackTrace();
        }
        return result;
    }

    public boolean setAppid(String s)
    {
        storage.putString("appid", transform(s, 0));
        return true;
    }

    public boolean setImsi(String s)
    {
        // String.valueOf on a null reference gives the text "null", so a null IMSI is stored as
        // that four-letter string, not as an empty one.
        storage.putString("imsi1", transform(String.valueOf(s), 0));
        return true;
    }

    public boolean setSrvUrlList(String s)
    {
        storage.putString("srv_url_list", transform(s, 0));
        return true;
    }

    public boolean setAuthInfo(int i)
    {
        storage.putString("auth_info", transform(String.valueOf(i), 0));
        return true;
    }
    public boolean setServiceInfo(int j)
    {
        storage.putString("service_info", transform(String.valueOf(j), 0));
        return true;
    }

    public boolean setGetAddressTime(long l)
    {
        storage.putString("get_address_time", transform(String.valueOf(l), 0));
        return true;
    }

    public boolean setIdKey(String s)
    {
        storage.putString("id_key", transform(String.valueOf(s), 0));
        return true;
    }

    public boolean setLastGetTokenTime(long l)
    {
        storage.putString("lastGetTokenTime", transform(String.valueOf(l), 0));
        return true;
    }

    public boolean setPhoneNumNotEncry(String s)
    {
        storage.putString("phoneNumNotEncry", transform(s, 0));
        return true;
    }

    public boolean setPhoneNumEncry(String s)
    {
        storage.putString("phoneNumEncry", transform(s, 0));
        return true;
    }

    public boolean setEntrcyKey(String s)
    {
        storage.putString("entrcy_key", transform(s, 0));
        return true;
    }

    public boolean setTokenInfo(String s)
    {
        storage.putString("token_info", transform(s, 0));
        return true;
    }

    public boolean setHttpInfo(String s)
    {
        storage.putString("http_info", transform(s, 0));
        return true;
    }

    public boolean setTcpInfo(String s)
    {
        storage.putString("tcp_info", transform(s, 0));
        return true;
    }

    public boolean setCpid(String cpid)
    {
        storage.putString("cpid", transform(cpid, 0));
        return true;
    }

    public boolean setCanOrderInfo(String s)
    {
        storage.putString("can_order_info", transform(s, 0));
        return true;
    }

    public boolean setCanOrderInfoSaveTime(long l)
    {
        storage.putString("can_order_info_save_time", transform(String.valueOf(l), 0));
        return true;
    }

    public boolean setFlowOrder(String s)
    {
        storage.putString("flow_oreder", transform(s, 0));
        return true;
    }

    public boolean setFlowOrderSaveTime(long l)
    {
        storage.putString("flow_oreder_save_time", transform(String.valueOf(l), 0));
        return true;
    }

    public boolean setH5UrlList(String s)
    {
        storage.putString("h5_url_list", transform(s, 0));
        return true;
    }

    /**
     * The value 1 turns debug logging on, and any other value turns it off. The new mode is saved
     * before reset runs, and reset does not touch debug_mode, so the mode survives the wipe.
     */
    public boolean setDebugMode(int i)
    {
        storage.putString("debug_mode", transform(String.valueOf(i), 0));
        byte debugFlag;
        if(i == 1)
            debugFlag = 1;
        else
            debugFlag = 0;
        logger.setDebugEnabled(debugFlag != 0);
        // Clears the stored identity and session values, including the id key, every time the mode
        // is set, even to the same value.
        reset(true);
        return true;
    }

    public boolean setProvinceInfo(String s)
    {
        storage.putString("province_info", transform(s, 0));
        return true;
    }

    /**
     * Writes empty or starting values instead of deleting keys. Time fields become 0, so their
     * getters then return 0, not the -1 used for absent keys. Auth info becomes -1 and service
     * info 1. Debug mode, can-order info, its save time and province info are left unchanged. flag
     * decides whether the id key is cleared as well.
     */
    public void reset(boolean flag)
    {
        setAppid("");
        setCpid("");
        setEntrcyKey("");
        setImsi("");
        setPhoneNumNotEncry("");
        setPhoneNumEncry("");
        setFlowOrder("");
        setH5UrlList("");
        setFlowOrderSaveTime(0L);
        setSrvUrlList("");
        setAuthInfo(-1);
        setServiceInfo(1);
        setTcpInfo("");
        setHttpInfo("");
        setTokenInfo("");
        setGetAddressTime(0L);
        setLastGetTokenTime(0L);
        if(flag)
            setIdKey("");
    }

    public String getAppid()
    {
        String s = transform(storage.getString("appid"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getImsi()
    {
        String s = transform(storage.getString("imsi1"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    /**
     * A missing or empty value gives -1. A stored value that is not numeric makes Long.valueOf
     * throw NumberFormatException, and this method does not catch it.
     */
    public long getGetAddressTime()
    {
        String s = transform(storage.getString("get_address_time"), 1);
        long l;
        if(TextUtils.isEmpty(s))
            l = -1L;
        else
            l = Long.valueOf(s);
        return l;
    }

    public int getAuthInfo()
    {
        String s = transform(storage.getString("auth_info"), 1);
        int i;
        if(TextUtils.isEmpty(s))
            i = -1;
        else
            i = Integer.valueOf(s);
        return i;
    }

    /**
     * The default of 0 when unset differs from the 1 that reset writes, so a fresh install and a
     * reset store report different values.
     */
    public int getServiceInfo()
    {
        String s = transform(storage.getString("service_info"), 1);
        int i;
        if(TextUtils.isEmpty(s))
            i = 0;
        else
            i = Integer.valueOf(s);
        return i;
    }

    public String getIdKey()
    {
        String s = transform(storage.getString("id_key"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public long getLastGetTokenTime()
    {
        String s = transform(storage.getString("lastGetTokenTime"), 1);
        long l;
        if(TextUtils.isEmpty(s))
            l = -1L;
        else
            l = Long.valueOf(s);
        return l;
    }

    public String getPhoneNumNotEncry()
    {
        String s = transform(storage.getString("phoneNumNotEncry"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getPhoneNumEncry()
    {
        String s = transform(storage.getString("phoneNumEncry"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getEntrcyKey()
    {
        String s = transform(storage.getString("entrcy_key"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getTokenInfo()
    {
        String s = transform(storage.getString("token_info"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getHttpInfo()
    {
        String s = transform(storage.getString("http_info"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getTcpInfo()
    {
        String s = transform(storage.getString("tcp_info"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getCpid()
    {
        String s = transform(storage.getString("cpid"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public String getCanOrderInfo()
    {
        String s = transform(storage.getString("can_order_info"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public long getCanOrderInfoSaveTime()
    {
        String s = transform(storage.getString("can_order_info_save_time"), 1);
        long l;
        if(TextUtils.isEmpty(s))
            l = -1L;
        else
            l = Long.valueOf(s);
        return l;
    }

    public String getFlowOrder()
    {
        String s = transform(storage.getString("flow_oreder"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    public long getFlowOrderSaveTime()
    {
        String s = transform(storage.getString("flow_oreder_save_time"), 1);
        long l;
        if(TextUtils.isEmpty(s))
            l = -1L;
        else
            l = Long.valueOf(s);
        return l;
    }

    public String getH5UrlList()
    {
        String s = transform(storage.getString("h5_url_list"), 1);
        if(TextUtils.isEmpty(s))
            s = "";
        return s;
    }

    /**
     * Returns 0 unless a value was stored, so debug behaviour stays off until setDebugMode(1) is
     * called.
     */
    public int getDebugMode()
    {
        String s = transform(storage.getString("debug_mode"), 1);
        int i;
        if(TextUtils.isEmpty(s))
            i = 0;
        else
            i = Integer.valueOf(s);
        return i;
    }
}
