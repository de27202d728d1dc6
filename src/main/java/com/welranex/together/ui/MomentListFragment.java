/*
 * Shows the user's moment feed from a content provider through a CursorLoader, under a header with
 * nickname, avatar, a random background and notices for unread comments and moments to resend.
 * Commenting goes through one shared emoji input panel: showCommentActionPopup offers praise or
 * comment, a comment choice calls popComment, which tags the input, shows the panel and works out
 * how far the list must scroll, and the global-layout listener in initView performs that scroll as
 * the list shrinks. The panel's send handler then reads momentId and the input's tag to post a
 * reply or a top-level comment. The host activity must implement MomentListFragmentListener, and
 * changes to the user-profile preferences refresh the header.
 */
package com.welranex.together.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welranex.together.EntityManager;
import com.welranex.together.MomentManager;
import com.welranex.together.Together;
import com.welranex.together.cp.MomentContentProvider;
import com.welranex.together.entities.Comment;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.User;
import com.welranex.together.ui.dialogs.TitlePopup;
import com.welranex.together.ui.view.XListView;
import com.welranex.together.ui.view.enter.EnterEmojiLayout;
import com.welranex.together.ui.view.enter.EnterLayout;
import com.welranex.together.utils.EmojiUtil;
import com.welranex.together.utils.Global;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;
import com.norbevan.together.ui.MainActivity;

import java.util.Random;

/**
 * The host activity must implement MomentListFragmentListener, since onAttach casts it and fails
 * otherwise.
 */
public class MomentListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Bundle key under which newInstance stores the title; onCreateView reads it back into title.
	 */
	private static final String ARG_TITLE = "section_number";

	/**
	 * Null until onCreateView finds arguments.
	 */
	private String title;

	private XListView listView;
	private TextView tvTips;
	/**
	 * Set from the host activity in onAttach and cleared in onDetach, so the click handlers that
	 * call it depend on the fragment being attached.
	 */
	private MomentListFragmentListener listener;
	private SimpleCursorAdapter adapter;
	/**
	 * Built in onActivityCreated; popComment, hideSoftkeyboard and the send handler all work on
	 * this one instance.
	 */
	private EnterEmojiLayout mEnterLayout;

	/**
	 * Returns a new instance of this fragment for the given title.
	 */
	public static MomentListFragment newInstance(String title) {
		// Passing the title through arguments lets it survive the framework recreating the
		// fragment.
		MomentListFragment fragment = new MomentListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	public MomentListFragment() {
	}

	public String getTitle() {
		return title;
	}

	final Gson gson = new Gson();
	/**
	 * Kept across view recreation, so onCreateView inflates and runs initView only once per
	 * fragment instance.
	 */
	private View rootView = null;
	protected View resendInfoView;
	/**
	 * Obtained in onCreate, which runs before onCreateView uses it to fetch moments.
	 */
	MomentManager momentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Together together = Together.getInstance();
		momentManager = together.getMomentManager();
	}

	private ImageView momentBackGround;
	private ImageView userAvatar;
	private TextView userNickName;
	private TextView unreadCount;
	private View unreadInfoView;

	/**
	 * A positive count shows the notice, for example 3 gives "您有3条未读消息"; zero leaves the view as
	 * it is, and tapping the notice is what hides it.
	 */
	private void displayUnreadMoments() {
		int total = momentManager.unreadCommentsCount();
		if (total > 0) {
			unreadInfoView.setVisibility(View.VISIBLE);
			unreadCount.setText("您有" + total + "条未读消息");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registration made in onCreateView.
		Together.getInstance().getUserProfile().unregisterOnSharedPreferenceChangeListener(mListener);
	}

	protected int screenWidth;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		WindowManager m = getActivity().getWindowManager();
		Display d = m.getDefaultDisplay();
		screenWidth = d.getWidth();
		// Send handler: empty input only shows a toast and keeps the panel open. Otherwise the
		// input's tag, set by popComment, decides whether this is a reply to that comment's author
		// or a top-level comment, sent with -1 and null as the reply target, and momentId is the
		// one popComment stored.
		mEnterLayout = new EnterEmojiLayout(getActivity(), this, //
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String inputString = mEnterLayout.getContent();
						if (TextUtils.isEmpty(inputString)) {
							Toast.makeText(getActivity(), "请输入评论内容", Toast.LENGTH_SHORT).show();
						} else {
							MomentManager momentManager = Together.getInstance().getMomentManager();
							Object data = mEnterLayout.content.getTag();
							if (data instanceof Comment) {
								Comment co = (Comment) data;
								momentManager
										.addComment(momentId, co.getFromId(), co.getFromNickname(), inputString);
							} else {
								momentManager.addComment(momentId, -1, null, inputString);
							}
							hideSoftkeyboard();
							// The tab bar comes back 300 ms after the panel is hidden, not at
							// once.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									MainActivity.showTabBar();
								}
							}, 300);
						}

					}
				}, EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);

		// The panel starts hidden; popComment is what shows it.
		mEnterLayout.hide();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuse path: the cached view must be removed from its old parent before it can be
		// returned again, and the header is refreshed instead of rebuilt.
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
			updateUserInfo();
		} else {
			rootView = inflater.inflate(R.layout.fragment_moment, container, false);
			initView();
		}

		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
		}

		setHasOptionsMenu(true);

		// Shows any unread count now; the preference listener registered next handles later
		// changes.
		displayUnreadMoments();
		Together.getInstance().getUserProfile().registerOnSharedPreferenceChangeListener(mListener);

		// Asks for the latest 15 moments with the same arguments as pull-to-refresh, each time the
		// view is created.
		momentManager.fetchLatestMoments(15, Integer.MIN_VALUE);
		// Looked up here because popComment adds its height to the scroll distance.
		commonEnterRoot = rootView.findViewById(R.id.commonEnterRoot);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the unread count on each resume; the header reacts when the
		// "UnreadCommentsCount" preference changes.
		momentManager.updateUnreadCommentsCount();
	}

	/**
	 * 弹出评论输入框时列表需要滚动的距离
	 */
	int needScrollY = 0;
	/**
	 * State shared by popComment, which sets it, and the global-layout listener, which consumes
	 * it.
	 */
	int oldListHigh = 0, calculated = 0;

	public void initView() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		listView = (XListView) rootView.findViewById(R.id.moment_list);
		tvTips = (TextView) rootView.findViewById(R.id.tvTips);

		// The real adapter is attached only after the header is added, which older ListView
		// versions require.
		listView.setAdapter(null);

		View listHeader = inflater.inflate(R.layout.fragment_moment_header, null);
		final SharedPreferences shp = Together.getInstance().getUserProfile();

		userNickName = (TextView) listHeader.findViewById(R.id.user_nickname);

		// 重发消息
		resendInfoView = listHeader.findViewById(R.id.resend_info);
		resendInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onResendMoments();
			}
		});
		// Shown only when the manager has moments to resend; onLoadFinished can hide it later but
		// never shows it again.
		resendInfoView.setVisibility(momentManager.hasResendMoment() ? View.VISIBLE : View.GONE);

		// 未读消息
		unreadInfoView = listHeader.findViewById(R.id.unread_info);
		unreadInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				unreadInfoView.setVisibility(View.GONE);
				listener.onShowNewMoments();
			}
		});
		unreadCount = (TextView) listHeader.findViewById(R.id.unread_praise_comment);

		userAvatar = (ImageView) listHeader.findViewById(R.id.user_avatar);
		momentBackGround = (ImageView) listHeader.findViewById(R.id.personal_background_image);

		Random r = new Random();
		// nextInt(8) returns 0 to 7, so every value matches one of the eight cases.
		int ran = r.nextInt(8);
		switch (ran) {
		case 0:
			momentBackGround.setBackgroundResource(R.drawable.fengjing001);
			break;
		case 1:
			momentBackGround.setBackgroundResource(R.drawable.fengjing002);
			break;
		case 2:
			momentBackGround.setBackgroundResource(R.drawable.fengjing003);
			break;
		case 3:
			momentBackGround.setBackgroundResource(R.drawable.fengjing004);
			break;
		case 4:
			momentBackGround.setBackgroundResource(R.drawable.fengjing005);
			break;
		case 5:
			momentBackGround.setBackgroundResource(R.drawable.fengjing006);
			break;
		case 6:
			momentBackGround.setBackgroundResource(R.drawable.fengjing007);
			break;
		case 7:
			momentBackGround.setBackgroundResource(R.drawable.fengjing008);
			break;
		}

		userAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes -1 when the profile holds no userId.
				listener.onAlbumAvatarClicked(shp.getInt("userId", -1));
			}
		});
		updateUserInfo();
		listView.addHeaderView(listHeader);

		// The listener passed here was already set, since onAttach runs before onCreateView.
		adapter = new MomentCursorAdapter(getActivity(), this, listener);
		listView.setAdapter(adapter);

		listView.setDividerHeight(0);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Whatever the result, the callback only stops the refresh spinner.
				momentManager.fetchLatestMoments(15, Integer.MIN_VALUE, //
						new MomentManager.FetchMomentsCallBack() {
							@Override
							public void onFetchMoments(EntityManager.Result<Moment> result) {
								listView.stopRefresh();
							}
						});
			}

			@Override
			public void onLoadMore() {
				// For example, a page of 15 rows keeps load-more on, while a page of 9 rows turns
				// it off.
				momentManager.fetchOlderMoments(15, //
						new MomentManager.FetchMomentsCallBack() {
							@Override
							public void onFetchMoments(EntityManager.Result<Moment> result) {
								listView.stopLoadMore();
								if (result.getMainCode() == 200) {
									// A page is requested with 15 rows, and a result of fewer
									// than 15 rows turns off pull-to-load-more. A non-200 result
									// leaves the setting unchanged.
									if (result.getRows().size() < 15) {
										listView.setPullLoadEnable(false);
									} else {
										listView.setPullLoadEnable(true);
									}
								}
							}
						});
			}
		});

		// 拖动listView影藏软键盘
		listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint({ "ClickableViewAccessibility" })
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN //
						|| action == MotionEvent.ACTION_MOVE) {
					hideSoftkeyboard();
					MainActivity.showTabBar();
				}
				// Returning false leaves the event to the list, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});

		// 点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the moment's row _id; headers and footers have none.
				if (id > 0) {
					// The row _id is narrowed to int to look the moment up in local storage.
					listener.onMomentItemClicked(position, momentManager.findMomentInLocal((int) id));
				}
			}
		});
		// 长点击
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves long presses unconsumed, and nothing is done with them
				// here.
				return false;
			}
		});

		// 当评论是 准备 评论位置自动居上
		ViewTreeObserver vto = listView.getViewTreeObserver();
		// The input panel and keyboard shrink the list, and this listener turns that shrink into a
		// scroll. It only reacts when the height drops below oldListHigh, and growth is ignored.
		// On the first shrink after popComment (calculated == 0), the drop is added to needScrollY. On
		// the next shrink, the list scrolls by needScrollY plus that drop, and needScrollY is
		// reset. calculated stays 1 until popComment sets it back to 0.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Example: popComment sets oldListHigh to 1000 and needScrollY to 200. The panel
				// shrinks the list to 800, so needScrollY becomes 400. The keyboard then shrinks
				// it to 500, so the list scrolls by 700 px and needScrollY returns to 0.
				int testNh = listView.getHeight();
				if (oldListHigh > testNh) {
					if (calculated == 0) {
						calculated = 1;
						needScrollY = needScrollY + oldListHigh - testNh;
					} else if (calculated == 1) {
						int nowScrollY = needScrollY + oldListHigh - testNh;
						listView.smoothScrollBy(nowScrollY, 1);
						needScrollY = 0;
					}
					oldListHigh = testNh;
				}
			}
		});
		// Loader 0 reports to this fragment's onCreateLoader, onLoadFinished and onLoaderReset.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Called from the reuse path and from the preference listener; the null checks keep it
	 * harmless before initView has found the header views.
	 */
	public void updateUserInfo() {
		SharedPreferences shp = Together.getInstance().getUserProfile();
		if (userNickName != null) {
			userNickName.setText(shp.getString("userNickname", "众行天下"));
		}
		if (userAvatar != null) {
			Together.getInstance().displayAvatar(shp.getString("userAvatar", ""), userAvatar);
		}
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel, for example 3 dp at density 1.5
	 * gives 4.5 + 0.5, that is 5.
	 */
	public static int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The share item is consumed with true; any other item goes to the superclass.
		boolean success = true;

		switch (item.getItemId()) {
		case R.id.share_moment:
			listener.onShareMomentClicked();
			break;
		default:
			success = super.onOptionsItemSelected(item);
		}

		return success;
	}

	/**
	 * The trailing numbers give each column's position in the cursor handed to the adapter.
	 */
	final static String[] PROJECTION = //
			new String[] { "_id", // 0
					"authorId", // 1
					"fromNickname", // 2
					"fromAvatar", // 3
					"type", // 4
					"notion", // 5
					"context", // 6
					"content", // 7
					"created", // 8
					"comments", // 9
					"praises", // 10
					"location", // 11
					"sendFlag", // 12
			};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection is given, so every moment row is loaded, sorted by created in descending
		// order.
		CursorLoader cl = new CursorLoader(getActivity(), MomentContentProvider.CONTENT_URI, //
				PROJECTION, // SQL 字段
				null, // 条件
				null, // 条件参 数
				"created COLLATE LOCALIZED DESC"); // 排序
		// Content changes reach onLoadFinished at most once every 2 seconds, so a burst of inserts
		// causes one reload.
		cl.setUpdateThrottle(2 * 1000);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns and closes it.
		adapter.swapCursor(data);
		if (data.getCount() > 0) {
			tvTips.setVisibility(View.GONE);
		} else {
			tvTips.setVisibility(View.VISIBLE);
		}

		// Only hides the resend notice; it is never made visible from here.
		if (!momentManager.hasResendMoment()) {
			resendInfoView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		adapter.swapCursor(null);
	}

	/**
	 * Callbacks the host activity must provide for navigation and actions the fragment hands off.
	 */
	public interface MomentListFragmentListener {
		void onShareMomentClicked();

		void onResendMoments();

		void onShowNewMoments();

		void onMomentItemClicked(int position, Moment moment);

		void onMomentItemLongClicked(int position, Moment moment);

		void onAlbumAvatarClicked(int userId);
	}

	/**
	 * The popup is 165 by 40 dp. Its first item is praise, or cancel when the user already has a
	 * praise on this moment, that is a praiseId of 0 or more, and its second item is comment. The
	 * position inside onItemClick is the popup item index, not the list position.
	 */
	public void showCommentActionPopup(final int momentId, final View v, final int position, //
			View anchor) {
		TitlePopup titlePopup = new TitlePopup(getActivity(), //
				Utils.dip2px(getActivity(), 165), Utils.dip2px(getActivity(), 40));
		User user = Together.getInstance().getMyself();
		int praiseId = momentManager.getPraiseId(momentId, user.get_id());
		if (praiseId >= 0) {
			// 更新已经点赞的标记
			titlePopup.addAction(new TitlePopup.ActionItem(getActivity(), getString(R.string.soft_update_cancel), //
					R.drawable.circle_praise));
		} else {
			titlePopup.addAction(new TitlePopup.ActionItem(getActivity(), getString(R.string.praise),//
					R.drawable.circle_praise));
		}
		titlePopup.addAction(new TitlePopup.ActionItem(getActivity(), "评论", R.drawable.circle_comment));
		titlePopup.setAnimationStyle(R.style.cricleBottomAnimation);
		titlePopup.setItemOnClickListener(new TitlePopup.OnItemOnClickListener() {
			@Override
			public void onItemClick(TitlePopup.ActionItem item, int position) {
				if (position == 0) {
					momentManager.togglePraise(momentId);
				} else {
					// Tagging v with itself under moment_comment_action makes popComment add
					// commonEnterRoot's height to the scroll distance.
					v.post(new Runnable() {
						@Override
						public void run() {
							v.setTag(R.id.moment_comment_action, v);
							popComment(momentId, v);
						}
					});
				}
			}
		});
		titlePopup.show(v);
	}

	public void resendAllMoments() {
		// The list is redrawn after each upload, whether or not it succeeded.
		momentManager.resendAllMoment(new MomentManager.UploadMomentCallBack() {
			@Override
			public void uploadCompleted(Moment moment, boolean success) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (MomentListFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the activity and the interface it lacks.
			throw new ClassCastException(activity.toString() + " must implement MomentListFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
	}

	/**
	 * The text is copied into a builder so dealExpression can replace emoji codes in place, and
	 * any compound drawables on the view are cleared.
	 */
	public void prepareTextView(TextView contentText, SpannableString content) {
		SpannableStringBuilder style = new SpannableStringBuilder(content);
		EmojiUtil.getInstance(getActivity()).dealExpression(style);
		contentText.setText(style);
		contentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	/**
	 * Set by popComment and read by the send handler, so a send always targets the moment most
	 * recently chosen for commenting.
	 */
	private int momentId;

	private SharedPreferences.OnSharedPreferenceChangeListener mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Unread count changes refresh the notice; avatar or nickname changes refresh the
			// header; other keys are ignored.
			if (key.equals("UnreadCommentsCount")) {
				displayUnreadMoments();
			} else if (key.equals("userAvatar") || key.equals("userNickname")) {
				updateUserInfo();
			}
		}
	};

	protected View commonEnterRoot;

	/**
	 * The tag of v decides the hint: a Comment gives "回复" plus the author's nickname, anything
	 * else gives "评论". The tag is then copied to the input for the send handler to read.
	 */
	public void popComment(int momentId, View v) {
		this.momentId = momentId;
		EditText commentText = mEnterLayout.content;
		Object data = v.getTag();
		System.out.println("data ====== " + data);
		if (data instanceof Comment) {
			Comment comment = (Comment) data;
			commentText.setHint("回复 " + comment.getFromNickname());
		} else {
			commentText.setHint("评论");
		}
		commentText.setTag(data);
		mEnterLayout.closeEnterPanel();
		mEnterLayout.show();
		// 计算弹出输入框后列表需要滚动的距离
		Object item = v.getTag(R.id.moment_comment_action);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int itemHeight = v.getHeight();
		int[] listLocation = new int[2];
		listView.getLocationOnScreen(listLocation);
		int viewHeight = listView.getHeight();
		oldListHigh = viewHeight;
		if (item == null) {
			// Distance from the list's bottom edge to the item's bottom edge. For example, an item
			// top of 1200 and height 100, with a list top of 200 and height 1000, gives 100 px,
			// and the commonEnterRoot branch adds its height on top.
			needScrollY = (location[1] + itemHeight) - (listLocation[1] + viewHeight);
		} else {
			needScrollY = (location[1] + itemHeight + commonEnterRoot.getHeight())
					- (listLocation[1] + viewHeight);
		}
		// Resetting this makes the next shrink of the list count as the first in the layout
		// listener.
		calculated = 0;

		commentText.requestFocus();
		Global.popSoftkeyboard(getActivity(), commentText, true);

		// The tab bar is hidden 50 ms after the keyboard is requested.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MainActivity.HideTabBar();
			}
		}, 50);

	}

	/**
	 * Acts only while the panel is showing, and clears the input so the next popComment starts
	 * empty.
	 */
	private void hideSoftkeyboard() {
		if (mEnterLayout.isShow()) {
			mEnterLayout.restoreSaveStop();
			mEnterLayout.clearContent();
			mEnterLayout.hideKeyboard();
			mEnterLayout.hide();
		}
	}
}
