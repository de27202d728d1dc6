/*
 * Exposes the MOVEMENT table through the base content provider by supplying its table name and
 * authority, and maps matched URIs to list or single-row MIME types.
 */
package com.norbevan.together.cp;

import android.net.Uri;

import com.welranex.together.cp.BaseContentProvider;

public class MovementContentProvider extends BaseContentProvider {

	public static final String AUTHORITY = "com.norbevan.together.MovementContentProvider";

	public static final String TABLE_NAME = "MOVEMENT";
    
    public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    public static Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME + "/");

    @Override
	protected String getTableName() {
    	return TABLE_NAME;
	}

	@Override
	protected String getAuthority() {
		return AUTHORITY;
	}

    @Override
    public String getType(Uri uri) {
        String contentType;
        switch (uriMatcher.match(uri)) {
            case 1:
                contentType = "vnd.android.cursor.dir/vnd.zxtx.together.movement-content-provider";
                break;
            case 2:
                contentType= "vnd.android.cursor.item/vnd.zxtx.together.movement-content-provider";
                break;
            default:
                // Any URI the matcher doesn't map to 1 or 2 is rejected rather than given a type.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return contentType;
    }
}
