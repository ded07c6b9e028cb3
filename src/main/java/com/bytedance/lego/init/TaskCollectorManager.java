/*
 * Acts as a static registry of startup work. It holds hard-coded lists of generated period, delay
 * and feed-show collectors, runs each list once to gather task descriptions into cached lists, and
 * keeps a table of InitTaskInfo entries that refer to one another only by name. Every public
 * getter fills its structure on first use and returns the same shared instance on later calls. The
 * private collector getters feed the public ones, so callers need no set-up call first. All state
 * lives in static fields shared across the process.
 */
package com.bytedance.lego.init;

import com.bytedance.lego.init.model.DelayTaskInfo;
import com.bytedance.lego.init.model.FeedShowTaskInfo;
import com.bytedance.lego.init.model.InitTaskInfo;
import com.bytedance.lego.init.model.PeriodTaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static fields and static methods, so it is used without creating an instance; the
 * package-private init methods can be called directly from the same package to rebuild state.
 */
public class TaskCollectorManager {
    /**
     * Generated period-task collectors, filled by initPeriodCollectors; getCollectors treats an
     * empty list as the signal to fill it.
     */
    private static final List<IPeriodTaskCollector> sCollectors = new ArrayList<>();
    /**
     * Generated delay-task collectors, filled by initDelayTaskCollectors when
     * getDelayTaskCollectors finds the list empty.
     */
    private static final List<IDelayTaskCollector> sDelayTaskCollectors = new ArrayList<>();
    /**
     * Generated feed-show collectors, filled by initFeedShowTaskCollectors when
     * getFeedShowTaskCollectors finds the list empty.
     */
    private static final List<IFeedShowTaskCollector> sFeedShowTaskCollectors = new ArrayList<>();

    /**
     * Cache of everything the period collectors produced; null means not gathered yet. Nothing
     * here resets it to null, so once filled it is never rebuilt, even if the collector list is
     * re-initialised.
     */
    private static List<PeriodTaskInfo> sPeriodTaskInfoList = null;
    /**
     * Delay-task cache with the same null-means-unbuilt rule as sPeriodTaskInfoList.
     */
    private static List<DelayTaskInfo> sDelayTaskInfoList = null;
    /**
     * Feed-show cache with the same null-means-unbuilt rule as sPeriodTaskInfoList.
     */
    private static List<FeedShowTaskInfo> sFeedShowTaskInfoList = null;

    /**
     * Task table keyed by task name; each key equals the first constructor argument of its
     * InitTaskInfo. An empty map means not built, which getInitTaskIndexs uses to decide whether
     * to call initTasksIndexs. Being final, the same map object is handed to every caller.
     */
    private static final Map<String, InitTaskInfo> taskIndexs = new HashMap<>();

    /**
     * Replaces the period collector list with seven fresh generated collectors. Clearing first
     * keeps a repeat call from doubling the list: two calls still leave seven entries, not
     * fourteen. Running this again does not refresh sPeriodTaskInfoList once that cache is set.
     */
    static void initPeriodCollectors () {
        sCollectors.clear();
        // Order matters: getAllPeriodTaskInfo calls the collectors in this order with one shared
        // list, so this order decides which collector adds its entries first. The delay and
        // feed-show lists below use the same seven numeric suffixes in the same order.
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__1957477949());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__1314841078());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__2088469466());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__619994869());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__1007469316());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__2032018574());
        sCollectors.add(new com.bytedance.lego.init.generate.PeriodTaskCollector__1808443077());
    }

    /**
     * Rebuilds the table of 33 InitTaskInfo entries from literal data. Each entry gets four fresh
     * lists and passes them as a one-item list holding "all" or "main", then a second list of
     * names, then a third and fourth list that hold the same names in every entry here. Links are
     * name strings, so put order does not matter and a misspelled name is not caught here. Names
     * appear mirrored: when entry A lists B in its second list, B lists A in its third, e.g.
     * BdtrackerInitTask and VesselInitTask.
     */
    static void initTasksIndexs () {

        // Clearing first means a second call replaces every entry with new objects instead of
        // mixing old and new, while callers keep holding the same map instance.
        taskIndexs.clear();
        // Lists are numbered in blocks of four per entry, but each constructor call passes them in
        // the order fourth, first, second, third. Here _3 goes first, then _0, _1 and _2.
        List<String> taskIndexNameList_0 =new ArrayList<>();
        List<String> taskIndexNameList_1 =new ArrayList<>();
        List<String> taskIndexNameList_2 =new ArrayList<>();
        List<String> taskIndexNameList_3 =new ArrayList<>();
        // The second list of APP_SUPER2ONCREATEEND_END has one name, SPLASH_ONCREATE2SUPER_START,
        // whose own third list names APP_SUPER2ONCREATEEND_END back. This links the "all" group to
        // the splash chain.
        taskIndexNameList_0.add("SPLASH_ONCREATE2SUPER_START");
        // The third list has seven names, APP_SUPER2ONCREATEEND_START plus six tasks. Each of the
        // six tasks lists APP_SUPER2ONCREATEEND_END in its second list, so this entry is where
        // those parallel branches meet.
        taskIndexNameList_1.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_1.add("CommonMonitorInitTask");
        taskIndexNameList_1.add("AlogInitTask");
        taskIndexNameList_1.add("BDFrescoInitTask");
        taskIndexNameList_1.add("TTNetInitTask");
        taskIndexNameList_1.add("NpthInitTask");
        taskIndexNameList_1.add("FlutterInitTask");
        // Holds the same seven names as the third list but is a separate list object, so changing
        // one list leaves the other as it was.
        taskIndexNameList_2.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_2.add("CommonMonitorInitTask");
        taskIndexNameList_2.add("AlogInitTask");
        taskIndexNameList_2.add("BDFrescoInitTask");
        taskIndexNameList_2.add("TTNetInitTask");
        taskIndexNameList_2.add("NpthInitTask");
        taskIndexNameList_2.add("FlutterInitTask");
        taskIndexNameList_3.add("all");
        // Entries keyed in capitals pass the same marker string as the last argument. Entries
        // named *InitTask pass a class name instead, such as
        // com.ss.android.init.tasks.VesselInitTask.
        taskIndexs.put("APP_SUPER2ONCREATEEND_END", new InitTaskInfo("APP_SUPER2ONCREATEEND_END",true, 17.497513f, taskIndexNameList_3, taskIndexNameList_0, taskIndexNameList_1, taskIndexNameList_2,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_4 =new ArrayList<>();
        List<String> taskIndexNameList_5 =new ArrayList<>();
        List<String> taskIndexNameList_6 =new ArrayList<>();
        List<String> taskIndexNameList_7 =new ArrayList<>();
        taskIndexNameList_4.add("MAIN_ONRESUME2SUPER_END");
        taskIndexNameList_5.add("MAIN_SUPER2ONCREATEEND_END");
        taskIndexNameList_6.add("MAIN_SUPER2ONCREATEEND_END");
        taskIndexNameList_7.add("main");
        // Main chain entries carry "main" in the first list and form a single line. This one has
        // MAIN_SUPER2ONCREATEEND_END in its third list and MAIN_ONRESUME2SUPER_END in its second.
        taskIndexs.put("MAIN_ONRESUME2SUPER_START", new InitTaskInfo("MAIN_ONRESUME2SUPER_START",true, 4.4975123f, taskIndexNameList_7, taskIndexNameList_4, taskIndexNameList_5, taskIndexNameList_6,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_8 =new ArrayList<>();
        List<String> taskIndexNameList_9 =new ArrayList<>();
        List<String> taskIndexNameList_10 =new ArrayList<>();
        List<String> taskIndexNameList_11 =new ArrayList<>();
        taskIndexNameList_8.add("DynamicInitTask");
        taskIndexNameList_8.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_9.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_9.add("BdtrackerInitTask");
        taskIndexNameList_10.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_10.add("BdtrackerInitTask");
        taskIndexNameList_11.add("all");
        // VesselInitTask sits between BdtrackerInitTask and DynamicInitTask. Its third list names
        // APP_ONCREATE2SUPER_START and BdtrackerInitTask. Its second list names DynamicInitTask
        // and APP_ONCREATE2SUPER_END, and both of those list VesselInitTask in their third lists.
        taskIndexs.put("VesselInitTask", new InitTaskInfo("VesselInitTask",true, 220.49751f, taskIndexNameList_11, taskIndexNameList_8, taskIndexNameList_9, taskIndexNameList_10,"com.ss.android.init.tasks.VesselInitTask"));
        List<String> taskIndexNameList_12 =new ArrayList<>();
        List<String> taskIndexNameList_13 =new ArrayList<>();
        List<String> taskIndexNameList_14 =new ArrayList<>();
        List<String> taskIndexNameList_15 =new ArrayList<>();
        taskIndexNameList_12.add("MAIN_ONCREATE2SUPER_END");
        taskIndexNameList_13.add("SPLASH_SUPER2ONRESUMEEND_END");
        taskIndexNameList_14.add("SPLASH_SUPER2ONRESUMEEND_END");
        taskIndexNameList_15.add("main");
        // Bridges the splash chain to the main chain: its third list names
        // SPLASH_SUPER2ONRESUMEEND_END, whose second list names MAIN_ONCREATE2SUPER_START.
        taskIndexs.put("MAIN_ONCREATE2SUPER_START", new InitTaskInfo("MAIN_ONCREATE2SUPER_START",true, 8.497513f, taskIndexNameList_15, taskIndexNameList_12, taskIndexNameList_13, taskIndexNameList_14,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_16 =new ArrayList<>();
        List<String> taskIndexNameList_17 =new ArrayList<>();
        List<String> taskIndexNameList_18 =new ArrayList<>();
        List<String> taskIndexNameList_19 =new ArrayList<>();
        taskIndexNameList_16.add("MAIN_ONRESUME2SUPER_START");
        taskIndexNameList_17.add("MAIN_SUPER2ONCREATEEND_START");
        taskIndexNameList_18.add("MAIN_SUPER2ONCREATEEND_START");
        taskIndexNameList_19.add("main");
        taskIndexs.put("MAIN_SUPER2ONCREATEEND_END", new InitTaskInfo("MAIN_SUPER2ONCREATEEND_END",true, 5.4975123f, taskIndexNameList_19, taskIndexNameList_16, taskIndexNameList_17, taskIndexNameList_18,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_20 =new ArrayList<>();
        List<String> taskIndexNameList_21 =new ArrayList<>();
        List<String> taskIndexNameList_22 =new ArrayList<>();
        List<String> taskIndexNameList_23 =new ArrayList<>();
        taskIndexNameList_20.add("APP_SUPER2ATTACHBASEEND_START");
        taskIndexNameList_21.add("APP_ATTACHBASE2SUPER_START");
        taskIndexNameList_22.add("APP_ATTACHBASE2SUPER_START");
        taskIndexNameList_23.add("all");
        // The float values follow the name links: 810.4975f at APP_ATTACHBASE2SUPER_START,
        // 809.4975f here, then 808.4975f and 807.4975f further on. In each entry the number is
        // larger than that of every name in its second list, e.g. 348.4975f for BdtrackerInitTask
        // against 220.49751f for VesselInitTask.
        taskIndexs.put("APP_ATTACHBASE2SUPER_END", new InitTaskInfo("APP_ATTACHBASE2SUPER_END",true, 809.4975f, taskIndexNameList_23, taskIndexNameList_20, taskIndexNameList_21, taskIndexNameList_22,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_24 =new ArrayList<>();
        List<String> taskIndexNameList_25 =new ArrayList<>();
        List<String> taskIndexNameList_26 =new ArrayList<>();
        List<String> taskIndexNameList_27 =new ArrayList<>();
        taskIndexNameList_24.add("SPLASH_ONCREATE2SUPER_END");
        taskIndexNameList_25.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_26.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_27.add("main");
        taskIndexs.put("SPLASH_ONCREATE2SUPER_START", new InitTaskInfo("SPLASH_ONCREATE2SUPER_START",true, 16.497513f, taskIndexNameList_27, taskIndexNameList_24, taskIndexNameList_25, taskIndexNameList_26,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_28 =new ArrayList<>();
        List<String> taskIndexNameList_29 =new ArrayList<>();
        List<String> taskIndexNameList_30 =new ArrayList<>();
        List<String> taskIndexNameList_31 =new ArrayList<>();
        taskIndexNameList_28.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_29.add("APP_SUPER2ATTACHBASEEND_START");
        taskIndexNameList_30.add("APP_SUPER2ATTACHBASEEND_START");
        taskIndexNameList_31.add("all");
        // Its second list names APP_ONCREATE2SUPER_START, carrying the chain from the attach-base
        // entries into the onCreate entries.
        taskIndexs.put("APP_SUPER2ATTACHBASEEND_END", new InitTaskInfo("APP_SUPER2ATTACHBASEEND_END",true, 807.4975f, taskIndexNameList_31, taskIndexNameList_28, taskIndexNameList_29, taskIndexNameList_30,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_32 =new ArrayList<>();
        List<String> taskIndexNameList_33 =new ArrayList<>();
        List<String> taskIndexNameList_34 =new ArrayList<>();
        List<String> taskIndexNameList_35 =new ArrayList<>();
        taskIndexNameList_32.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_33.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_34.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_35.add("all");
        // The six tasks under APP_SUPER2ONCREATEEND_START share one shape:
        // APP_SUPER2ONCREATEEND_START in the third list and APP_SUPER2ONCREATEEND_END in the
        // second. TTNetInitTask also lists BdtrackerInitTask, and NpthInitTask lists
        // APP_ONCREATE2SUPER_START instead.
        taskIndexs.put("FlutterInitTask", new InitTaskInfo("FlutterInitTask",true, 18.502487f, taskIndexNameList_35, taskIndexNameList_32, taskIndexNameList_33, taskIndexNameList_34,"com.ss.android.init.tasks.FlutterInitTask"));
        List<String> taskIndexNameList_36 =new ArrayList<>();
        // The third and fourth lists stay empty here. APP_ATTACHBASE2SUPER_START is the only entry
        // with nothing in its third list, so no other entry comes before it in the name links.
        ArrayList<String> taskIndexNameList_37=new ArrayList<>();
        ArrayList<String> taskIndexNameList_38 =new ArrayList<>();
        List<String> taskIndexNameList_39 =new ArrayList<>();
        taskIndexNameList_36.add("APP_ATTACHBASE2SUPER_END");
        taskIndexNameList_39.add("all");
        taskIndexs.put("APP_ATTACHBASE2SUPER_START", new InitTaskInfo("APP_ATTACHBASE2SUPER_START",true, 810.4975f, taskIndexNameList_39, taskIndexNameList_36, taskIndexNameList_37, taskIndexNameList_38,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_40 =new ArrayList<>();
        List<String> taskIndexNameList_41 =new ArrayList<>();
        List<String> taskIndexNameList_42 =new ArrayList<>();
        List<String> taskIndexNameList_43 =new ArrayList<>();
        // APP_ONCREATE2SUPER_END hands on to APP_SUPER2ONCREATEEND_START alone. Its third list
        // gathers the three onCreate tasks plus APP_ONCREATE2SUPER_START.
        taskIndexNameList_40.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_41.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_41.add("BdtrackerInitTask");
        taskIndexNameList_41.add("VesselInitTask");
        taskIndexNameList_41.add("DynamicInitTask");
        taskIndexNameList_42.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_42.add("BdtrackerInitTask");
        taskIndexNameList_42.add("VesselInitTask");
        taskIndexNameList_42.add("DynamicInitTask");
        taskIndexNameList_43.add("all");
        taskIndexs.put("APP_ONCREATE2SUPER_END", new InitTaskInfo("APP_ONCREATE2SUPER_END",true, 109.49751f, taskIndexNameList_43, taskIndexNameList_40, taskIndexNameList_41, taskIndexNameList_42,"init_shceduler_internal_task"));
        // The second list stays empty. MAIN_SUPER2ONRESUMEEND_END is the only entry with nothing
        // in its second list, so it ends the whole main chain.
        ArrayList<String> taskIndexNameList_44 =new ArrayList<>();
        List<String> taskIndexNameList_45 =new ArrayList<>();
        List<String> taskIndexNameList_46 =new ArrayList<>();
        List<String> taskIndexNameList_47 =new ArrayList<>();
        taskIndexNameList_45.add("MAIN_SUPER2ONRESUMEEND_START");
        taskIndexNameList_46.add("MAIN_SUPER2ONRESUMEEND_START");
        taskIndexNameList_47.add("main");
        taskIndexs.put("MAIN_SUPER2ONRESUMEEND_END", new InitTaskInfo("MAIN_SUPER2ONRESUMEEND_END",true, 1.4975125f, taskIndexNameList_47, taskIndexNameList_44, taskIndexNameList_45, taskIndexNameList_46,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_48 =new ArrayList<>();
        List<String> taskIndexNameList_49 =new ArrayList<>();
        List<String> taskIndexNameList_50 =new ArrayList<>();
        List<String> taskIndexNameList_51 =new ArrayList<>();
        // Splash chain entries, like the main ones, carry "main" in the first list. Each links to
        // exactly one name on either side, and the float drops by one per step, e.g. 16.497513f,
        // then 15.497513f here, then 14.497513f.
        taskIndexNameList_48.add("SPLASH_SUPER2ONCREATEEND_START");
        taskIndexNameList_49.add("SPLASH_ONCREATE2SUPER_START");
        taskIndexNameList_50.add("SPLASH_ONCREATE2SUPER_START");
        taskIndexNameList_51.add("main");
        taskIndexs.put("SPLASH_ONCREATE2SUPER_END", new InitTaskInfo("SPLASH_ONCREATE2SUPER_END",true, 15.497513f, taskIndexNameList_51, taskIndexNameList_48, taskIndexNameList_49, taskIndexNameList_50,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_52 =new ArrayList<>();
        List<String> taskIndexNameList_53 =new ArrayList<>();
        List<String> taskIndexNameList_54 =new ArrayList<>();
        List<String> taskIndexNameList_55 =new ArrayList<>();
        taskIndexNameList_52.add("VesselInitTask");
        taskIndexNameList_52.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_52.add("TTNetInitTask");
        taskIndexNameList_53.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_54.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_55.add("all");
        // BdtrackerInitTask fans out to VesselInitTask, APP_ONCREATE2SUPER_END and TTNetInitTask.
        // The last of these belongs to the later APP_SUPER2ONCREATEEND group, so TTNetInitTask has
        // two names in its third list instead of one.
        taskIndexs.put("BdtrackerInitTask", new InitTaskInfo("BdtrackerInitTask",true, 348.4975f, taskIndexNameList_55, taskIndexNameList_52, taskIndexNameList_53, taskIndexNameList_54,"com.ss.android.init.tasks.BdtrackerInitTask"));
        List<String> taskIndexNameList_56 =new ArrayList<>();
        List<String> taskIndexNameList_57 =new ArrayList<>();
        List<String> taskIndexNameList_58 =new ArrayList<>();
        List<String> taskIndexNameList_59 =new ArrayList<>();
        taskIndexNameList_56.add("SPLASH_SUPER2ONCREATEEND_END");
        taskIndexNameList_57.add("SPLASH_ONCREATE2SUPER_END");
        taskIndexNameList_58.add("SPLASH_ONCREATE2SUPER_END");
        taskIndexNameList_59.add("main");
        taskIndexs.put("SPLASH_SUPER2ONCREATEEND_START", new InitTaskInfo("SPLASH_SUPER2ONCREATEEND_START",true, 14.497513f, taskIndexNameList_59, taskIndexNameList_56, taskIndexNameList_57, taskIndexNameList_58,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_60 =new ArrayList<>();
        List<String> taskIndexNameList_61 =new ArrayList<>();
        List<String> taskIndexNameList_62 =new ArrayList<>();
        List<String> taskIndexNameList_63 =new ArrayList<>();
        taskIndexNameList_60.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_61.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_61.add("BdtrackerInitTask");
        taskIndexNameList_62.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_62.add("BdtrackerInitTask");
        taskIndexNameList_63.add("all");
        // TTNetInitTask is one of two entries passing false as the boolean; the other is
        // NpthInitTask, and every other entry passes true.
        taskIndexs.put("TTNetInitTask", new InitTaskInfo("TTNetInitTask",false, 18.502487f, taskIndexNameList_63, taskIndexNameList_60, taskIndexNameList_61, taskIndexNameList_62,"com.ss.android.init.tasks.TTNetInitTask"));
        List<String> taskIndexNameList_64 =new ArrayList<>();
        List<String> taskIndexNameList_65 =new ArrayList<>();
        List<String> taskIndexNameList_66 =new ArrayList<>();
        List<String> taskIndexNameList_67 =new ArrayList<>();
        taskIndexNameList_64.add("SPLASH_ONRESUME2SUPER_END");
        taskIndexNameList_65.add("SPLASH_SUPER2ONCREATEEND_END");
        taskIndexNameList_66.add("SPLASH_SUPER2ONCREATEEND_END");
        taskIndexNameList_67.add("main");
        taskIndexs.put("SPLASH_ONRESUME2SUPER_START", new InitTaskInfo("SPLASH_ONRESUME2SUPER_START",true, 12.497513f, taskIndexNameList_67, taskIndexNameList_64, taskIndexNameList_65, taskIndexNameList_66,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_68 =new ArrayList<>();
        List<String> taskIndexNameList_69 =new ArrayList<>();
        List<String> taskIndexNameList_70 =new ArrayList<>();
        List<String> taskIndexNameList_71 =new ArrayList<>();
        taskIndexNameList_68.add("BdtrackerInitTask");
        taskIndexNameList_68.add("VesselInitTask");
        taskIndexNameList_68.add("DynamicInitTask");
        taskIndexNameList_68.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_68.add("NpthInitTask");
        taskIndexNameList_69.add("APP_SUPER2ATTACHBASEEND_END");
        taskIndexNameList_70.add("APP_SUPER2ATTACHBASEEND_END");
        taskIndexNameList_71.add("all");
        // The five names in this second list include NpthInitTask, whose own second list skips to
        // APP_SUPER2ONCREATEEND_END. As a result NpthInitTask is not linked to
        // APP_SUPER2ONCREATEEND_START in either direction.
        taskIndexs.put("APP_ONCREATE2SUPER_START", new InitTaskInfo("APP_ONCREATE2SUPER_START",true, 806.4975f, taskIndexNameList_71, taskIndexNameList_68, taskIndexNameList_69, taskIndexNameList_70,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_72 =new ArrayList<>();
        List<String> taskIndexNameList_73 =new ArrayList<>();
        List<String> taskIndexNameList_74 =new ArrayList<>();
        List<String> taskIndexNameList_75 =new ArrayList<>();
        taskIndexNameList_72.add("MAIN_SUPER2ONRESUMEEND_END");
        taskIndexNameList_73.add("MAIN_ONRESUME2SUPER_END");
        taskIndexNameList_74.add("MAIN_ONRESUME2SUPER_END");
        taskIndexNameList_75.add("main");
        taskIndexs.put("MAIN_SUPER2ONRESUMEEND_START", new InitTaskInfo("MAIN_SUPER2ONRESUMEEND_START",true, 2.4975123f, taskIndexNameList_75, taskIndexNameList_72, taskIndexNameList_73, taskIndexNameList_74,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_76 =new ArrayList<>();
        List<String> taskIndexNameList_77 =new ArrayList<>();
        List<String> taskIndexNameList_78 =new ArrayList<>();
        List<String> taskIndexNameList_79 =new ArrayList<>();
        taskIndexNameList_76.add("MAIN_SUPER2ONRESUMEEND_START");
        taskIndexNameList_77.add("MAIN_ONRESUME2SUPER_START");
        taskIndexNameList_78.add("MAIN_ONRESUME2SUPER_START");
        taskIndexNameList_79.add("main");
        taskIndexs.put("MAIN_ONRESUME2SUPER_END", new InitTaskInfo("MAIN_ONRESUME2SUPER_END",true, 3.4975123f, taskIndexNameList_79, taskIndexNameList_76, taskIndexNameList_77, taskIndexNameList_78,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_80 =new ArrayList<>();
        List<String> taskIndexNameList_81 =new ArrayList<>();
        List<String> taskIndexNameList_82 =new ArrayList<>();
        List<String> taskIndexNameList_83 =new ArrayList<>();
        taskIndexNameList_80.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_81.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_82.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_83.add("all");
        // The key here is AlogInitTask but the class string spells ALogInitTask, so the last
        // argument is written out separately and not derived from the key.
        taskIndexs.put("AlogInitTask", new InitTaskInfo("AlogInitTask",true, 18.497513f, taskIndexNameList_83, taskIndexNameList_80, taskIndexNameList_81, taskIndexNameList_82,"com.ss.android.init.tasks.ALogInitTask"));
        List<String> taskIndexNameList_84 =new ArrayList<>();
        List<String> taskIndexNameList_85 =new ArrayList<>();
        List<String> taskIndexNameList_86 =new ArrayList<>();
        List<String> taskIndexNameList_87 =new ArrayList<>();
        taskIndexNameList_84.add("FlutterInitTask");
        taskIndexNameList_84.add("TTNetInitTask");
        taskIndexNameList_84.add("AlogInitTask");
        taskIndexNameList_84.add("BDFrescoInitTask");
        taskIndexNameList_84.add("CommonMonitorInitTask");
        taskIndexNameList_84.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_85.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_86.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_87.add("all");
        // Six names in the second list: five tasks plus APP_SUPER2ONCREATEEND_END. That entry
        // lists APP_SUPER2ONCREATEEND_START back in its third list, together with those five tasks
        // and NpthInitTask.
        taskIndexs.put("APP_SUPER2ONCREATEEND_START", new InitTaskInfo("APP_SUPER2ONCREATEEND_START",true, 108.49751f, taskIndexNameList_87, taskIndexNameList_84, taskIndexNameList_85, taskIndexNameList_86,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_88 =new ArrayList<>();
        List<String> taskIndexNameList_89 =new ArrayList<>();
        List<String> taskIndexNameList_90 =new ArrayList<>();
        List<String> taskIndexNameList_91 =new ArrayList<>();
        taskIndexNameList_88.add("APP_SUPER2ATTACHBASEEND_END");
        taskIndexNameList_89.add("APP_ATTACHBASE2SUPER_END");
        taskIndexNameList_90.add("APP_ATTACHBASE2SUPER_END");
        taskIndexNameList_91.add("all");
        taskIndexs.put("APP_SUPER2ATTACHBASEEND_START", new InitTaskInfo("APP_SUPER2ATTACHBASEEND_START",true, 808.4975f, taskIndexNameList_91, taskIndexNameList_88, taskIndexNameList_89, taskIndexNameList_90,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_92 =new ArrayList<>();
        List<String> taskIndexNameList_93 =new ArrayList<>();
        List<String> taskIndexNameList_94 =new ArrayList<>();
        List<String> taskIndexNameList_95 =new ArrayList<>();
        taskIndexNameList_92.add("MAIN_SUPER2ONCREATEEND_START");
        taskIndexNameList_93.add("MAIN_ONCREATE2SUPER_START");
        taskIndexNameList_94.add("MAIN_ONCREATE2SUPER_START");
        taskIndexNameList_95.add("main");
        taskIndexs.put("MAIN_ONCREATE2SUPER_END", new InitTaskInfo("MAIN_ONCREATE2SUPER_END",true, 7.4975123f, taskIndexNameList_95, taskIndexNameList_92, taskIndexNameList_93, taskIndexNameList_94,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_96 =new ArrayList<>();
        List<String> taskIndexNameList_97 =new ArrayList<>();
        List<String> taskIndexNameList_98 =new ArrayList<>();
        List<String> taskIndexNameList_99 =new ArrayList<>();
        taskIndexNameList_96.add("SPLASH_SUPER2ONRESUMEEND_END");
        taskIndexNameList_97.add("SPLASH_ONRESUME2SUPER_END");
        taskIndexNameList_98.add("SPLASH_ONRESUME2SUPER_END");
        taskIndexNameList_99.add("main");
        taskIndexs.put("SPLASH_SUPER2ONRESUMEEND_START", new InitTaskInfo("SPLASH_SUPER2ONRESUMEEND_START",true, 10.497513f, taskIndexNameList_99, taskIndexNameList_96, taskIndexNameList_97, taskIndexNameList_98,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_100 =new ArrayList<>();
        List<String> taskIndexNameList_101 =new ArrayList<>();
        List<String> taskIndexNameList_102 =new ArrayList<>();
        List<String> taskIndexNameList_103 =new ArrayList<>();
        taskIndexNameList_100.add("SPLASH_ONRESUME2SUPER_START");
        taskIndexNameList_101.add("SPLASH_SUPER2ONCREATEEND_START");
        taskIndexNameList_102.add("SPLASH_SUPER2ONCREATEEND_START");
        taskIndexNameList_103.add("main");
        taskIndexs.put("SPLASH_SUPER2ONCREATEEND_END", new InitTaskInfo("SPLASH_SUPER2ONCREATEEND_END",true, 13.497513f, taskIndexNameList_103, taskIndexNameList_100, taskIndexNameList_101, taskIndexNameList_102,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_104 =new ArrayList<>();
        List<String> taskIndexNameList_105 =new ArrayList<>();
        List<String> taskIndexNameList_106 =new ArrayList<>();
        List<String> taskIndexNameList_107 =new ArrayList<>();
        taskIndexNameList_104.add("MAIN_SUPER2ONCREATEEND_END");
        taskIndexNameList_105.add("MAIN_ONCREATE2SUPER_END");
        taskIndexNameList_106.add("MAIN_ONCREATE2SUPER_END");
        taskIndexNameList_107.add("main");
        taskIndexs.put("MAIN_SUPER2ONCREATEEND_START", new InitTaskInfo("MAIN_SUPER2ONCREATEEND_START",true, 6.4975123f, taskIndexNameList_107, taskIndexNameList_104, taskIndexNameList_105, taskIndexNameList_106,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_108 =new ArrayList<>();
        List<String> taskIndexNameList_109 =new ArrayList<>();
        List<String> taskIndexNameList_110 =new ArrayList<>();
        List<String> taskIndexNameList_111 =new ArrayList<>();
        taskIndexNameList_108.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_109.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_110.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_111.add("all");
        taskIndexs.put("CommonMonitorInitTask", new InitTaskInfo("CommonMonitorInitTask",true, 18.497513f, taskIndexNameList_111, taskIndexNameList_108, taskIndexNameList_109, taskIndexNameList_110,"com.ss.android.init.tasks.CommonMonitorInitTask"));
        List<String> taskIndexNameList_112 =new ArrayList<>();
        List<String> taskIndexNameList_113 =new ArrayList<>();
        List<String> taskIndexNameList_114 =new ArrayList<>();
        List<String> taskIndexNameList_115 =new ArrayList<>();
        taskIndexNameList_112.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_113.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_114.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_115.add("all");
        // NpthInitTask passes false like TTNetInitTask, but its third list names
        // APP_ONCREATE2SUPER_START rather than APP_SUPER2ONCREATEEND_START.
        taskIndexs.put("NpthInitTask", new InitTaskInfo("NpthInitTask",false, 18.502487f, taskIndexNameList_115, taskIndexNameList_112, taskIndexNameList_113, taskIndexNameList_114,"com.ss.android.init.tasks.NpthInitTask"));
        List<String> taskIndexNameList_116 =new ArrayList<>();
        List<String> taskIndexNameList_117 =new ArrayList<>();
        List<String> taskIndexNameList_118 =new ArrayList<>();
        List<String> taskIndexNameList_119 =new ArrayList<>();
        taskIndexNameList_116.add("MAIN_ONCREATE2SUPER_START");
        taskIndexNameList_117.add("SPLASH_SUPER2ONRESUMEEND_START");
        taskIndexNameList_118.add("SPLASH_SUPER2ONRESUMEEND_START");
        taskIndexNameList_119.add("main");
        // Its second list names MAIN_ONCREATE2SUPER_START, the only link from the splash chain
        // into the main chain.
        taskIndexs.put("SPLASH_SUPER2ONRESUMEEND_END", new InitTaskInfo("SPLASH_SUPER2ONRESUMEEND_END",true, 9.497513f, taskIndexNameList_119, taskIndexNameList_116, taskIndexNameList_117, taskIndexNameList_118,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_120 =new ArrayList<>();
        List<String> taskIndexNameList_121 =new ArrayList<>();
        List<String> taskIndexNameList_122 =new ArrayList<>();
        List<String> taskIndexNameList_123 =new ArrayList<>();
        taskIndexNameList_120.add("APP_SUPER2ONCREATEEND_END");
        taskIndexNameList_121.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_122.add("APP_SUPER2ONCREATEEND_START");
        taskIndexNameList_123.add("all");
        taskIndexs.put("BDFrescoInitTask", new InitTaskInfo("BDFrescoInitTask",true, 18.497513f, taskIndexNameList_123, taskIndexNameList_120, taskIndexNameList_121, taskIndexNameList_122,"com.ss.android.init.tasks.BDFrescoInitTask"));
        List<String> taskIndexNameList_124 =new ArrayList<>();
        List<String> taskIndexNameList_125 =new ArrayList<>();
        List<String> taskIndexNameList_126 =new ArrayList<>();
        List<String> taskIndexNameList_127 =new ArrayList<>();
        taskIndexNameList_124.add("SPLASH_SUPER2ONRESUMEEND_START");
        taskIndexNameList_125.add("SPLASH_ONRESUME2SUPER_START");
        taskIndexNameList_126.add("SPLASH_ONRESUME2SUPER_START");
        taskIndexNameList_127.add("main");
        taskIndexs.put("SPLASH_ONRESUME2SUPER_END", new InitTaskInfo("SPLASH_ONRESUME2SUPER_END",true, 11.497513f, taskIndexNameList_127, taskIndexNameList_124, taskIndexNameList_125, taskIndexNameList_126,"init_shceduler_internal_task"));
        List<String> taskIndexNameList_128 =new ArrayList<>();
        List<String> taskIndexNameList_129 =new ArrayList<>();
        List<String> taskIndexNameList_130 =new ArrayList<>();
        List<String> taskIndexNameList_131 =new ArrayList<>();
        taskIndexNameList_128.add("APP_ONCREATE2SUPER_END");
        taskIndexNameList_129.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_129.add("VesselInitTask");
        taskIndexNameList_130.add("APP_ONCREATE2SUPER_START");
        taskIndexNameList_130.add("VesselInitTask");
        taskIndexNameList_131.add("all");
        // The last entry put, though order is irrelevant for a HashMap keyed by name. Its
        // 110.49751f sits one above the 109.49751f of APP_ONCREATE2SUPER_END, the only name in its
        // second list.
        taskIndexs.put("DynamicInitTask", new InitTaskInfo("DynamicInitTask",true, 110.49751f, taskIndexNameList_131, taskIndexNameList_128, taskIndexNameList_129, taskIndexNameList_130,"com.ss.android.init.tasks.DynamicInitTask"));
    }

    /**
     * Replaces the delay collector list with seven fresh collectors. Clearing first stops
     * duplicates on a repeat call, and sDelayTaskInfoList is not refreshed by running this again.
     */
    static void initDelayTaskCollectors () {
        sDelayTaskCollectors.clear();
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__1957477949());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__1314841078());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__2088469466());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__619994869());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__1007469316());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__2032018574());
        sDelayTaskCollectors.add(new com.bytedance.lego.init.generate.DelayTaskCollector__1808443077());
    }



    /**
     * Replaces the feed-show collector list with seven fresh collectors, clearing first so a
     * repeat call still yields seven. A filled sFeedShowTaskInfoList is left untouched.
     */
    static void initFeedShowTaskCollectors () {
        sFeedShowTaskCollectors.clear();
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__1957477949());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__1314841078());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__2088469466());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__619994869());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__1007469316());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__2032018574());
        sFeedShowTaskCollectors.add(new com.bytedance.lego.init.generate.FeedShowTaskCollector__1808443077());
    }

    /**
     * Builds the collector list only when it is empty, so the first call fills it and later calls
     * return the same list unchanged.
     */
    private static List<IPeriodTaskCollector> getCollectors() {
        if (sCollectors.isEmpty()) {
            initPeriodCollectors();
        }
        return sCollectors;
    }
    /**
     * Same fill-when-empty rule as getCollectors, applied to the delay collectors.
     */
    private static List<IDelayTaskCollector> getDelayTaskCollectors() {
        if (sDelayTaskCollectors.isEmpty()) {
            initDelayTaskCollectors();
        }
        return sDelayTaskCollectors;
    }

    /**
     * Same fill-when-empty rule as getCollectors, applied to the feed-show collectors.
     */
    private static List<IFeedShowTaskCollector> getFeedShowTaskCollectors() {
        if (sFeedShowTaskCollectors.isEmpty()) {
            initFeedShowTaskCollectors();
        }
        return sFeedShowTaskCollectors;
    }

    /**
     * Gathers period tasks once. A new list is created, each collector from getCollectors is
     * handed that list in order, and the list is kept. Later calls skip the collectors and return
     * the same object, so a caller that changes it changes what every later caller sees.
     */
    public static List<PeriodTaskInfo> getAllPeriodTaskInfo() {
        if (sPeriodTaskInfoList == null) {
            // The cache is assigned before any collector runs. If a collector throws, the partly
            // filled list stays cached and no later call reruns the collectors.
            sPeriodTaskInfoList = new ArrayList<PeriodTaskInfo>();

            for (IPeriodTaskCollector collector : getCollectors()) {
                collector.collectPeriodTask(sPeriodTaskInfoList);
            }
        }
        return sPeriodTaskInfoList;
    }

    /**
     * Returns the shared map itself and builds it only when it is empty. If a caller clears the
     * map, the next call rebuilds all 33 entries as new objects.
     */
    public static Map<String, InitTaskInfo> getInitTaskIndexs() {

        if(taskIndexs.isEmpty())
            initTasksIndexs();
        return taskIndexs;
    }

    /**
     * Gathers delay tasks once into a shared list, passing the same list to each collector in list
     * order. Later calls return that list without calling collectors again.
     */
    public static List<DelayTaskInfo> getAllDelayTaskInfo() {
        if (sDelayTaskInfoList == null) {
            // Assigned before collection for the same reason as the period cache, so a collector
            // that fails part-way leaves the partly filled list in place for every later call.
            sDelayTaskInfoList = new ArrayList<>();

            for (IDelayTaskCollector collector : getDelayTaskCollectors()) {
                collector.collectDelayTask(sDelayTaskInfoList);
            }
        }
        return sDelayTaskInfoList;
    }

    /**
     * Gathers feed-show tasks once into a shared list and returns the same instance on every later
     * call.
     */
    public static List<FeedShowTaskInfo> getAllFeedShowTaskInfo() {
        if (sFeedShowTaskInfoList == null) {
            sFeedShowTaskInfoList = new ArrayList<>();

            for (IFeedShowTaskCollector collector : getFeedShowTaskCollectors()) {
                // Feed-show collectors are called through collectTask rather than a type-specific
                // name, but they receive the shared list in the same order as the other
                // collectors.
                collector.collectTask(sFeedShowTaskInfoList);
            }
        }
        return sFeedShowTaskInfoList;
    }
}
