/*
 * Screen-name strings, usable as the screen name an OtherScreen passes to ScreenRecord.Builder.
 * Each value is non-empty, so createScreenRecordBuilder does not reject it for being empty.
 * CHANNEL ends with an underscore, unlike the other values.
 */
package com.bytedance.article.common.event;

/**
 * Holds only static string constants, so it is used through the class name.
 */
public class ScreenNameConstants {
    /**
     * 主页面
     */
    public static final String HOMEPAGE = "homepage";

    /**
     * 频道
     */
    public static final String CHANNEL = "channel_";

    /**
     * 频道管理
     */
    public static final String CHANNEL_MANAGE = "channel_manage";

    /**
     * 频道推荐
     */
    public static final String CHANNEL_RECOMMEND = "channel_recommend";

    /**
     * 频道订阅
     */
    public static final String CHANNEL_SUBSCRIPTION = "channel_subscription";

    /**
     * 内容详情
     */
    public static final String THREAD_DETAIL = "thread_detail";

    /**
     * 小视频全屏
     */
    public static final String VIDEO_FULLSCREEN = "video_fullscreen";

    /**
     * 评论
     */
    public static final String GOSSIP = "gossip";

    /**
     * 离线
     */
    public static final String OFFLINE_DOWNLOAD = "offline_download";

    /**
     * 收藏
     */
    public static final String FAVORITE = "favorite";

    /**
     * Plain screen name "activity"; it has no descriptive comment of its own.
     */
    public static final String ACTIVITY = "activity";

    /**
     * Plain screen name "mall".
     */
    public static final String MALL = "mall";

    /**
     * 设置
     */
    public static final String SETTINGS = "settings";

    /**
     * 黑名单
     */
    public static final String BLACKLIST = "blacklist";

    /**
     * 账号管理
     */
    public static final String ACCOUNT_MANAGE = "account_manage";

    /**
     * 选择城市
     */
    public static final String CHOOSE_CITY = "choose_city";

    /**
     * 选择城区
     */
    public static final String CHOOSE_LOCATION = "choose_location";

    /**
     * 反馈
     */
    public static final String FEED_BACK_MESSAGE = "feed_back_message";

    /**
     * 反馈
     */
    public static final String FEED_BACK_QUESTION = "feed_back_question";

    /**
     * 消息
     */
    public static final String MESSSAGE = "message";

    /**
     * 版本更新
     */
    public static final String UPDATE = "update";

    /**
     * 版本更新详情
     */
    public static final String UPDATE_DETAIL = "update_detail";

    /**
     * Screen name "write_update", listed apart from the update screens above it.
     */
    public static final String WRITE_UPDATE = "write_update";

    /**
     * 搜索
     */
    public static final String SEARCH_INPUT = "search_input";

    /**
     * 搜索结果
     */
    public static final String SEARCH_RESULT = "search_result";

    /**
     * 查看图片
     */
    public static final String VIEW_PICTURE = "view_picture";

    /**
     * Screen name "report".
     */
    public static final String REPORT = "report";

    /**
     * 问答答案列表
     */
    public static final String WENDA_ANSWER_LIST = "wenda_answer_list";

    /**
     * 写文章
     */
    public static final String WRITE_THREAD = "write_thread";

    /**
     * 我关注的人
     */
    public static final String PROFILE_FOLLOWING = "profile_following";

    /**
     * 关注我的人
     */
    public static final String PROFILE_FOLLOWER = "profile_follower";

    /**
     * 话题页面
     */
    public static final String TOPIC_RECOMMEND = "topic_recommend";

    /**
     * 赞过的人
     */
    public static final String ALL_DIGGERS = "all_diggers";

    /**
     *  推送弹框
     */
    public static final String PUSH_POPUP = "push_popup";

    /**
     *  关注推荐
     */
    public static final String CONCERN_RECOMMEND = "concern_recommend";

    /**
     *  邀请好友页面
     */
    public static final String INVITE_FRIENDS = "invite_friends";

    /**
     *  添加好友页面
     */
    public static final String ADD_FRIENDS = "add_friends";

    //底tab收藏
    public static final String BOTTOM_NAVBAR_FOLLOW = "bottom_navbar_follow";

    //底tab关注
    public static final String BOTTOM_NAVBAR_CONCERN = "bottom_navbar_concern";

    //底tab我的
    public static final String BOTTOM_NAVBAR_MINE = "bottom_navbar_mine";

    //底部话题收藏
    public static final String BOTTOM_NAVBAR_TOPIC_FOLLOW = "bottom_navbar_topic_follow";

    //底部话题推荐
    public static final String BOTTOM_NAVBAR_TOPIC_RECOMMEND = "bottom_navbar_topic_recommend";

    // 自媒体
    public static final String MEDIA_HOME = "media_home";
    /**
     * Screen name "media_recommend", grouped after MEDIA_HOME.
     */
    public static final String MEDIA_RECOMMEND = "media_recommend";


    //登录注册
    //登录注册引导页
    public static final String LOGIN_GUIDE = "login_guide";

    //登录-手机号登录
    public static final String LOGIN_MOBILE = "login_mobile";

    //登录-其他登录方式
    public static final String LOGIN_MORE = "login_more";

    //注册-输入手机号(注册)
    public static final String REGISTER_MOBILE_INPUT_PHONE_NUMBER = "register_mobile_input_phone_number";

    //注册--输入密码
    public static final String REGISTER_MOBILE_INPUT_PASSWORD = "register_mobile_input_password";

    //更换手机号--输入验证码
    public static final String CHANGE_MOBILE_INPUT_CAPTCHA = "change_moblie_input_captcha";

    //更换手机号--输入手机号
    public static final String CHANGE_MOBILE_INPUT_PHONE_NUMBER = "change_moblie_input_phone_number";

    //忘记密码--输入手机号
    public static final String FORGET_PASSWORD_INPUT_PHONE_NUMBER = "forget_password_input_phone_number";

    //忘记密码--输入新密码
    public static final String FORGET_PASSWORD_INPUT_NEW_PASSWORD = "forget_password_input_new_password";

}
