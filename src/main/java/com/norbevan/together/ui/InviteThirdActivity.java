/*
 * Offers four ways to invite friends: a WeChat web-page message, a QQ share, an SMS composer and a
 * clipboard copy, each started by tapping its view. onCreate creates the QQ and WeChat clients and
 * registers the app with WeChat. initView then routes the four taps to onClick and builds the
 * shared link and invitation sentence. All four channels send the same link; WeChat, SMS and copy
 * use the built sentence, while QQ takes its summary from a separate string resource.
 */
package com.norbevan.together.ui;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.norbevan.together.R;

public class InviteThirdActivity extends ActionBarActivity implements View.OnClickListener {
    /**
     * App id passed to Tencent.createInstance for QQ sharing.
     */
    public static final String mQQAppid = "YOUR_QQ_APP_ID";
    private Tencent mTencent;
    private IWXAPI mWxapi;
    /**
     * Custom toast built once in initView and shown after each copy.
     */
    private Toast mToast;
    private String inviteUrl, inviteTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_third);
        mTencent = Tencent.createInstance(mQQAppid, getApplicationContext());

        // The WeChat client is registered with its app id right after creation, before any share
        // request is sent.
        mWxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        mWxapi.registerApp("YOUR_WECHAT_APP_ID");

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setTitle("邀请好友");

        initView();
    }

    private void initView() {
        findViewById(R.id.content_WX).setOnClickListener(this);
        findViewById(R.id.content_QQ).setOnClickListener(this);
        findViewById(R.id.content_SMS).setOnClickListener(this);
        findViewById(R.id.content_COPY).setOnClickListener(this);

        // A Toast made with its constructor has no view, and show() requires one, so an
        // icon-above-text layout is set here.
        mToast = new Toast(this);
        LinearLayout mLinearLayout = new LinearLayout(this);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.icon_data_select);
        mLinearLayout.addView(imageView);
        TextView mTextView = new TextView(this);
        mTextView.setText("复制成功");
        mLinearLayout.addView(mTextView);
        mToast.setView(mLinearLayout);

        // These strings are built once and reused; the SMS and copy actions join them with no
        // separator, so the link follows the sentence directly.
        inviteUrl = getString(R.string.share_url);
        inviteTitle = "我正在使用" + getString(R.string.app_name) + "，你也快来注册安装吧。";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content_WX:
                inviteWithWX();
                break;
            case R.id.content_QQ:
                inviteWithQQ();
                break;
            case R.id.content_SMS:
                inviteWithSMS();
                break;
            case R.id.content_COPY:
                inviteWithCOPY();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private void inviteWithWX() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = inviteUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "好友邀请";
        msg.description = inviteTitle;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction tag.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;//  WXSceneSession是分享到好友会话、WXSceneTimeline是分享到朋友圈
        mWxapi.sendReq(req);
    }

    private void inviteWithQQ() {
        final Bundle params = new Bundle();
        // The other keys carry the title, summary, link and app name for the QQ share page.
        params.putInt("req_type", 1);
        params.putString("title", "好友邀请");
        params.putString("summary", getResources().getString(R.string.invite_text));
        params.putString("targetUrl", inviteUrl);
        params.putString("appName", getResources().getString(R.string.app_name));
        // Completion, error and cancel are all ignored, so this activity gives no feedback after a
        // QQ share.
        mTencent.shareToQQ(InviteThirdActivity.this, params, new IUiListener() {
            @Override
            public void onError(UiError error) {
            }

            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void inviteWithSMS() {
        // An smsto URI with no number opens the composer with an empty recipient for the user to
        // fill in.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", inviteTitle + inviteUrl);
        startActivity(intent);
    }

    /**
     * android.content.ClipboardManager exists from API 11, and the annotation silences the lint
     * check against lower levels.
     */
    @SuppressLint("NewApi")
    private void inviteWithCOPY() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the sentence followed by the link, and the custom toast confirms the
        // copy.
        cm.setText(inviteTitle + inviteUrl);
        mToast.show();
    }
}
