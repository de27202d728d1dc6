package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.norbevan.together.R;
import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.Reply;
import com.welranex.together.utils.Utils;

/**
 * Writes a comment on a movement ("activityid"), or a reply to one of its comments ("commentId",
 * "toUid", "toNickName", "toContent"). On success it returns the new comment's id as "commentId"
 * with what was written and to whom.
 */
public class CommentActivity extends ActionBarActivity {

	private static final int SEND = 1;
	private EditText text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_back);
		getSupportActionBar().setTitle("评论");
		text = new EditText(this);
		String toNickName = getIntent().getStringExtra("toNickName");
		text.setHint(TextUtils.isEmpty(toNickName) ? "写评论" : "回复 " + toNickName);
		setContentView(text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, SEND, 0, "发送").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			finish();
			return true;
		} else if (SEND == item.getItemId()) {
			send();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void send() {
		final String content = text.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Utils.showToast(this, "请输入评论内容", 0);
			return;
		}
		final Intent in = getIntent();
		Reply reply = new Reply(content, in.getIntExtra("commentId", 0), in.getIntExtra("toUid", 0));
		String url = "https://api.service.example/movements/" + in.getIntExtra("activityid", 0) + "/comments";
		Together.getInstance().getUserManager().submitReply(url, reply, new UserManager.SubmitReplyCallBack() {
			@Override
			public void onSubmit(Reply reply) {
				if (null != reply) {
					setResult(RESULT_OK, new Intent().putExtra("commentId", String.valueOf(reply.get_id())).putExtra("content", content)
							.putExtra("toContent", in.getStringExtra("toContent")).putExtra("toNickName", in.getStringExtra("toNickName"))
							.putExtra("toUid", in.getIntExtra("toUid", 0)));
					finish();
				}
			}
		});
	}
}
