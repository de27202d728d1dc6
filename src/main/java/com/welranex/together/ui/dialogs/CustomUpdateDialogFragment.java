/*
 * Asks the user whether to install a new version, showing the version string and release notes,
 * and on confirm hands off to UpdateManager's download dialog. show stores the activity, manager,
 * version and text in static fields before adding a new fragment, and build reads them back. So
 * show must be the entry point, and each call overwrites the values for any instance still on
 * screen.
 */
package com.welranex.together.ui.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norbevan.together.R;
import com.norbevan.together.UpdateManager;

public class CustomUpdateDialogFragment extends SimpleDialogFragment {

    public static String TAG = "update";

    private static UpdateManager mUpdateManager;
    private static FragmentActivity mActivity;

    public static String verionCode = "";
    public static String description = "";

    public static void show(FragmentActivity activity, UpdateManager updateManager,
            String versioncode, String content) {

        mActivity = activity;
        mUpdateManager = updateManager;
        verionCode = versioncode;
        description = content;
        new CustomUpdateDialogFragment().show(activity.getSupportFragmentManager(), TAG);
    }

    @Override
    public Builder build(Builder builder) {
        builder.setTitle(R.string.soft_update_title);
        builder.setMessage("检测到新版本: " + verionCode + ", 是否立即更新?" + "\n\n" + description);
        builder.setPositiveButton(R.string.soft_update_updatebtn, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download dialog is opened before this dialog dismisses itself.
                mUpdateManager.showDownloadDialog();
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.soft_update_later, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return builder;
    }

}
