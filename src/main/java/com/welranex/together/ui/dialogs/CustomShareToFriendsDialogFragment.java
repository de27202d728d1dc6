/*
 * Shows a dialog with an icon loaded from a URL and a description, and reports taps on its send
 * button to a caller-supplied listener. newInstance stores the icon URL and description in the
 * fragment arguments. onCreateView inflates the layout and calls initView, which reads those
 * arguments back. onStart sizes the window once the dialog exists. The caller must call
 * setClickListener before the user can tap send, because onClick calls the listener directly.
 */
package com.welranex.together.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.Together;
import com.welranex.together.utils.Utils;
import com.norbevan.together.R;

public class CustomShareToFriendsDialogFragment extends DialogFragment implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvDescribe;
    private ImageView ivIcon;

    private Button btnCancel;
    private Button btnSend;

    public static final String ARGS_ICON = "icon";
    public static final String ARGS_DESCRIBE = "describe";

    public static String TAG = "tofriends";

    private OnSendClickListener clickListener;

    public interface OnSendClickListener {
        void onSendClick();
    }

    /**
     * The values go into the arguments Bundle rather than fields, so the framework can restore
     * them when it recreates the fragment.
     */
    public static CustomShareToFriendsDialogFragment newInstance(Context context, String iconUrl,
                                                                 String describe) {
        CustomShareToFriendsDialogFragment dlg = new CustomShareToFriendsDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_ICON, iconUrl);
        args.putString(ARGS_DESCRIBE, describe);
        dlg.setArguments(args);
        return dlg;
    }

    public void setClickListener(OnSendClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is 90% of the display width, truncated to an int: a 1080-pixel display gives
        // 972 pixels. The height follows the content.
        getDialog().getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty BitmapDrawable has no bitmap and draws nothing, so the layout's own background
        // replaces the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_share_tofriends, null);
        initView(root);

        // The title feature is requested here because it must happen before the dialog's content
        // is set, which DialogFragment does after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
        return root;
    }

    private void initView(View root) {
        tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvDescribe = (TextView) root.findViewById(R.id.tvDescribe);

        ivIcon = (ImageView) root.findViewById(R.id.ivIcon);

        btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnSend = (Button) root.findViewById(R.id.btnSend);

        btnCancel.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#FD772E"));
        float radius = Utils.dip2px(getActivity(), 5);
        // The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the send button's bottom-right corner is rounded.
        gd.setCornerRadii(new float[]{0, 0, 0, 0, radius, radius, 0, 0});
        btnSend.setBackgroundDrawable(gd);

        String iconUrl = getArguments().getString(ARGS_ICON);
        String describe = getArguments().getString(ARGS_DESCRIBE);

        if (!TextUtils.isEmpty(iconUrl)) {
            Together.getInstance().displayImage(iconUrl, ivIcon);
        }

        // A non-empty description is used for both the title and the body. Otherwise a fixed title
        // is shown and the body keeps its text from the layout.
        if (!TextUtils.isEmpty(describe)) {
            tvTitle.setText(describe);
            tvDescribe.setText(describe);
        } else {
            tvTitle.setText("活动分享");
        }
    }

    public void onClick(View v) {
        // Both buttons close the dialog first, and only send then notifies the listener.
        dismiss();
        switch (v.getId()) {
            case R.id.btnSend:
                clickListener.onSendClick();
                break;

            default:
                break;
        }
    }
}
