/*
 * Hosts an in-app browser in a WebView, which opens the URL from the launching intent with a
 * fromsrc marker added and offers page actions from the options menu: copy, open externally,
 * favorite, share, send to friends, or start a vote. onCreate reads the intent extras. whichPager
 * picks one of three menus, and initView wires the WebView clients before loading the first page.
 * The WebViewClient intercepts link navigation and turns user-detail and subscriber links into
 * native screens. modifiedWebUrl strips the added markers before a link leaves the screen, and
 * onActivityResult finishes the friend, moment and image-picking flows started here.
 */
package com.norbevan.together.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welranex.together.ChatroomManager;
import com.welranex.together.SubscribeManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Favorite;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.Subscribe;
import com.welranex.together.entities.User;
import com.welranex.together.network.Connection;
import com.welranex.together.utils.FileUtils;
import com.welranex.together.utils.ImageUtils;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Also serves as the click listener for the refresh button and for the filter popup's entries, all
 * dispatched in onClick by view id.
 */
public class BrowserActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String DESCRIPTION = "description";
    public static final String TOPIC_IMAGE = "topicImage";
    public static final String TOPIC_IMAGE_SRCID = "topicImageId";
    public static final String CLUB_FLAG = "club_flag";
    public static final String JOIN_FLAG = "join_flag";

    /**
     * Fallback image URL, used by sharing and favorites when there is neither a topic image nor an
     * uploaded favicon.
     */
    public static final String ZXTX_LOGO_URL = "http://www.app.example/static/web/images/logo.png";

    public static final String OBJECT_IN_WEBVIEW = "webobject";
    /**
     * The ? form is appended when the start URL has no '?' after index 0, and the & form
     * otherwise; modifiedWebUrl removes whichever form initView chose, based on the same targetUrl
     * test.
     */
    public static final String TAG_SRC_APP2 = "?fromsrc=app";
    public static final String TAG_SRC_APP = "&fromsrc=app";
    /**
     * Directory on external storage where WebIconDatabase keeps favicons; initView creates it if
     * missing before opening the database there.
     */
    public static final String ICON_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zxtx/together/icons";

    private ActionBar actionBar;

    private ImageView refreshBtn;
    private View menuAnchor;
    private WebView webView;
    private TextView progressTitle;
    private String targetUrl;
    private String webTitle;
    private String description;
    private String topicImage;
    private int topicImageId;
    private Bitmap icon;
    /**
     * Error code of the load in progress: onPageStarted resets it to 0, onReceivedError sets it,
     * and onPageFinished reads it to decide whether the WebView stays hidden.
     */
    private int errorCode = 0;
    /**
     * Read and reset only by onKeyDown, which consumes a back press when there is no WebView
     * history and this is false.
     */
    private boolean firstPage = true;
    private boolean firstTime = true;
    /**
     * Set only when the vote menu is inflated, so it stays null on join and plain browser pages.
     */
    private MenuItem voteMenu;
    private boolean isVotePager = false;
    private boolean isJoinPager = false;
    /**
     * URL of the last finished page; onBackPressed compares it with the vote-create page.
     */
    private String currentUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        targetUrl = getIntent().getStringExtra(URL);
        webTitle = getIntent().getStringExtra(TITLE);
        description = getIntent().getStringExtra(DESCRIPTION);
        topicImage = getIntent().getStringExtra(TOPIC_IMAGE);
        // -1 means no drawable resource was given; the upload below, the moment share and other
        // code test for this value.
        topicImageId = getIntent().getIntExtra(TOPIC_IMAGE_SRCID, -1);
        whichPager();

        // Normalises a missing description to "" so later uses such as sendLinkToFriend receive a
        // string.
        if (TextUtils.isEmpty(description)) {
            description = "";
        }

        if (topicImageId != -1) {
            // Decodes the drawable, saves it locally and uploads it off the UI thread; topicImage
            // is replaced by the upload result only when this finishes, so actions taken earlier
            // see the intent's value.
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), topicImageId);
                    Together.getInstance().getHttpHelper();
                    String imagePath = ImageUtils.saveImageInLocalStore(BrowserActivity.this, bitmap);
                    return Connection.uploadFile(imagePath);
                }

                @Override
                protected void onPostExecute(String result) {
                    topicImage = result;
                }
            }.execute();
        }

        initView();
    }

    /**
     * uid and chatroomid are passed together for the vote page; otherwise join_flag marks the join page.
     */
    private void whichPager () {
        String uid = getIntent().getStringExtra("uid");
        String chatroomID = getIntent().getStringExtra("chatroomid");
        // The vote page takes precedence: when uid and chatroomid are both present, join_flag is
        // not checked.
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(chatroomID)) {
            isVotePager = true;
        } else if (!TextUtils.isEmpty(getIntent().getStringExtra(JOIN_FLAG))){
            isJoinPager = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu runs each time the menu is shown, so it is cleared first to keep
        // items from piling up across calls.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (isVotePager) {
            inflater.inflate(R.menu.votelist, menu);
            // The first item of the vote menu is treated as the launch-vote entry, which is hidden
            // while the vote-create page is open.
            voteMenu = menu.getItem(0);
        } else if (isJoinPager) {
            inflater.inflate(R.menu.join, menu);
        }else {
            inflater.inflate(R.menu.browser, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Takes the WebView's current URL, removes the text "uid=<stored userId>" and then the fromsrc
     * marker. For example, with the start URL "/p?a=1", the load is "/p?a=1&fromsrc=app", and
     * removing "&fromsrc=app" gives back "/p?a=1".
     */
    public String modifiedWebUrl() {
        int userId = Together.getInstance().getUserProfile().getInt("userId", -1);
        String urlStr = webView.getUrl();
        urlStr = urlStr.replace("uid=" + userId, "");
        // The marker form is chosen from targetUrl, not from the current URL, so it matches what
        // initView appended to the first page.
        return urlStr.replace(targetUrl.lastIndexOf("?") > 0 ? TAG_SRC_APP : TAG_SRC_APP2, "");
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.browser_send_to_friends:
                selectFriends();
                return true;
            case R.id.browser_copy_link:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the cleaned URL, not the one with markers, as plain text.
                ClipData clip = ClipData.newPlainText("webpage link", modifiedWebUrl());
                clipboard.setPrimaryClip(clip);
                return true;
            case R.id.browser_add_favorite:
                addToFavorite();
                break;
            case R.id.browser_share_in_others:
                shareToOthers();
                break;
            case R.id.browser_filter:
                showFilterMenu();
                break;
            case R.id.browser_share_in_moments:
                Intent intent = new Intent(this, ShareMomentActivity.class);
                intent.putExtra("type", Moment.TYPE_LINK);
                // Prefers the title from the intent and falls back to the page's own title; the
                // same rule is used for sharing, favorites and friend messages.
                intent.putExtra("title", (!TextUtils.isEmpty(webTitle) ? webTitle : webView.getTitle()));
                intent.putExtra("url", modifiedWebUrl());
                if (!TextUtils.isEmpty(topicImage)) {
                    // A topic image that is not an absolute http URL is treated as a path on the
                    // app's site and given the site prefix.
                    intent.putExtra("iconUrl", topicImage.startsWith("http") ? topicImage : "https://im.app.example" + topicImage);
                } else {
                    // Without a topic image, it sends a 150x150 bitmap of the topic drawable, or
                    // of the app icon when topicImageId is -1.
                    intent.putExtra("icon", Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), (topicImageId != -1 ? topicImageId : R.drawable.icon)), 150, 150, true));
                }
                startActivityForResult(intent, REQUEST_SHARE_MOMENT);
                return true;
            case R.id.browser_Open_in_browser:
                // Hands the cleaned URL to whatever app handles VIEW intents.
                Intent countIntent = new Intent("android.intent.action.VIEW");
                Uri countUri = Uri.parse(modifiedWebUrl());
                countIntent.setData(countUri);
                startActivity(countIntent);
                return true;
            case R.id.browser_launch_vote:
                enterLaunchVote();
                return true;
            default:
                break;
        }
        // The favorite, share and filter items break out of the switch, so their result comes from
        // the superclass instead of true.
        return super.onOptionsItemSelected(item);
    }

    private void showFilterMenu() {
        filterMenu menu = new filterMenu(this);
        menu.show(refreshBtn);
    }

    @Override
    public void onBackPressed() {
        // Restores the intent title, which enterLaunchVote may have replaced.
        actionBar.setTitle(webTitle);
        if (webView.canGoBack()) {
            // On the vote page, leaving the vote-create page brings back the launch-vote item that
            // enterLaunchVote hid.
            if (isVotePager && currentUrl.equals("https://im.app.example" + "/vote/create")){
                voteMenu.setVisible(true);
            }
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void enterLaunchVote() {
        if (voteMenu != null) {
            // Null check guards against the menu not having been prepared yet.
            voteMenu.setVisible(false);
        }
        actionBar.setTitle("发起投票");
        webView.loadUrl("https://im.app.example" + "/vote/create");
    }

    @SuppressLint("NewApi")
    protected void initView() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setTitle(webTitle);

        progressTitle = (TextView) findViewById(R.id.progress_title);
        refreshBtn = (ImageView) findViewById(R.id.ic_btn_refresh);
        menuAnchor = findViewById(R.id.anchor);
        refreshBtn.setOnClickListener(this);


        webView = (WebView) findViewById(R.id.webview_id);

        WebSettings webSettings = webView.getSettings();
        // JavaScript, DOM storage and the database API are enabled so site pages that depend on
        // them work inside the app.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                // Keeps the latest favicon in the activity field.
                BrowserActivity.this.icon = icon;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards page console output to logcat with its level, source and line, and
                // leaves the default handling in place.
                String message = consoleMessage.message();
                int lineNumber = consoleMessage.lineNumber();
                String sourceID = consoleMessage.sourceId();
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                Log.i("[WebView]", String.format("[%s] sourceID: %s lineNumber: %d message: %s", messageLevel, sourceID, lineNumber, message));
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("mailto:") && !url.startsWith("geo:") && !url.startsWith("tel:")) {
                    if (url.contains("showuserdetail")) {
                        // The trailing '&' terminates the last parameter, because getSubint and
                        // getSubstr read a value only up to the next '&'.
                        url = url + "&";
                        int uid = getSubint(url, "uid=");
                        // A missing or unparsable uid yields -1, so such a link does nothing.
                        if (uid > 0) {
                            int haslogonuser = getSubint(url, "haslogonuser=");
                            String nickname = "";
                            try {
                                // The nickname arrives URL-encoded; if decoding fails it stays "".
                                nickname = URLDecoder.decode(getSubstr(url, "nickname="), "utf-8");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String mobilecode = getSubstr(url, "mobilecode=");
                            String userthumb = getSubstr(url, "userthumb=");
                            try {
                                // Exceptions from opening the profile or invite screen are
                                // swallowed, so a bad link does not crash the page.
                                showUserDetail(uid, nickname, mobilecode, userthumb, haslogonuser);
                            } catch (Exception e) {

                            }
                        }
                    } else if (url.contains("showsubscriber")) {
                        // Takes the text after the last '='; for "...showsubscriber?cid=15" that
                        // is "15". Non-numeric text throws inside the try and is ignored.
                        int index = url.lastIndexOf("=");
                        if (index > 0) {
                            String cidstr = url.substring(index + 1);
                            if (!TextUtils.isEmpty(cidstr)) {
                                try {
                                    int cid = Integer.parseInt(cidstr);
                                    if (cid > 0) {
                                        Together together = Together.getInstance();
                                        SubscribeManager sm = together.getSubscribeManager();
                                        // The local subscription cache is tried first; only a miss
                                        // triggers the asynchronous fetch, whose callback opens
                                        // the same settings screen.
                                        Subscribe subscribe = sm.findSubscribeInLocal(cid);
                                        if (subscribe != null) {
                                            Utils.showSubscribeSetting(BrowserActivity.this, subscribe);
                                        } else {
                                            sm.fetchSubscribeById(cid, new SubscribeManager.FetchSubscribeByIdCallback() {
                                                @Override
                                                public void onFetchSubscribeById(Subscribe subscribe) {
                                                    Utils.showSubscribeSetting(BrowserActivity.this, subscribe);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }
                    } else {
                        // Loads plain links in this WebView instead of an external browser.
                        view.loadUrl(url);
                    }
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    BrowserActivity.this.startActivity(intent);
                }

                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Clears the previous error and hides the refresh prompt at the start of every
                // page load.
                errorCode = 0;
                refreshBtn.setVisibility(View.GONE);
                progressTitle.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                currentUrl = url;
                // onPageFinished also fires after a failed load. For error code -2 the view stays
                // hidden with the refresh prompt shown; for other codes the page is shown again
                // and the prompt text is hidden, while the refresh button stays visible until the
                // next onPageStarted.
                if (errorCode == -2) {
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    progressTitle.setVisibility(View.GONE);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("[WebView]", description);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Stores the code for onPageFinished and swaps the page for a refresh button and a
                // message asking the user to connect and tap refresh.
                BrowserActivity.this.errorCode = errorCode;
                webView.setVisibility(View.GONE);
                refreshBtn.setVisibility(View.VISIBLE);
                progressTitle.setVisibility(View.VISIBLE);
                progressTitle.setText("请连接网络后点击刷新");
            }
        });
        File iconPath = new File(ICON_PATH);
        try {
            // Failures to create the icon directory are only logged; the icon database is opened
            // there regardless.
            if (!iconPath.exists())
                iconPath.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        WebIconDatabase.getInstance().open(ICON_PATH);

        // A start URL whose '?' is after index 0 gets the & marker. Otherwise it gets the ?
        // marker, and on the vote page uid and chatroomid go as HTTP request headers instead of
        // query parameters. A vote-page URL that already has a query therefore loads without those
        // headers.
        if (targetUrl.lastIndexOf("?") > 0) {
            webView.loadUrl(targetUrl + TAG_SRC_APP);
        } else {
            if (isVotePager) {
                HashMap<String, String> extraHeaders = new HashMap<>();
                String uId = getIntent().getStringExtra("uid");
                String chatroomId = getIntent().getStringExtra("chatroomid");
                extraHeaders.put("uid", uId);
                extraHeaders.put("chatroomId", chatroomId);
                webView.loadUrl(targetUrl + TAG_SRC_APP2, extraHeaders);
            } else {
                webView.loadUrl(targetUrl + TAG_SRC_APP2);
            }
        }

        webView.requestFocus();
    }

    /**
     * Opens the native profile when hasLogonUser is positive; otherwise it opens the invite
     * screen, prefilled with the nickname, avatar and mobile number from the link.
     */
    @JavascriptInterface
    public void showUserDetail(int uid, String nickname, String mobileCode, String userThumb, int hasLogonUser) {
        if (hasLogonUser > 0) {
            Utils.showUserProfile(BrowserActivity.this, uid);
        } else {
            Intent intent = new Intent(BrowserActivity.this, InviteFriendActivity.class);
            intent.putExtra("userNickname", nickname);
            intent.putExtra("userAvatar", userThumb);
            intent.putExtra("userMobile", mobileCode);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_btn_refresh:
                // Reloads the page after an error; onPageStarted hides the button again.
                webView.reload();
                break;

            default:
                break;
        }
    }

    /**
     * Returns the text between findstr and the next '&', or "" if either is missing. For
     * "x?nickname=Li&k=1" and "nickname=", the tail is "nickname=Li&k=1" and '&' is at 11, so it
     * returns substring(9, 11) = "Li".
     */
    private String getSubstr(String s, String findstr) {
        String value = "";
        int index = s.indexOf(findstr);
        // The test is index > 0, so a key at the very start of the string is treated as absent;
        // the links handled here always have the key after other text.
        if (index > 0) {
            String str = s.substring(index);
            if (!TextUtils.isEmpty(str)) {
                index = str.indexOf('&');
                if (index > 0) {
                    try {
                        value = str.substring(findstr.length(), index);
                    } catch (Exception e) {
                    }
                }
            }
        }
        return value;
    }

    /**
     * Same parsing as getSubstr, but parsed as an int; returns -1 when the key or terminator is
     * missing or the text is not a number.
     */
    private int getSubint(String s, String findstr) {
        int value = -1;
        int index = s.indexOf(findstr);
        if (index > 0) {
            String str = s.substring(index);
            if (!TextUtils.isEmpty(str)) {
                index = str.indexOf('&');
                if (index > 0) {
                    try {
                        value = Integer.parseInt(str.substring(findstr.length(), index));
                    } catch (Exception e) {

                    }
                }
            }
        }
        return value;
    }

    private void shareToOthers() {
        // The title, URL and favicon are read here on the UI thread, because WebView methods must
        // not be called from the background task.
        final String title = (!TextUtils.isEmpty(webTitle) ? webTitle : webView.getTitle());
        final String url = modifiedWebUrl();
        final Bitmap icon = webView.getFavicon();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String shareImage = null;

                // An existing topic image is used as is; otherwise the favicon, if any, is saved
                // and uploaded, and a null result falls back to the logo URL in onPostExecute.
                if (TextUtils.isEmpty(topicImage)) {
                    Together.getInstance().getHttpHelper();
                    if (icon != null) {
                        String imagePath = ImageUtils.saveImageInLocalStore(BrowserActivity.this, icon);
                        shareImage = Connection.uploadFile(imagePath);
                    }
                } else {
                    shareImage = topicImage;
                }
                return shareImage;
            }

            @Override
            protected void onPostExecute(String shareImage) {
                Intent intent = new Intent(BrowserActivity.this, ShareActivity.class);
                intent.putExtra("shareTitle", title);
                // An empty description is replaced by a default app-share caption before starting
                // ShareActivity with shareType 3.
                intent.putExtra("shareDescription", (TextUtils.isEmpty(description) ? "来自示例应用的分享" : description));
                intent.putExtra("shareImage", (TextUtils.isEmpty(shareImage) ? ZXTX_LOGO_URL : shareImage));
                intent.putExtra("shareUrl", url);
                intent.putExtra("shareType", 3);
                startActivity(intent);
            }
        }.execute();
    }

    private void addToFavorite() {
        String title = "";
        if (!TextUtils.isEmpty(webTitle)) {
            title = webTitle;
        } else {
            title = webView.getTitle();
        }
        String url = modifiedWebUrl();
        webView.getFavicon();
        String topic_icon = topicImage;
        if (!TextUtils.isEmpty(topicImage) && !topicImage.startsWith("http") && !topicImage.startsWith("file://")) {
            topic_icon = "https://im.app.example" + topicImage;
        }

        // LinkedHashMap keeps the JSON keys in the order title, icon, url.
        LinkedHashMap<String, Object> materials = new LinkedHashMap<String, Object>();
        materials.put("title", title);
        materials.put("icon", (TextUtils.isEmpty(topic_icon) ? ZXTX_LOGO_URL : topic_icon));
        materials.put("url", url);
        Together together = Together.getInstance();
        User myself = together.getMyself();

        Gson gson = new GsonBuilder().create();
        // Stores the favorite as a link type for the current user, with an empty text field and
        // the JSON materials as its payload.
        together.getFavoriteManager().createFavorite(myself.get_id(), myself.getNickname(), myself.getAvatar(), Favorite.TYPE_LINK, "", gson.toJson(materials), null);
    }

    public void display(String content) {
        Toast toast = Toast.makeText(BrowserActivity.this, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void selectFriends() {
        Intent intent = new Intent(BrowserActivity.this, SelectFriendsActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_FRIEND);
    }

    /**
     * The four request codes (1, 2, 101, 102) are all distinct, so onActivityResult can route
     * results by code alone.
     */
    public static final int REQUEST_SELECT_FRIEND = 1;
    public static final int REQUEST_SHARE_MOMENT = 2;
    /**
     * Pending file-chooser callback for the page; each branch that answers it nulls it so it
     * receives only one value.
     */
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 100;
    Uri cameraUri;
    String imagePaths;
    private final static int REQ_CAMERA = 101;
    private final static int REQ_CHOOSE = 102;
    /**
     * Target of the compressed image; selectImage sets it to a fixed compress.jpg in the temp
     * folder.
     */
    String compressPath = "";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back-key press with history goes through onBackPressed, so the vote-menu and
        // title handling also apply to the hardware key; repeats while the key is held fall
        // through.
        if (webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        } else if (!webView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !firstPage) {
            firstPage = true;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_FRIEND:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The selection is cast to ArrayList<User>, and the cleaned link is sent
                        // to each user with the current title, description and topic image.
                        Serializable serializable = data.getSerializableExtra("selection");
                        if (serializable != null) {
                            String title = (!TextUtils.isEmpty(webTitle) ? webTitle : webView.getTitle());
                            ArrayList<User> selection = (ArrayList<User>) serializable;
                            ChatroomManager cm = Together.getInstance().getChatroomManager();
                            for (User user : selection) {
                                cm.sendLinkToFriend(user.get_id(), title, description, topicImage, modifiedWebUrl(), null);
                            }
                            // The confirmation toast appears only if at least one friend was
                            // chosen.
                            if (selection.size() > 0) {
                                display("已发送给好友");
                            }
                        }
                    }
                }
                break;
            case REQUEST_SHARE_MOMENT:
                if (resultCode == RESULT_OK) {
                    display("已分享成功");
                }
                break;
            // 拍照
            case REQ_CAMERA:
                // The camera result is passed on whatever the resultCode. The page receives the
                // camera file URI, not the compressed copy made in afterOpenCamera.
                if (mUploadMessage != null) {
                    afterOpenCamera();
                    Uri result = cameraUri;
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;
            // 本地相册选择图片
            case REQ_CHOOSE:
                if (mUploadMessage != null) {
                    // afterChosePic returns null for a cancelled or rejected pick, which the page
                    // receives as no file.
                    Uri result = afterChosePic(data);
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;

            default:
                break;
        }
    }


    /**
     * 判断是否有SDCard
     */
    public final boolean checkSDcard() {
        // True only when external storage is mounted; otherwise it warns the user, since both
        // camera and gallery paths write there.
        boolean flag = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!flag) {
            Toast.makeText(this, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    protected final void selectImage() {
        if (!checkSDcard())
            return;
        String[] selectPicTypeStr = {
                "拍照", "手机图片"
        };
        // Item 0 starts the camera and item 1 the gallery picker. After either, compressPath is
        // set to compress.jpg in the temp folder, whose directories are created here.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(selectPicTypeStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                openCarcme();
                                break;
                            case 1:
                                chosePic();
                                break;

                            default:
                                System.err.println("----");
                                break;
                        }
                        compressPath = Environment.getExternalStorageDirectory().getPath() + "/zxtx/temp";
                        new File(compressPath).mkdirs();
                        compressPath += File.separator + "compress.jpg";
                    }
                }).setPositiveButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0,
                                                int arg1) {
                                // The cancel button answers the page with null so its pending
                                // upload does not wait forever.
                                mUploadMessage.onReceiveValue(null);
                                mUploadMessage = null;
                            }
                        }).show();

        // Touching outside does not dismiss the dialog, so the choice goes through an item or the
        // cancel button.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void openCarcme() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond-timestamp name gives each capture its own file. Missing parent folders are
        // created, and an existing file with that name is deleted so the camera writes a fresh
        // one.
        imagePaths = Environment.getExternalStorageDirectory().getPath() + "/zxtx/temp/" + System.currentTimeMillis() + ".jpg";
        File file = new File(imagePaths);
        if (!file.exists()) {
            File pFile = file.getParentFile();
            pFile.mkdirs();
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
        cameraUri = Uri.fromFile(file);
        // EXTRA_OUTPUT makes the camera write the full image to this URI; onActivityResult then
        // reads it back through cameraUri and imagePaths.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQ_CAMERA);

    }

    private void afterOpenCamera() {
        File f = new File(imagePaths);

        // Only a photo that was actually written is registered and compressed; a cancelled capture
        // leaves no file.
        if (f.exists()) {
            addImageGallery(f);
            FileUtils.compressFile(f.getPath(), compressPath);
        }
    }

    private void addImageGallery(File file) {
        // Inserts a MediaStore row with the file path and a JPEG MIME type so the photo appears in
        // the gallery.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void chosePic() {
        // Removes any previous compressed image before picking, so a stale file is not mistaken
        // for the new pick.
        FileUtils.delFile(compressPath);
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT); // "android.intent.action.GET_CONTENT"
        String IMAGE_UNSPECIFIED = "image/*";
        innerIntent.setType(IMAGE_UNSPECIFIED); // 查看类型
        // Wraps the GET_CONTENT request for any image type in a system chooser, with no title.
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);

        startActivityForResult(wrapperIntent, REQ_CHOOSE);
    }

    private Uri afterChosePic(Intent data) {
        Uri result = null;
        if (data != null) {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Resolves the picked content URI to a file path through the MediaStore DATA column; a
            // null cursor is reported as an unsupported image.
            Cursor cursor = managedQuery(data.getData(), proj, null, null, null);
            if (cursor == null) {
                Toast.makeText(BrowserActivity.this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
            } else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                // The suffix check is case-sensitive, so only .png, .PNG, .jpg and .JPG pass;
                // .jpeg or mixed case is rejected with the same toast.
                if (path != null && (path.endsWith(".png") || path.endsWith(".PNG") || path.endsWith(".jpg") || path.endsWith(".JPG"))) {
                    // The upload uses a compressed copy at compressPath, not the original file.
                    File file = FileUtils.compressFile(path, compressPath);
                    result = Uri.fromFile(file);
                } else {
                    Toast.makeText(BrowserActivity.this, "上传的图片仅支持png或jpg格式", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return result;
    }

    /**
     * Drop-down popup of filter entries, shown by showFilterMenu below the menu anchor view.
     */
    class filterMenu extends PopupWindow {

        TextView tvStayPay;
        TextView tvPayed;
        TextView tvStayConfirm;
        TextView tvConfirmed;
        TextView tvNotpass;

        public filterMenu(Context context) {
            super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setOutsideTouchable(true);
            setTouchable(true);
            setFocusable(true);
            // The popup gets a background drawable so it can be dismissed by touching outside,
            // along with setOutsideTouchable and setFocusable.
            setBackgroundDrawable(new BitmapDrawable());
            View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_browser_filtermenu, null);

            tvStayPay = (TextView) contentView.findViewById(R.id.tvStayPay);
            tvPayed = (TextView) contentView.findViewById(R.id.tvPayed);
            tvStayConfirm = (TextView) contentView.findViewById(R.id.tvStayConfirm);
            tvConfirmed = (TextView) contentView.findViewById(R.id.tvConfirmed);
            tvNotpass = (TextView) contentView.findViewById(R.id.tvNotpass);

            // Entry clicks are sent to the activity's onClick, which acts only on the refresh
            // button id.
            tvStayPay.setOnClickListener(BrowserActivity.this);
            tvPayed.setOnClickListener(BrowserActivity.this);
            tvStayConfirm.setOnClickListener(BrowserActivity.this);
            tvConfirmed.setOnClickListener(BrowserActivity.this);
            tvNotpass.setOnClickListener(BrowserActivity.this);
            setContentView(contentView);
        }

        // Always drops down from the menu anchor; the given view is not used.
        public void show(View v) {
            showAsDropDown(menuAnchor);
        }
    }
}
