/*
 * Shows a chat room's icon, name and QR code image in a dialog with a close button. One fragment
 * instance and the current room are kept in static fields. showQrCodeDialogFragment reuses the
 * instance, sets the room, dismisses it if it is already added and shows it again. build reads the
 * room to fill the view. The room is also written to saved state, so build still has it after the
 * process is recreated.
 */
package com.welranex.together.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welranex.together.Together;
import com.welranex.together.entities.Chatroom;
import com.norbevan.together.R;

public class GroupQrCodeDialogFragment extends SimpleDialogFragment {

    private static GroupQrCodeDialogFragment mQrCodeFragment;
    private static Chatroom mChatRoom;
    
    public static void showQrCodeDialogFragment(FragmentActivity activity, Chatroom chatRoom) {
        if(mQrCodeFragment == null) {
            mQrCodeFragment = new GroupQrCodeDialogFragment();
        }
        mChatRoom = chatRoom;
        // Dismissing first avoids showing the same fragment instance twice while it is still
        // attached.
        if (mQrCodeFragment.isAdded()) {
            mQrCodeFragment.dismiss();
        }
        mQrCodeFragment.show(activity.getSupportFragmentManager(), "groupQrCode");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a dialog restored in a new process gets its room back from the saved state
        if (savedInstanceState != null && mChatRoom == null) {
            mChatRoom = (Chatroom) savedInstanceState.getSerializable("chatroom");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putSerializable("chatroom", mChatRoom);
    }

    @Override
    protected Builder build(Builder builder) {
        // mChatRoom must already be set, either by showQrCodeDialogFragment or by restoring saved
        // state.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_group_chat_qrcode, null);
        ImageView groupChatIconIv = (ImageView) view.findViewById(R.id.iv_group_chat_icon);
        if(!TextUtils.isEmpty(mChatRoom.getLogo())) {
            Together.getInstance().displayAvatar(mChatRoom.getLogo(), groupChatIconIv);
        }
        TextView groupChatTitleTv = (TextView) view.findViewById(R.id.tv_group_chat_title);
        // An empty name falls back to the room's default name. The icon and QR code are skipped
        // when their URLs are empty, leaving the layout's images.
        if(!TextUtils.isEmpty(mChatRoom.getName())) {
            groupChatTitleTv.setText(mChatRoom.getName());
        } else {
            groupChatTitleTv.setText(mChatRoom.getDefaultName());
        }
        ImageView qrCodeIv = (ImageView) view.findViewById(R.id.iv_group_qrcode);
        if(!TextUtils.isEmpty(mChatRoom.getQrcode())) {
            Together.getInstance().displayQrcode(mChatRoom.getQrcode(), qrCodeIv);
        }
        builder.setView(view);
        builder.setPositiveButton(R.string.close, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return builder;
    }
}
