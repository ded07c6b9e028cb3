/*
 * Starts two analytics SDKs and publishes the tracking service. init reads the app id and channel
 * from the registered AppInfoProvider and starts AppLog with auto start. It then sets up TeaAgent
 * with a default network client and an encryption config. Last, it registers a factory that
 * creates BdtrackerService for IBdtrackerService lookups. getUId separately reads a user id from
 * JSON that the Flutter side stored in shared preferences.
 */
package com.bytedance.mpaas.bdtracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.article.common.network.SSNetworkClient;
import com.bytedance.common.utility.NetworkClient;
import com.bytedance.mpaas.app.AppInfoProvider;
import com.bytedance.mpaas.applog.IBdtrackerService;
import com.bytedance.news.common.service.manager.ServiceCreator;
import com.bytedance.news.common.service.manager.ServiceManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.draberen.mall.common.MallApplication;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.applog.UrlConfig;

import java.util.Map;

public class BdTrackerLoader {

    public void init(final Context context) {

        AppInfoProvider appInfoProvider = ServiceManager.getService(AppInfoProvider.class);
        String appId = appInfoProvider.getAid();
        String channel = appInfoProvider.getChannel();

        InitConfig _config = new InitConfig(appId, channel);

        _config.setAutoStart(true);
        AppLog.init(context, _config);

        initTeaAgent(context);

        // Registration comes after both SDKs are started, so any service obtained through the
        // registry wraps an AppLog that init has already set up.
        ServiceManager.registerService(IBdtrackerService.class, new ServiceCreator<IBdtrackerService>() {
            @Override
            public BdtrackerService create() {
                return new BdtrackerService();
            }
        });
    }

    public void initTeaAgent(final Context context) {
        Log.d("BdTrackerLoader", "initTeaAgent");

        // The default NetworkClient is installed before TeaAgent.init, so it is already in place
        // when TeaAgent starts.
        NetworkClient.setDefault(new SSNetworkClient());

        final com.ss.android.common.applog.AppLog.ILogEncryptConfig sEncryptConfig = new com.ss.android.common.applog.AppLog.ILogEncryptConfig() {
            @Override
            public boolean getEncryptSwitch() {
                // Encryption is off when this module's BuildConfig.DEBUG is true and on otherwise;
                // the generated BuildConfig shown has DEBUG set to true.
                return !BuildConfig.DEBUG;
            }

            @Override
            public boolean getEventV3Switch() {
                return true;
            }

            @Override
            public boolean getRecoverySwitch() {
                return true;
            }
        };

        TeaAgent.init(TeaConfigBuilder.create(context, true, UrlConfig.DEFAULT, new AppLogContext())
            .setEncryptConfig(sEncryptConfig)
            .build());
    }

    public long getUId() {
        // The result stays -1 when no userInfo is stored, when the JSON has no uid, when uid has
        // an unsupported type, or when parsing throws.
        long uid = -1;
        SharedPreferences sp = MallApplication.getApplication().getSharedPreferences("FlutterSharedPreferences",Activity.MODE_PRIVATE);
        String userInfo = sp.getString("flutter.userInfo",null);
        if (userInfo != null) {
            try {
                // LONG_OR_DOUBLE makes whole JSON numbers come back as Long, so {"uid": 42} yields
                // Long 42 rather than Gson's default Double, which none of the type checks below
                // would accept.
                Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
                Map<String,Object> info = gson.fromJson(userInfo, Map.class);
                Object o = info.get("uid");
                if (o != null) {
                    if (o instanceof Long) {
                        uid = (long) o;
                    } else if (o instanceof String) {
                        // A uid stored as text, such as "42", is parsed here; non-numeric text
                        // throws NumberFormatException, which is caught below and leaves -1.
                        uid = Long.parseLong((String) o);
                    }else if (o instanceof Integer){
                        uid = (int) o;
                    }else{
                        // Other types, such as a Double from 42.5, return -1.
                        return uid;
                    }
                }else{
                    return uid;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return uid;
    }

}
