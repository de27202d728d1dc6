/*
 * Shows one moment in full by reusing the list-row layout. The moment id from the intent is first
 * looked up locally; if that fails, it is fetched through the moment manager. updateMomentInfo
 * then binds the author, time, source text and note. It hides the link, picture, comment and
 * praise views, and shows a delete action. The moment's content string is JSON whose shape depends
 * on its type: a link object or a list of picture URLs. Only a successful parse reveals the
 * matching view. Confirming deletion calls the manager. On success it returns RESULT_OK and
 * finishes; on failure it toasts.
 */
package com.norbevan.together.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.MomentManager;
import com.welranex.together.Together;
import com.welranex.together.entities.Link;
import com.welranex.together.entities.Moment;
import com.welranex.together.ui.ImagePagerActivity;
import com.welranex.together.ui.dialogs.ISimpleDialogListener;
import com.welranex.together.ui.dialogs.SimpleDialogFragment;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MomentDetailActivity extends ActionBarActivity {
    public static final String ARG_MOMENT_ID = "momentID";
    /**
     * Turns the creation timestamp into text for TimeUtil.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Parses the moment's JSON content for link and picture moments.
     */
    private Gson gson = new GsonBuilder().create();
    /**
     * Stays -1 when the launching intent carries no id.
     */
    private int momentID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list-item layout is reused, so the view ids below match those of a list row.
        setContentView(R.layout.listitem_moment);
        momentID = getIntent().getIntExtra(ARG_MOMENT_ID, -1);
        initView();
    }

    protected void initView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_home_back);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("动态详情");
        // A local copy avoids a fetch. If neither local lookup nor fetch finds the moment, the
        // views keep their layout defaults.
        Moment moment = Together.getInstance().getMomentManager().findMomentInLocal(momentID);
        if (moment == null) {
            Together.getInstance().getMomentManager()
                    .fetchMomentById(momentID, new MomentManager.FetchMomentByIdCallback() {
                        @Override
                        public void onFetchMomentById(Moment moment) {
                            if (moment != null) {
                                updateMomentInfo(moment);
                            }
                        }
                    });
        } else {
            updateMomentInfo(moment);
        }
    }

    /**
     * Every view is rebound here, so calling it again on the same screen just repaints it.
     */
    public void updateMomentInfo(final Moment moment) {
        ImageView avatar = (ImageView) findViewById(R.id.moment_avatar);
        TextView nickname = (TextView) findViewById(R.id.moment_nick_name);
        TextView created = (TextView) findViewById(R.id.moment_created);
        TextView context = (TextView) findViewById(R.id.moment_context);
        TextView delete = (TextView) findViewById(R.id.moment_delete);
        TextView notion = (TextView) findViewById(R.id.moment_notion);
        RelativeLayout link = (RelativeLayout) findViewById(R.id.moment_link);
        ImageView linkIcon = (ImageView) findViewById(R.id.moment_link_icon);
        TextView linkTitle = (TextView) findViewById(R.id.moment_link_title);
        NoScrollGridView pictures = (NoScrollGridView) findViewById(R.id.moment_pictures);
        ImageView commentAction = (ImageView) findViewById(R.id.moment_comment_action);
        View praiseCommentContainer = findViewById(R.id.praise_comment_container);

        // Captured as a final local so the click listener can pass it to the album screen.
        final int authorId = moment.getAuthorId();
        Together.getInstance().displayAvatar(moment.getAvatar(), avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MomentDetailActivity.this, AlbumActivity.class);
                intent.putExtra("uid", authorId);
                startActivity(intent);
            }
        });
        nickname.setText(moment.getNickname());
        // Creation time is read as epoch milliseconds, formatted with sdf, and that string is what
        // TimeUtil receives.
        created.setText(TimeUtil.getLastestTime(sdf.format(new Date(moment.getCreated()))));
        String momentContext = moment.getContext();
        // The prefix is added only to non-empty text, so an empty source stays blank rather than
        // showing a bare label.
        if (!TextUtils.isEmpty(momentContext)) {
            momentContext = "来源于: " + momentContext;
        }
        context.setText(momentContext);
        final String momentNotion = moment.getNotion();
        if (TextUtils.isEmpty(momentNotion)) {
            notion.setVisibility(View.GONE);
        } else {
            notion.setVisibility(View.VISIBLE);
            notion.setText(momentNotion);
        }
        // Link and pictures start hidden and are shown below only after their content parses.
        // Comment and praise views are always hidden on this screen, and delete is always shown.
        link.setVisibility(View.GONE);
        pictures.setVisibility(View.GONE);
        commentAction.setVisibility(View.GONE);
        praiseCommentContainer.setVisibility(View.GONE);
        delete.setVisibility(View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SimpleDialogFragment.createBuilder(MomentDetailActivity.this, getSupportFragmentManager(),
                        new ISimpleDialogListener() {
                            @Override
                            public void onPositiveButtonClicked(int requestCode) {
                                // Deletion uses the moment's own _id rather than the id from the
                                // intent.
                                Together.getInstance().getMomentManager().deleteMoment(moment.get_id(),
                                        new MomentManager.OnDeleteMomentCallback() {
                                            @Override
                                            public void onExecute(boolean succeed) {
                                                if (succeed) {
                                                    // RESULT_OK tells the caller the moment is gone so
                                                    // it can refresh.
                                                    setResult(RESULT_OK);
                                                    finish();
                                                } else {
                                                    Utils.showToast(MomentDetailActivity.this, "删除失败请重试", Toast.LENGTH_LONG);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onNegativeButtonClicked(int requestCode) {
                            }
                        }).setTitle("提示").setMessage("确定删除吗?").setPositiveButtonText("删除")
                        .setNegativeButtonText("取消").setRequestCode(0).setTag("custom-tag")
                        .show();
            }
        });
        String momentContent = moment.getContent();
        final int contentType = moment.getType();
        // Empty content skips parsing, leaving both the link and picture views hidden.
        if (!TextUtils.isEmpty(momentContent)) {
            switch (contentType) {
                case Moment.TYPE_LINK:
                    final Link mLink = gson.fromJson(momentContent, Link.class);
                    // Gson yields null for JSON null, and then the link view stays hidden.
                    if (mLink != null) {
                        linkTitle.setText(mLink.getTitle());
                        Together.getInstance().displayImage(mLink.getIcon(), linkIcon);
                        link.setTag(link);
                        link.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the link opens its URL in JsBridgeActivity.
                                Intent intent = new Intent(MomentDetailActivity.this, JsBridgeActivity.class);
                                intent.putExtra("url", mLink.getUrl());
                                startActivity(intent);
                            }
                        });
                        link.setVisibility(View.VISIBLE);
                    }
                    break;
                case Moment.TYPE_PICTURES:
                    // The anonymous TypeToken subclass keeps the ArrayList<String> element type,
                    // which a plain class literal would lose to erasure.
                    final ArrayList<String> pa = gson.fromJson(momentContent, new TypeToken<ArrayList<String>>() {
                    }.getType());
                    if (pa != null) {
                        pictures.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return pa.size();
                            }

                            @Override
                            public Object getItem(int position) {
                                return pa.get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                return position;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // View-holder reuse: a recycled cell keeps its ImageView in its
                                // tag, so only new cells inflate and look up the view.
                                ImageViewHolder vh;
                                if (convertView == null) {
                                    vh = new ImageViewHolder();
                                    convertView = View.inflate(MomentDetailActivity.this, R.layout.griditem_moment, null);
                                    vh.imageView = (ImageView) convertView.findViewById(R.id.moment_image);
                                    convertView.setTag(vh);
                                } else {
                                    vh = (ImageViewHolder) convertView.getTag();
                                }
                                Together.getInstance().displayImage(pa.get(position), vh.imageView);
                                return convertView;
                            }

                            class ImageViewHolder {
                                private ImageView imageView;
                            }
                        });
                        pictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Intent intent = new Intent(MomentDetailActivity.this, ImagePagerActivity.class);
                                // The pager gets the whole URL list plus the tapped index, so it
                                // opens at that picture and can page through the rest.
                                intent.putExtra("imageUrls", pa);
                                intent.putExtra("imageIndex", position);
                                intent.putExtra("momentNotion", momentNotion);
                                startActivity(intent);
                            }
                        });
                        pictures.setVisibility(View.VISIBLE);
                    }
                    break;
                // Other types show neither a link nor pictures.
                default:
                    break;
            }
        }
    }

    /**
     * The up arrow acts as back, so no result is set.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rounds to the nearest pixel for positive values by adding 0.5 before truncation. For
     * example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28. At density 1.5, 10 dp gives 15.5,
     * which truncates to 15.
     */
    public static int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
