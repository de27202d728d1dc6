/*
 * Hosts a bridge-enabled WebView that loads the page named by the "url" intent extra and lets that
 * page's JavaScript drive native screens. initWebView sets up the Weibo, QQ and WeChat SDKs, the
 * request headers and the WebView settings, then registerHandlers binds named page calls to
 * methods such as chat, browsePhotos and writeComment before the page loads. The page picks which
 * single action-bar button is shown through changeMenuItem, and onOptionsItemSelected dispatches
 * on that shared currentItem value. Results from launched activities (file picks, comments,
 * search) return through onActivityResult and are pushed back into the page with
 * webView.callHandler. Sharing starts from one dialog that branches to friends, WeChat, QQ,
 * moments or Weibo.
 */
package com.norbevan.together.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welranex.together.ChatroomManager;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.ui.dialogs.CustomShareDialogFragment;
import com.welranex.together.ui.dialogs.FilterPopup;
import com.welranex.together.utils.CommonTools;
import com.welranex.together.utils.ImageUtils;
import com.welranex.together.utils.Utils;
import com.norbevan.together.JsBridge.BridgeHandler;
import com.norbevan.together.JsBridge.BridgeWebView;
import com.norbevan.together.JsBridge.CallBackFunction;
import com.norbevan.together.JsBridge.DefaultHandler;
import com.norbevan.together.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives Weibo share results as IWeiboHandler.Response and clicks from the FilterMenu rows
 * as View.OnClickListener.
 */
public class JsBridgeActivity extends ActionBarActivity implements View.OnClickListener,IWeiboHandler.Response{
    /** Used to upload file */
    ValueCallback<Uri> mUploadMessage;
    /**
     * The bridge view: native code calls page handlers through callHandler(payload, callback,
     * handlerName), and the page reaches native code through the handlers registered in
     * registerHandlers.
     */
    BridgeWebView webView;
    Gson gson;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, and any code it
     * does not match still falls through to the Weibo SSO callback.
     */
    public final static int REQUEST_COMMENT_CODE = 1;
    public final static int REQUEST_SELECT_FRIEND=2;
    public final static int REQUEST_SELECT_GROUP=3;
    public final static int REQUEST_SEARCH = 4;
    /**
     * Used for the image picker started by pickFile; a zero code does not clash with the other
     * codes here.
     */
    public final static int REQUEST_RESULTCODE = 0;
    /**
     * Loading dialog passed to the chatroom fetch in groupChat; the separate progressDialog field
     * serves the follow and subscribe-chat flows.
     */
    Dialog mProgressDialog;
    /**
     * Set on each showFilterJoin call and dismissed in onClick after any filter row is tapped.
     */
    FilterMenu filterJoinMenu;
    /**
     * View that positions the "my enrollment" filter popup.
     */
    View menuAnchor;
    private ChatroomManager chatroomManager;
    /**0：不显示右侧按钮 1：过滤按钮 2：写评论按钮 3:我的报名 4：分享**/
    static final int NO_MENUITEM = 0;
    static final int ITEM_FILTER = 1;
    static final int ITEM_COMMENT = 2;
    static final int ITEM_JOIN = 3;
    static final int ITEM_SHARE = 4;
    /**
     * Two extra button modes beyond those listed above: a "follow" text button and a "chat" text
     * button for a subscription account, both acting on the subscribe field.
     */
    static final int ITEM_FOLLOW_SUBSCRIBE = 5;
    static final int ITEM_CHAT_SUBSCRIBE = 6;
    /**
     * Current right-button mode, one of the constants above; onPrepareOptionsMenu draws it and
     * onOptionsItemSelected dispatches on it, so both must handle the same set of values.
     */
    int currentItem = 0;

    /**
     * Status bar height in pixels, used as the vertical offset when placing the popups.
     */
    int statusBarHeight = 0;
    /**
     * Display width in pixels, read once in initWebView; the search filter popup takes 92 percent
     * of it.
     */
    int windowWidth = 0;
    /**
     * Page address from the launching intent; used both to sync cookies and to load the page.
     */
    String url;

    //微博相关的变量
    private AuthInfo mAuthInfo;
    //获取到的token相关信息，包括token值、有效期和allowAuthorize等
    private Oauth2AccessToken mAccessToken;
    //封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能
    private SsoHandler ssoHandler; //SSO 授权
    /**
     * Share API instance that must be created and registered before onNewIntent hands it a
     * returning Weibo intent.
     */
    private IWeiboShareAPI mWeiboShareAPI;
    /**
     * Raw JSON of the item last opened in the share dialog; the friend share forwards it as is and
     * the Weibo listener builds its text from it after authorization completes.
     */
    private String shareMsg;

    //QQ相关变量
    private Tencent mTencent;
    //微信相关变量
    private IWXAPI mWxapi;

    //进度提醒
    private Dialog progressDialog;

    /**
     * Subscription account built by getSubcribe from page data; null when parsing failed or no
     * page has supplied one, in which case the follow and chat buttons do nothing.
     */
    private Subscribe subscribe;
    private SubscribeManager subscribeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jsbridge);
        // A missing extra leaves url null, which then reaches synCookies and loadUrl unchanged.
        url = getIntent().getStringExtra("url");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
        getSupportActionBar().setTitle("加载中");
        // Non-cancelable dialog shown while following a subscription and handed to the
        // subscription chat start.
        progressDialog = CommonTools.createLoadingDialog(this, "请稍候...", false);

        statusBarHeight = Utils.getStatusBarHeight(this);
        // Must run after setContentView because it looks up the anchor, the WebView and the
        // warning views by id.
        initWebView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Relies on initWebView having created mWeiboShareAPI during onCreate.
        super.onNewIntent(intent);
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
        // 来接收微博客户端返回的数据；执行成功，返回 true，并调用
        // {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only success and failure produce a toast; cancellation and any other code are silently
        // ignored.
        switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Utils.showToast(this, "分享成功", Toast.LENGTH_LONG);
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                Utils.showToast(this, "分享失败", Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Called once from onCreate; the order matters because the bridge handlers are registered
     * before loadUrl so the page can call them as soon as it runs.
     */
    @SuppressLint("NewApi")
    protected void initWebView(){
        // Remote WebView debugging exists from API 19; it is turned on only when the app is built
        // debuggable.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        gson = new Gson();

        //微博相关变量初始化
        mAuthInfo = new AuthInfo(this,"YOUR_WEIBO_APP_KEY","http://www.sina.com","email,direct_messages_read,direct_messages_write,"+
                "friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," + "invitation_write");
        // registerApp has to follow creation so later sendRequest calls and response handling
        // work.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();

        //创建QQ分函数的实例
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        //微信相关变量
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mWxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // 将应用的appId注册到微信
        mWxapi.registerApp("YOUR_WECHAT_APP_ID");


        // Cached manager references used by the chat and subscription bridge methods.
        chatroomManager = Together.getInstance().getChatroomManager();
        subscribeManager = Together.getInstance().getSubscribeManager();

        menuAnchor = findViewById(R.id.anchor);
        mProgressDialog = CommonTools.createLoadingDialog(this, "请稍后...", false);

        windowWidth = getWindowManager().getDefaultDisplay().getWidth();
        webView = (BridgeWebView) findViewById(R.id.webView);
        // 请求头
        HashMap<String, String> headers = new HashMap<String, String>();
        // The current session uid and the app id travel as HTTP headers on the initial page load,
        // so the page can identify the user without a separate bridge call.
        String uId = String.valueOf(Together.getInstance().getSession().getUid());
        headers.put("uid", uId);
        headers.put("appId", getString(R.string.app_id));

        webView.getSettings().setDomStorageEnabled(true);
        // 8*1024*1024 bytes, an 8 MB application cache stored in the app's cache directory.
        webView.getSettings().setAppCacheMaxSize(8*1024*1024);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // Plain file access stays on, but pages loaded from file URLs may not read other files or
        // other origins.
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        //file 页面不允许跨域访问
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        /** Initialize bridge-javascript related context */
        webView.initContext(this, "WebViewJavascriptBridge.js.txt", new DefaultHandler(),new BridgeWebView.OnNetworkListener(){
            // Called by the bridge view with true when the network is usable and false when it is
            // not; false hides the WebView and shows the warning layout.
            @Override
            public void toggleNetworkWarning(boolean toggle) {
                final View warning = findViewById(R.id.layoutWarning);
                warning.setVisibility(toggle ? View.GONE: View.VISIBLE);
                webView.setVisibility(toggle ? View.VISIBLE: View.GONE);
                // The retry listener is reassigned on each call; tapping it hides the warning and
                // reloads, and the next callback decides visibility again.
                findViewById(R.id.btnWarning).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        warning.setVisibility(View.GONE);
                        webView.reload();
                    }});
            }});
        /** Initialize web view */
        webView.setWebChromeClient(new WebChromeClient() {
            // The page title replaces the "loading" title set in onCreate.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                getSupportActionBar().setTitle(title);
            }

            // These three overloads are not part of the public WebChromeClient API, so they carry
            // no @Override; each signature leads to the single-argument version, which keeps the
            // callback and opens the picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType,
                                        String capture) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                pickFile();
            }

        });

        // Handlers are registered before the page loads so its early bridge calls find them.
        registerHandlers();
        // Cookies for the target address are written before loadUrl so the first request carries
        // them.
        webView.synCookies(this, url);
      	//把uid传给js
      	webView.loadUrl(url, headers);
    }

    /**
     * Each branch handles one request code; the SSO forward after the switch runs for every
     * request code whenever a Weibo authorization has been started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result;
        switch(requestCode){
            case REQUEST_RESULTCODE:
                // No pending upload callback means no file chooser is waiting, so the result is
                // dropped and the SSO forward below is skipped as well.
                if (null == mUploadMessage) return;
                // Cancel or missing data delivers null, which tells the page that no file was
                // chosen.
                result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                // Cleared so a later chooser request starts fresh and a stale callback is not
                // answered twice.
                mUploadMessage = null;
                break;
            case REQUEST_COMMENT_CODE:
                if (resultCode == RESULT_OK) {
                    // Only a confirmed comment is relayed to the page; cancel leaves it unchanged.
                    onAddedComment(intent);
                }
                break;
            case REQUEST_SEARCH://处理搜索结果
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        String jsonData = intent.getStringExtra("selection");
                        // The search screen returns its selection as a JSON string, passed
                        // unchanged to the page's searchActivity handler.
                        webView.callHandler(jsonData, null, "searchActivity");
                    }
                }
                break;
        }
        //SSO 授权回调
        //重要：发起 SSO 登陆的 Activity 必须重写 onActvityResult
        if (ssoHandler != null) {
            // The SSO handler needs the raw result to finish Weibo authorization; it is non-null
            // only after the Weibo share button was pressed.
            ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
        }
    }

    /**
     * Opens any app that can return an image; the result arrives under REQUEST_RESULTCODE and is
     * delivered to mUploadMessage.
     */
    public void pickFile() {
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.setType("image/*");
        startActivityForResult(chooserIntent, REQUEST_RESULTCODE);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Stores the mode and asks the framework to rebuild the menu, which calls onPrepareOptionsMenu
     * again.
     */
    protected void changeMenuItem(int item) {
        currentItem = item;
        invalidateOptionsMenu();
    }

    /**
     * Inflates the menu and then adjusts its first item: NO_MENUITEM clears everything, the icon
     * modes swap the drawable, and the two subscription modes set a text title instead. The filter
     * and enrollment modes share the same search icon.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.homepage_fragment, menu);
        switch (currentItem) {
            case NO_MENUITEM:
                menu.clear();
                break;
            case ITEM_FILTER:
                menu.getItem(0).setIcon(R.drawable.ic_action_search);
                menu.getItem(0).setVisible(true);
                break;
            case ITEM_COMMENT://写评论
                menu.getItem(0).setIcon(R.drawable.ic_write_comment);
                menu.getItem(0).setVisible(true);
                break;
            case ITEM_JOIN:
                menu.getItem(0).setIcon(R.drawable.ic_action_search);
                menu.getItem(0).setVisible(true);
                break;
            case ITEM_SHARE:
                menu.getItem(0).setIcon(R.drawable.ic_share_item);
                menu.getItem(0).setVisible(true);
                break;
            case ITEM_FOLLOW_SUBSCRIBE:
                menu.getItem(0).setTitle("关注");
                menu.getItem(0).setVisible(true);
                break;
            case ITEM_CHAT_SUBSCRIBE:
                menu.getItem(0).setTitle("聊天");
                menu.getItem(0).setVisible(true);
                break;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.filter_action:
                switch (currentItem) {
                    case NO_MENUITEM:
                        break;
                    case ITEM_FILTER:
                        showSearchActivity();
                        break;
                    case ITEM_COMMENT:
                        writeComment(null);
                        break;
                    case ITEM_JOIN:
                        showFilterJoin();
                        break;
                    case ITEM_SHARE:
                        // Asks the page's getActivity handler, with an empty payload, for the
                        // current activity's JSON and opens the share dialog with the reply; a
                        // reply that is not valid JSON is only logged.
                        webView.callHandler("", new CallBackFunction(){
                            @Override
                            public void onCallBack(String data) {
                                try {
                                    shareActivity(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}, "getActivity");
                        break;
                    case ITEM_FOLLOW_SUBSCRIBE:
                        followSubscribe(subscribe);
                        break;
                    case ITEM_CHAT_SUBSCRIBE:
                        chatSubscribe(subscribe);
                        break;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        String jsonFormat = "{\"%s\":\"%s\"}";
        switch (v.getId()) {
            case R.id.tvStayPay:
                webView.callHandler(String.format(jsonFormat, "payState", "pending"), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(待支付)");
                break;
            case R.id.tvPayed:
                webView.callHandler(String.format(jsonFormat, "payState", "paid"), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(已支付)");
                break;
            case R.id.tvStayConfirm:
                webView.callHandler(String.format(jsonFormat, "state", "1"), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(待确认)");
                break;
            case R.id.tvConfirmed:
                webView.callHandler(String.format(jsonFormat, "state", "2"), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(已通过)");
                break;
            case R.id.tvNotpass:
                webView.callHandler(String.format(jsonFormat, "state", "3"), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(未通过)");
                break;
            case R.id.tvAll:
                webView.callHandler(String.format(jsonFormat, "", ""), null, "filterMyEnroll");
                getSupportActionBar().setTitle("我的报名(全部)");
                break;
        }
        // Clicks come from FilterMenu rows, which showFilterJoin assigns to filterJoinMenu before
        // showing, so the popup closes after any choice.
        filterJoinMenu.dismiss();
    }

    /**
     * 当在页面中增加新评论时，需要将新增评论相关信息传给javascript
     */
    private void onAddedComment(Intent intent) {
        // Builds the payload for the page's addedComment handler from the extras returned by the
        // comment screen.
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("commentId", intent.getStringExtra("commentId"));
        param.put("content", intent.getStringExtra("content"));
        param.put("toContent", intent.getStringExtra("toContent"));
        param.put("toNickName", intent.getStringExtra("toNickName"));
        // toUid is sent as a string; a missing extra becomes "0".
        param.put("toUid", "" + intent.getIntExtra("toUid", 0));
        // Gson skips null map values by default, so extras absent from the intent are left out of
        // the JSON.
        String data = gson.toJson(param);
        webView.callHandler(data, null, "addedComment");
    }

    /**
     * Shows the search filter popup at the top right, 92 percent of the display wide; for example
     * a 1080-pixel display gives (int)(993.6) = 993 pixels. Submitted filter data goes to the
     * page's searchActivity handler.
     */
    protected void showFilterPop() {
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        FilterPopup filterPopup = new FilterPopup(this, (int) (windowWidth * 0.92), ViewGroup.LayoutParams.MATCH_PARENT, new FilterPopup.onSubmitListener() {
            @Override
            public void onSubmit(String data) {
                webView.callHandler(data, null, "searchActivity");
            }
        });

        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        filterPopup.showAtLocation(webView, Gravity.TOP | Gravity.RIGHT, 0, statusBarHeight);
        // The window dims to half alpha 50 ms after showing, and the dismiss listener restores
        // full alpha, so the two steps share the same layout-params object.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                lp.alpha = 0.5f;
                getWindow().setAttributes(lp);
            }
        }, 50);
    }

    /**
     * A new popup is made on each call; it is placed 20 pixels from the right and just below the
     * status bar plus the action bar.
     */
    protected void showFilterJoin() {
        filterJoinMenu = new FilterMenu(this);
        filterJoinMenu.showAtLocation(menuAnchor, Gravity.TOP | Gravity.RIGHT, 20, statusBarHeight + getSupportActionBar().getHeight());
    }

    /**
     * Expects JSON with id, url, name and imageUrl; missing fields read as 0 or empty strings, and
     * text that is not JSON throws before any dialog is shown.
     */
    protected void shareActivity(String data) throws JSONException {
        shareMsg = data;
        JSONObject param = new JSONObject(shareMsg);
        final int aID = param.optInt("id");
        final String url = param.optString("url");
        final String name = param.optString("name");
        final String imageUrl = param.optString("imageUrl");

        CustomShareDialogFragment dialogFragment = CustomShareDialogFragment.newInstance(this);

        dialogFragment.setOnShareListener(new CustomShareDialogFragment.onShareListener() {

            @Override
            public void onToFriend() {
                //分享到朋友
                Intent intent = new Intent(JsBridgeActivity.this, ChatroomSelectActivity.class);
                // Friends receive the raw share JSON rather than the parsed fields.
                intent.putExtra("content", shareMsg);
                startActivity(intent);

            }

            @Override
            public void onToWx() {
                //分享到微信
                //初始化一个WXWebpageObject对象
                WXWebpageObject webpage = new WXWebpageObject();
                //把用户需要跳转的连接地址赋值给WXWebpageObject的webpageUrl
                webpage.webpageUrl = url;
                //用WXWebpageObject对象初始化一个WXMediaMessage对象
                final WXMediaMessage msg = new WXMediaMessage(webpage);
                //给WXMediaMessage对象的标题title,和描述description,赋值
                msg.title = name;
                msg.description = name;
                //初始化一个SendMessageToWX.Req()对象，用来将数据传递到微信
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                //用transaction唯一标识一个请求
                req.transaction = String.valueOf(System.currentTimeMillis());
                //用WXMediaMessage对象初始化SendMessageToWX.Req()对象的message
                req.message = msg;
                //向req.scene赋值，值：WXSceneSession（朋友）WXSceneTimeline（朋友圈）
                req.scene = SendMessageToWX.Req.WXSceneSession;
                //请求微信
                mWxapi.sendReq(req);
            }

            // The thumbnail is downloaded on a worker thread, so the timeline request is sent from
            // that thread too.
            @Override
            public void onToWxTimeLine() {
                //在子线程中执行HTTP同步请求
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches the share image over the network and scales it to a 50 by 50
                        // thumbnail below.
                        Bitmap bmp = ImageUtils.getBitmapWithUrl(imageUrl);
                        //分享到朋友圈
                        //初始化一个WXWebpageObject对象
                        WXWebpageObject webpage = new WXWebpageObject();
                        //把用户需要跳转的连接地址赋值给WXWebpageObject的webpageUrl
                        webpage.webpageUrl = url;
                        //用WXWebpageObject对象初始化一个WXMediaMessage对象
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        //给WXMediaMessage对象的标题title,和描述description,赋值
                        msg.title = name;
                        msg.description = name;
                        //调整大小后回收原始图片，否则内存可能会不够用
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 50, 50, true);
                        // The original bitmap is recycled once the scaled copy exists;
                        // bmpToByteArray is told to recycle the thumbnail as well.
                        bmp.recycle();
                        //给WXMediaMessage对象赋值缩略图thumbData
                        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                        //初始化一个SendMessageToWX.Req()对象，用来将数据传递到微信
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        //用transaction唯一标识一个请求
                        req.transaction = String.valueOf(System.currentTimeMillis());
                        //用WXMediaMessage对象初始化SendMessageToWX.Req()对象的message
                        req.message = msg;
                        //向req.scene赋值，值：WXSceneSession（朋友）WXSceneTimeline（朋友圈）
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        //请求微信
                        mWxapi.sendReq(req);
                    }
                }).start();
            }

            @Override
            public void onToMoment() {
                //分享到时刻
                Intent intent = new Intent(JsBridgeActivity.this, ShareMomentActivity.class);
                // Opens the moment composer with a link type; the link address ends in aid=
                // followed by the parsed id, so a missing id gives aid=0.
                intent.putExtra("type", Moment.TYPE_LINK);
                intent.putExtra("title", name);
                intent.putExtra("url", "http://mobile.example/m/activity/det?aid=" + aID);
                intent.putExtra("iconUrl", imageUrl);
                startActivity(intent);
            }

            @Override
            public void onToQQ() {
                /**分享到QQ**/
                //封装传递参数的字典
                Bundle params = new Bundle();
                // Default QQ share type with the name as both title and summary and the page url
                // as the target.
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                params.putString(QQShare.SHARE_TO_QQ_TITLE, name);
                params.putString(QQShare.SHARE_TO_QQ_SUMMARY, name);
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
                params.putString(QQShare.SHARE_TO_QQ_APP_NAME, getResources().getString(R.string.app_name));
                // All three outcomes are ignored, so the user sees no confirmation of a QQ share.
                mTencent.shareToQQ(JsBridgeActivity.this, params, new IUiListener() {
                    @Override
                    public void onCancel() {
                        //用户取消分享
                    }

                    @Override
                    public void onComplete(Object o) {
                        //成功
                    }

                    @Override
                    public void onError(UiError uiError) {
                        //失败
                    }
                });

            }

            @Override
            public void onToWeibo() {
                // Stored in the field so onActivityResult can forward the SSO result; the share
                // itself is sent from AuthListener once a valid token arrives.
                ssoHandler = new SsoHandler(JsBridgeActivity.this, mAuthInfo);
                ssoHandler.authorize(new AuthListener());
            }
        });

        dialogFragment.show(getSupportFragmentManager(), CustomShareDialogFragment.TAG);
    }


    /**
     * 以下是实现JavaScript交互的方法
     */

    protected void groupChat(String data) {
        // Opens a group chat from page JSON {"id":...}; a room cached locally opens at once,
        // otherwise it is fetched with mProgressDialog shown and opened in the callback.
        JSONObject param = null;
        try {
            param = new JSONObject(data);
            int chatroomId = param.optInt("id");
            Chatroom room = chatroomManager.findChatroomInLocal(chatroomId);
            if (room == null) {
                chatroomManager.fetchChatroomByIdWithProgress(chatroomId, mProgressDialog, new ChatroomManager.FetchChatroomByIdCallback() {
                    @Override
                    public void onFetchChatroomById(Chatroom chatroom) {
                        Utils.startChatroom(JsBridgeActivity.this, chatroom.get_id());
                    }
                });
            } else {
                Utils.startChatroom(JsBridgeActivity.this, chatroomId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or resumes a one-to-one chat with the peer id and name from the page, then opens the
     * chatroom id the manager reports.
     */
    protected void chat(String data){
        JSONObject param = null;
        try {
            param = new JSONObject(data);
            int peerId = param.optInt("id");
            String nickname = param.optString("name");
            chatroomManager.startPrivateChatting(this, peerId, nickname, "", new ChatroomManager.PrivateChattingCallback() {
                @Override
                public void onPrivateChatting(final int chatroomId) {
                    Utils.startChatroom(JsBridgeActivity.this, chatroomId);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects {"index":n,"urls":[...]}; index defaults to 0, and a missing urls array throws and
     * is only logged, so no viewer opens.
     */
    protected void browsePhotos(String data) {
        JSONObject param = null;
        int index = 0;
        try {
            param = new JSONObject(data);
            index = param.optInt("index");
            JSONArray urls = param.getJSONArray("urls");
            // Converts the JSON array to a string list through Gson so the image viewer gets a
            // plain ArrayList.
            ArrayList<String> urlList = gson.fromJson(urls.toString(), new TypeToken<ArrayList<String>>(){}.getType());
            ImageUtils.showImages(this, urlList, index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the user profile for the page-supplied id; a missing id gives 0.
     */
    protected void lookUserProfile(String data) {
        JSONObject param;
        try {
            param = new JSONObject(data);
            int id = param.optInt("id");
            Utils.showUserProfile(this, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




    /**
     * Prefers the locally cached subscription and otherwise fetches it by id before opening its
     * settings.
     */
    protected void lookSubscribeProfile(String data) {
        JSONObject param = null;
        try {
            param = new JSONObject(data);
            int id = param.optInt("id");
            Subscribe subscribe = subscribeManager.findSubscribeInLocal(id);
            if (subscribe != null) {
                Utils.showSubscribeSetting(this, subscribe);
            } else {
                subscribeManager.fetchSubscribeById(id, new SubscribeManager.FetchSubscribeByIdCallback(){
                    @Override
                    public void onFetchSubscribeById(Subscribe subscribe) {
                        Utils.showSubscribeSetting(JsBridgeActivity.this, subscribe);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the friend request screen for the page-supplied uid.
     */
    protected void addFrined(String data) {
        JSONObject param = null;
        try {
            param = new JSONObject(data);
            int id = param.optInt("id");
            Intent intent = new Intent(this, RequestFriendActivity.class);
            intent.putExtra("uid", id);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps each page-callable name to a native action; the data argument is the page's JSON
     * string, and none of these handlers calls the CallBackFunction, so the page gets no reply
     * value.
     */
    public void registerHandlers(){

        webView.registerHandler("hideNavigationBar", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                getSupportActionBar().hide();
            }
        });

        webView.registerHandler("showNavigationBar", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                getSupportActionBar().show();
            }
        });


        // Same as the hardware back key: WebView history first, then closing the activity.
        webView.registerHandler("goBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                onBackPressed();
            }
        });

        // Each showRightButton handler only switches the menu mode; the work happens later, when
        // the button is tapped.
        webView.registerHandler("hideRightButton", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(NO_MENUITEM);
            }
        });

        webView.registerHandler("showRightButtonForSearchActivity", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_FILTER);
            }
        });


        webView.registerHandler("groupChat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                groupChat(data);
            }
        });

        webView.registerHandler("chat", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                chat(data);
            }
        });

        webView.registerHandler("browsePhotos", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                browsePhotos(data);
            }
        });

        webView.registerHandler("lookUserProfile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                lookUserProfile(data);
            }
        });

        webView.registerHandler("addFrined", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                addFrined(data);
            }

        });

        webView.registerHandler("showRightButtonForWriteComment", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_COMMENT);
            }
        });

        webView.registerHandler("writeComment", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                writeComment(data);
            }
        });

        webView.registerHandler("showRightButtonForMyEnroll" , new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_JOIN);
            }
        });

        webView.registerHandler("showRightButtonForShare" , new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_SHARE);
            }
        });

        webView.registerHandler("lookSubscribeProfile", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                lookSubscribeProfile(data);
            }
        });

        webView.registerHandler("showSearchActivity", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                showSearchActivity();
            }
        });

        // Both subscription modes keep the subscription parsed from the same payload, which the
        // button later follows or chats with.
        webView.registerHandler("showRightButtonForFollowSubscribe", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_FOLLOW_SUBSCRIBE);
                getSubcribe(data);
            }
        });

        webView.registerHandler("showRightButtonForChatWithSubscribe", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                changeMenuItem(ITEM_CHAT_SUBSCRIBE);
                getSubcribe(data);
            }
        });
    }

    /**
     * The result returns under REQUEST_SEARCH and is forwarded to the page's searchActivity
     * handler.
     */
    protected void showSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    /**
     * 根据传过来的订阅号信息构造Subscribe对象
     * @param data
     */
    private void getSubcribe(String data) {
        // Replaces the stored subscription from {"id","name","avatar"}; invalid JSON resets it to
        // null so the follow and chat buttons do nothing.
        try {
            JSONObject param = new JSONObject(data);
            subscribe = new Subscribe();
            subscribe.set_id(param.optInt("id"));
            subscribe.setNickname(param.optString("name"));
            subscribe.setAvatar(param.optString("avatar"));
        } catch (JSONException e) {
            e.printStackTrace();
            subscribe = null;
        }
    }

    /**
     * 微博授权自定义监听器
     */
    class AuthListener implements WeiboAuthListener {

        /**
         * Runs after Weibo SSO succeeds; with a valid token it builds a text message from shareMsg
         * and opens the Weibo share screen, and the result returns through onNewIntent and
         * onResponse.
         */
        @Override
        public void onComplete(Bundle values) {
            // 从 Bundle 中解析 Token
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                // For example name "Hike" and url "u" give the text "Hike -- u".
                String msg = getTextFromJson(shareMsg);
                // 1. 初始化微博的分享消息
                WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

                TextObject textObj = new TextObject();
                textObj.text = msg;
                textObj.title = "活动分享";
                weiboMessage.textObject = textObj;
                // 2. 初始化从第三方到微博的消息请求
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                // 用transaction唯一标识一个请求
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;
                // 3. 发送请求消息到微博，唤起微博分享界面
                mWeiboShareAPI.sendRequest(JsBridgeActivity.this, request);
            }
        }

        /**
         * Authorization errors and cancellation end the Weibo share silently.
         */
        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Dropdown of enrollment filters; all six rows share the activity's onClick, which tells them
     * apart by view id.
     */
    class FilterMenu extends PopupWindow {
        TextView tvStayPay;//待支付
        TextView tvPayed;//已支付
        TextView tvStayConfirm;//待确认
        TextView tvConfirmed;//已确认
        TextView tvNotpass;//未通过
        TextView tvAll;//全部

        public FilterMenu(Context context) {
            // Wraps its content; outside-touchable with a background drawable and focusable lets a
            // tap outside close it.
            super(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            setOutsideTouchable(true);
            setTouchable(true);
            setFocusable(true);
            setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_filter_action));
            View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_browser_filtermenu, null);
            tvStayPay = (TextView) view.findViewById(R.id.tvStayPay);
            tvPayed = (TextView) view.findViewById(R.id.tvPayed);
            tvStayConfirm = (TextView) view.findViewById(R.id.tvStayConfirm);
            tvConfirmed = (TextView) view.findViewById(R.id.tvConfirmed);
            tvNotpass = (TextView) view.findViewById(R.id.tvNotpass);
            tvAll = (TextView) view.findViewById(R.id.tvAll);
            tvStayPay.setOnClickListener(JsBridgeActivity.this);
            tvPayed.setOnClickListener(JsBridgeActivity.this);
            tvStayConfirm.setOnClickListener(JsBridgeActivity.this);
            tvConfirmed.setOnClickListener(JsBridgeActivity.this);
            tvNotpass.setOnClickListener(JsBridgeActivity.this);
            tvAll.setOnClickListener(JsBridgeActivity.this);
            setContentView(view);
        }

    }

    /**
     * Asks the page's getActivityId handler for {"activityId":...} and then opens the comment
     * screen for a result. Empty or null data starts a new comment; otherwise data supplies
     * commentId, toUid, toNickName and content so the new comment is a reply.
     */
    protected void writeComment(final String data) {
        webView.callHandler("", new CallBackFunction() {
            @Override
            public void onCallBack(String actId) {
                try {
                    JSONObject param = new JSONObject(actId);
                    int activityId = param.optInt("activityId");
                    if (TextUtils.isEmpty(data)) {
                        Intent intent = new Intent(JsBridgeActivity.this, CommentActivity.class);
                        intent.putExtra("activityid", activityId);
                        startActivityForResult(intent, REQUEST_COMMENT_CODE);
                    } else {
                        // The same variable is reused for the reply payload once the activity id
                        // has been read.
                        param = new JSONObject(data);
                        int commentId = param.optInt("commentId");
                        int toUid = param.optInt("toUid");
                        String toNickName = param.optString("toNickName");
                        String toContent = param.optString("content");
                        Intent intent = new Intent(JsBridgeActivity.this, CommentActivity.class);
                        intent.putExtra("activityid", activityId);
                        intent.putExtra("commentId", commentId);
                        intent.putExtra("toUid", toUid);
                        intent.putExtra("toNickName", toNickName);
                        intent.putExtra("toContent", toContent);
                        startActivityForResult(intent, REQUEST_COMMENT_CODE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, "getActivityId");
    }

    /**
     * 从json中提取分享文本
     * @param json
     * @return
     */
    private String getTextFromJson(String json) {
        // Returns an empty string for empty or invalid JSON, so Weibo then receives an empty text.
        String text = "";
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject param = new JSONObject(json);
                String url = param.optString("url");
                String name = param.optString("name");
                text = name + " -- " +url;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * A null subscription does nothing; on success the button switches to the chat mode, and on
     * failure only the dialog closes.
     */
    private void followSubscribe(Subscribe mSubscribe) {
        if (mSubscribe != null) {
            SubscribeManager manager = Together.getInstance().getSubscribeManager();
            progressDialog.show();
            manager.follow(mSubscribe, new SubscribeManager.FollowSubscribeCallback() {
                @Override
                public void onFollowSubscribe(boolean success) {
                    progressDialog.dismiss();
                    if (success) {
                        Utils.showToast(JsBridgeActivity.this, "关注成功", Toast.LENGTH_LONG);
                        changeMenuItem(ITEM_CHAT_SUBSCRIBE);
                    }
                }
            });
        }
    }

    /**
     * Starts a subscription chat with progressDialog shown and opens the returned chatroom, also
     * passing the subscription id and false.
     */
    private void chatSubscribe(final Subscribe mSubscribe) {
        if (mSubscribe != null) {
            Together.getInstance().getChatroomManager().startSubscribeChatting(JsBridgeActivity.this, mSubscribe, progressDialog, new ChatroomManager.SubscribeChattingCallback() {
                @Override
                public void onSubscribeChatting(int chatroomId) {
                    Utils.startChatroom(JsBridgeActivity.this, chatroomId, mSubscribe.get_id(), false);
                }
            });
        }
    }
}
