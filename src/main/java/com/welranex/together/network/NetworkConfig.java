/*
 * Holds the server addresses, a timeout value and the numeric error codes the server can return,
 * plus a shared table that maps each code to a message. initErrorMap fills errorMap with one
 * Chinese message per code, and getErrorMsg looks a code up, falling back to a generic
 * unknown-error text. Because the table is static and starts empty, initErrorMap has to run before
 * lookups return anything but the fallback.
 */
package com.welranex.together.network;

import android.text.TextUtils;
import android.util.SparseArray;

public class NetworkConfig {

	public static final int MESSAGE_INTERNAL = 2;

	/**
	 * Server error codes; every code declared in this class is registered in initErrorMap, so any
	 * other code gets the fallback message in getErrorMsg.
	 */
	public static final int HTTP_PARAMTER_EXCEPTION = 3000;		
	public static final int HTTP_DATABASE_EXCEPTION = 3001;		
	public static final int HTTP_OPERATION_EXCEPTION = 3002;	
	public static final int HTTP_PRAISED_EXCEPTION = 3003;		
	public static final int HTTP_LOGIN_NOTPASS_EXCEPTION = 3004;
	public static final int HTTP_CHATROOM_ID_EXCEPTION= 3026;
	public static final int HTTP_CHATROOM_LIMIT_EXCEPTION= 3027;


	public static final int HTTP_REGISTER_VERCODE_NOTEXIST_EXCEPTION = 3020;  	   
	public static final int HTTP_REGISTER_VERCODE_ERROR_EXCEPTION =3021;
	public static final int HTTP_REGISTER_ISREGISTER_EXCEPTION=3022; 	   
	public static final int HTTP_PHONE_ERROR_EXCEPTION=3023;                       
	public static final int HTTP_SMS_ERROR_EXCEPTION=3024;
	public static final int HTTP_SMS_NOLINK_EXCEPTION = 3025;


	/**
	 * Empty until initErrorMap runs; it is public and mutable, so any caller can add or replace
	 * entries.
	 */
	public static SparseArray<String> errorMap = new SparseArray<String>();


	public static final int HTTP_CONN_TIME_OUT = 30 * 1000;

        
	public static final String URL_SERVER = "http://portal.example";
	public static final String URL_COMET_SERVER = "http://comet.appsite.example";
	public static final String URL_MQ_SERVER = "http://mq.api.portal.example";

	public static final String URL_SESSION = "https://im.appsite.example/session";

	public static final String HOME_PAGE = "http://mobile.appsite.example/m";
	public static final String HOME_PAGE_STATIC = "http://mobile.appsite.example/static/index.html";
	public static final String SHARE_ACT_URL="http://mobile.appsite.example/m/activity/det?aid=";

	public static final String URL_SHARE_MOMENT="http://mobile.portal.example/m/sharephoto/index/";
	public static final String URL_MY_JOIN_MOVEMENT="http://mobile.portal.example/m/appactivity/join";
	public static final String URL_MY_CREATE_MOVEMENT="http://mobile.portal.example/m/appactivity/publish";

	public static final String URL_API_SERVER = "https://im.appsite.example";

	/**
	 * Built by concatenation from URL_API_SERVER, so changing the base changes these too; as
	 * compile-time constants they are copied into the classes that use them, which then need
	 * recompiling.
	 */
	public static final String URL_MOVEMENTS = URL_API_SERVER + "/movements";
	public static final String URL_UPLOAD_FILE = URL_API_SERVER+"/_upload_files";

    //vote
    public static final String URL_API_VOTE = URL_API_SERVER + "/vote";
    public static final String URL_API_LAUNCH_VOTE = URL_API_VOTE + "/create";
    public static final String URL_API_VOTE_LIST = URL_API_VOTE + "/lists";

	/**
	 * Calling this more than once only rewrites the same keys with the same text.
	 */
	public static void initErrorMap(){

		errorMap.put(HTTP_PARAMTER_EXCEPTION, "参数错误");
		errorMap.put(HTTP_DATABASE_EXCEPTION, "系统错误,服务器操作数据库错误");
		errorMap.put(HTTP_OPERATION_EXCEPTION, "操作错误");
		errorMap.put(HTTP_PRAISED_EXCEPTION, "已经点赞过了");
		errorMap.put(HTTP_LOGIN_NOTPASS_EXCEPTION, "帐号与密码不匹配");

		errorMap.put(HTTP_REGISTER_VERCODE_NOTEXIST_EXCEPTION, "验证码不存在");
		errorMap.put(HTTP_REGISTER_ISREGISTER_EXCEPTION, "用户注册,账号已存在");
		errorMap.put(HTTP_REGISTER_VERCODE_ERROR_EXCEPTION, "验证码错误");
		errorMap.put(HTTP_PHONE_ERROR_EXCEPTION, "手机号码错误");
		errorMap.put(HTTP_SMS_ERROR_EXCEPTION, "短信发送失败");
		errorMap.put(HTTP_SMS_NOLINK_EXCEPTION, "不能进行通信,发送信息的时候");
		errorMap.put(HTTP_CHATROOM_ID_EXCEPTION, "用户ID相等");
		errorMap.put(HTTP_CHATROOM_LIMIT_EXCEPTION, "上限错误");

	}

	public static String getErrorMsg(int errorCode){

		// SparseArray.get returns null for a missing key, and TextUtils.isEmpty treats null as
		// empty, so an unregistered code such as 3010 yields the fallback text.
		String msg = errorMap.get(errorCode);

		return TextUtils.isEmpty(msg) ? "未知错误" : msg;

	}
}
