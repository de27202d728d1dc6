/*
 * Shows a user's profile card in a dialog. show saves the layout resource and the User in static
 * fields, and build inflates that layout and fills in the nickname, location, avatar, QR code and
 * gender icon. Because the state is static, the last show call decides what the next build
 * displays. The two show overloads do the same work; the ActionBarActivity one is picked for that
 * type.
 */
package com.welranex.together.ui.dialogs;

import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.Together;
import com.welranex.together.entities.User;
import com.norbevan.together.R;

public class CustomQrcodeViewDialogFragment extends SimpleDialogFragment {

    public static final String TAG = "qrcode_view";
    private static int resId;
    private static User userInfo;

    public static void show(FragmentActivity activity, int id, User user) {
        resId = id;
        userInfo = user;
        CustomQrcodeViewDialogFragment dlg = new CustomQrcodeViewDialogFragment();
        dlg.show(activity.getSupportFragmentManager(), TAG);
    }

    public static void show(ActionBarActivity activity, int id, User user) {
        resId = id;
        userInfo = user;
        CustomQrcodeViewDialogFragment dlg = new CustomQrcodeViewDialogFragment();
        dlg.show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Builder build(Builder b) {
        Together together = Together.getInstance();

        // The layout resource must contain user_nickname, user_location, user_avatar, user_qrcode
        // and user_gender, or the lookups below return null.
        View userQrcode = LayoutInflater.from(getActivity()).inflate(resId, null);
        TextView tvNickname = (TextView) userQrcode.findViewById(R.id.user_nickname);
        tvNickname.setText(userInfo.getNickname());
        TextView tvLocation = (TextView) userQrcode.findViewById(R.id.user_location);
        tvLocation.setText(userInfo.getLocation());

        ImageView avatar = (ImageView) userQrcode.findViewById(R.id.user_avatar);
        together.displayAvatar(userInfo.getAvatar(), avatar);
        ImageView qrcode = (ImageView) userQrcode.findViewById(R.id.user_qrcode);
        together.displayQrcode(userInfo.getQrcode(), qrcode);

        String gender = userInfo.getGender();
        String icon = "drawable://" + R.drawable.ic_gender_male;
        if (!TextUtils.isEmpty(gender)) {
            if (gender.equalsIgnoreCase("MM")) {
                icon = "drawable://" + R.drawable.ic_gender_female;
            }
        }
        ImageView gener = (ImageView) userQrcode.findViewById(R.id.user_gender);
        together.displayImageInLocal(icon, gener);

        // One positive button that only closes the dialog.
        b.setView(userQrcode);
        b.setPositiveButton("关闭", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return b;
    }
}
