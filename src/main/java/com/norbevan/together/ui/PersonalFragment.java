/*
 * Builds the personal page: it fills nickname, signature, avatar and QR code from the user profile
 * preferences and gives each row a click handler that opens the matching screen. Most handlers
 * read the current user from the Together singleton at click time, so they always use whoever is
 * logged in then. The club row is shown and wired only for admin sessions. A background fetch with
 * action "personal" returns activity counts, and its callback reveals and wires the lead and join
 * rows. Returning from the profile screen re-reads the preferences so edits show at once.
 */
package com.norbevan.together.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welranex.together.Together;
import com.welranex.together.UserManager;
import com.welranex.together.entities.NameValues;
import com.welranex.together.entities.Session;
import com.welranex.together.entities.User;
import com.welranex.together.entities.UserInfo;
import com.welranex.together.ui.dialogs.CustomQrcodeViewDialogFragment;
import com.norbevan.together.R;

/**
 * 个人页面
 *
 */
public class PersonalFragment extends Fragment {

	/**
	 * Key under which newInstance stores the title in the arguments bundle; onCreate reads it back
	 * with the same key.
	 */
	private static final String ARG_TITLE = "title";

	/**
	 * Request code passed when the profile screen is opened; onActivityResult matches on it to
	 * decide whether to refresh the header.
	 */
	private static final int MOFIDY_USERINFO_ACTIVITY = 2;

	private ImageView avatar;
	private TextView nickname;
	private TextView signature;
	private ImageView qrcode;
	private LinearLayout clubLayout;

	private PersonalFragmentListener listener;

	private String title;

	/**
	 * Putting the title in the arguments rather than a field lets the framework restore it when it
	 * re-creates the fragment.
	 */
	public static PersonalFragment newInstance(String title) {
		PersonalFragment fragment = new PersonalFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to re-instantiate the fragment, so any
	 * setup belongs in arguments, not here.
	 */
	public PersonalFragment() {
	}

	public String getTitle() {
		return title;
	}

	public interface PersonalFragmentListener {
		void onPersonalItemClicked(int position);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null only when the plain constructor is used without newInstance; title
		// then stays null and getTitle returns null.
		if (getArguments() != null) {
			title = getArguments().getString(ARG_TITLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		final View rootView = inflater.inflate(R.layout.fragment_personal,
				container, false);

		// These four views must be bound before updateUserInfo runs, because it writes straight
		// into them.
		avatar = (ImageView) rootView.findViewById(R.id.user_avatar);
		nickname = (TextView) rootView.findViewById(R.id.user_nickname);
		signature = (TextView) rootView.findViewById(R.id.user_signature);
		qrcode = (ImageView) rootView.findViewById(R.id.user_qrcode);

		// update user information
		updateUserInfo();

		// Opened for a result so that coming back, whatever the outcome, triggers updateUserInfo
		// through the request code.
		rootView.findViewById(R.id.line_information_more).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Together together = Together.getInstance();
						User user = together.getMyself();
						Intent intent = new Intent(getActivity(),
								UserProfileActivity.class);
						intent.putExtra("uid", user.get_id());
						startActivityForResult(intent,
								MOFIDY_USERINFO_ACTIVITY);
					}
				});

		// The dialog gets the full current User object and the user_qrcode layout to render it in.
		rootView.findViewById(R.id.user_qrcode).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Together together = Together.getInstance();
						User user = together.getMyself();
						CustomQrcodeViewDialogFragment.show(getActivity(),
								R.layout.user_qrcode, user);
					}
				});

		rootView.findViewById(R.id.line_album_more).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Together together = Together.getInstance();
						User user = together.getMyself();
						Intent intent = new Intent(getActivity(),
								AlbumActivity.class);
						intent.putExtra("uid", user.get_id());
						startActivity(intent);
					}
				});

		rootView.findViewById(R.id.line_favorite_more).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								FavoriteListActivity.class);
						startActivity(intent);
					}
				});

		// 我参加的
		rootView.findViewById(R.id.line_my_join).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String url = HomePageFragment.ENROLL_PAGE;
				Intent intent = new Intent(getActivity(), JsBridgeActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});

		clubLayout = (LinearLayout) rootView.findViewById(R.id.layoutClub);
		// The club entry depends on the session's admin flag: only a value of 1 makes it visible
		// and attaches a handler. Any other value leaves the layout's own visibility and no click
		// behaviour.
		Together mTogether = Together.getInstance();
		Session session = mTogether.getSession();
        if ( session.getIsAdmin() == 1 ){
			clubLayout.setVisibility(View.VISIBLE);
			clubLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String url = HomePageFragment.CLUB_PAGE;
					Intent intent = new Intent( getActivity(), JsBridgeActivity.class );
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
		}

		// config
		rootView.findViewById(R.id.line_config_more).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								ConfigureActivity.class);
						startActivity(intent);
					}
				});

		// The "personal" action is sent with the fetch; the answer arrives later in the callback,
		// after this method has already returned rootView.
		NameValues nvs = new NameValues();
		nvs.put("action", "personal");
		Together together = Together.getInstance();
		together.getUserManager().fetchUserByIdWithAction(
				together.getMyself().get_id(), nvs,
				new UserManager.FetchUserInfoCallBack() {
					@Override
					public void onFetchUserInfo(UserInfo userInfo) {
						// Captured as final so the click handlers created below embed the counts
						// as they were at fetch time, not later values.
						final int leadActCount = userInfo.getLeadActCount();
						final int joinActCount = userInfo.getJoinActCount();

						// The lead row is revealed only for a positive count; with zero it keeps
						// whatever visibility the layout gives it and gets no handler.
						if (leadActCount > 0) {
							rootView.findViewById(R.id.line_lead_act)
									.setVisibility(View.VISIBLE);
							rootView.findViewById(R.id.line_lead_act)
									.setOnClickListener(
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															getActivity(),
															JsBridgeActivity.class);
													User user = Together
															.getInstance()
															.getMyself();
													// The URL carries uid, nickname and actCount in that
													// order; for example uid 42, nickname Ann and count
													// 3 end in "?uid=42&nickname=Ann&actCount=3".
													intent.putExtra(
															"url",
															"http://mobile.example/m/client/leadact?uid="
																	+ user.get_id()
																	+ "&nickname="
																	+ user.getNickname()
																	+ "&actCount="
																	+ leadActCount);
													startActivity(intent);
												}
											});
						}

						// Unlike the lead row, the join row gets a handler whatever the count and
						// its visibility is not changed here.
						rootView.findViewById(R.id.line_join_act)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												getActivity(),
												JsBridgeActivity.class);
										User user = Together.getInstance()
												.getMyself();
										intent.putExtra(
												"url",
												"http://mobile.example/m/client/joinact?uid="
														+ user.get_id()
														+ "&nickname="
														+ user.getNickname()
														+ "&actCount="
														+ joinActCount);
										startActivity(intent);
									}
								});
					}
				});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the profile request code is acted on; resultCode and data are ignored, so the
		// refresh also happens after the user backs out without saving.
		switch (requestCode) {
		case MOFIDY_USERINFO_ACTIVITY:
			updateUserInfo();
			break;
		default:;
		}
	}

	/**
	 * Reads the cached profile rather than the server. A missing nickname shows the placeholder
	 * text, a missing signature shows empty, and empty image keys go to the display helpers as "".
	 */
	private void updateUserInfo() {
		SharedPreferences shp = Together.getInstance().getUserProfile();
		nickname.setText(shp.getString("userNickname", "用户昵称"));
		signature.setText(shp.getString("userSignature", ""));

		Together.getInstance().displayAvatar(
				shp.getString("userAvatar", ""), avatar);
		
		Together.getInstance().displayQrcode(
				shp.getString("userQrCode", ""), qrcode);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement PersonalFragmentListener; if not, the cast failure is
		// rethrown with a message naming the activity.
		try {
			listener = (PersonalFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PersonalFragmentListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference keeps the fragment from holding the activity after it is
		// detached.
		listener = null;
	}

}
