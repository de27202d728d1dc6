package com.welranex.together.cp;

import android.net.Uri;

public class MomentContentProvider extends BaseContentProvider {
    public static final String TABLE_NAME = "MOMENT";
    /**
     * The authority is this class's canonical name, "com.welranex.together.cp.MomentContentProvider".
     * The manifest entry must declare the same string, or these URIs will not resolve.
     */
    public static final String AUTHORITY = MomentContentProvider.class.getCanonicalName();

    protected String getTableName() {
        return TABLE_NAME;
    }

    protected String getAuthority() {
        return AUTHORITY;
    }

    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    // content provider for a single row of moment data
    public static Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    @Override
    public String getType(Uri uri) {
        // Codes 1 and 2 must match those registered in uriMatcher; any other URI throws.
        switch (uriMatcher.match(uri)) {
            // whole table
            case 1:
                return "vnd.android.cursor.dir/vnd.xgs.together.moment-content-provider";
            // single row
            case 2:
                return "vnd.android.cursor.item/vnd.xgs.together.moment-content-provider";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
