/*
 * Scans the device's external image store through MediaStore and groups the images by bucket.
 * buildImagesBucketList first maps image ids to thumbnail paths. It then walks every image row,
 * creating one ImageBucket per bucket id and one ImageItem per image, and also indexes each item
 * by file path in imageMap. getImagesBucketList builds these lazily, only once unless a refresh is
 * asked for, and returns them behind a synthetic bucket that holds every image. The collections
 * are instance state, kept between calls and cleared at the start of each rebuild.
 */
package com.welranex.together;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageSelectionHelper {
    private static final String TAG = ImageSelectionHelper.class
            .getSimpleName();
    private ContentResolver contentResolver;
    /**
     * Maps an image id (as a string) to its thumbnail file path; it is filled first so the image
     * pass can attach thumbnails.
     */
    private HashMap<String, String> thumbnailList = new HashMap<String, String>();
    /**
     * Filled only by getAlbum, with one map per audio album row; buildImagesBucketList also clears
     * it.
     */
    private List<HashMap<String, String>> albumList = new ArrayList<HashMap<String, String>>();
    /**
     * Keyed by bucket id, so buckets that share a display name stay separate; HashMap iteration
     * decides the bucket order in getImagesBucketList.
     */
    private HashMap<String, ImageBucket> bucketList = new HashMap<String, ImageBucket>();
    /**
     * Keyed by file path: when two rows share a path, only the later item stays here, while both
     * stay in their bucket's list.
     */
    private HashMap<String, ImageItem> imageMap = new HashMap<String, ImageItem>();
    /**
     * Set after the first full build; getImagesBucketList uses it to skip a rescan.
     */
    boolean hasBuildImagesBucketList = false;

    private Context context;

    public ImageSelectionHelper(Context context) {
        super();
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    /**
     * Returns the live map rather than a copy, so a caller's reference sees it cleared and
     * refilled by each rebuild.
     */
    public HashMap<String, ImageItem> getImageMap() {
        return imageMap;
    }

    /**
     * Runs two queries in a fixed order. Thumbnails must be loaded first, because each ImageItem
     * looks up its thumbnail path by image id during the second pass. An image with no thumbnail
     * row gets a null thumbnailPath, replacing the field's empty-string default.
     */
    void buildImagesBucketList() {
        long startTime = System.currentTimeMillis();
        // Clearing all four collections makes each rebuild start from nothing, so images removed
        // from the store drop out of the results.
        thumbnailList.clear();
        albumList.clear();
        bucketList.clear();
        imageMap.clear();

        String columns[] = new String[]{Media._ID, Media.BUCKET_ID,
                Media.PICASA_ID, Media.DATA, Media.DISPLAY_NAME, Media.TITLE,
                Media.SIZE, Media.BUCKET_DISPLAY_NAME};

        Cursor cursor;
        String[] projection = {Thumbnails._ID, Thumbnails.IMAGE_ID,
                Thumbnails.DATA};
        cursor = contentResolver.query(Thumbnails.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // moveToFirst returns false for an empty result, which skips the loop; the cursor is still
        // closed below.
        if (cursor.moveToFirst()) {
            int thumbnailImageID;
            String thumbnailPath;

            int thumbnailImageIDColumn = cursor.getColumnIndex(Thumbnails._ID);
            int thumbnailImageIDColumn2 = cursor
                    .getColumnIndex(Thumbnails.IMAGE_ID);
            int thumbnailPathColumn = cursor.getColumnIndex(Thumbnails.DATA);

            do {
                thumbnailImageID = cursor.getInt(thumbnailImageIDColumn);
                thumbnailImageID = cursor.getInt(thumbnailImageIDColumn2);
                thumbnailPath = cursor.getString(thumbnailPathColumn);
                // The key comes from the IMAGE_ID column, the id of the image this thumbnail
                // belongs to. It is stored as a string so it matches the Media._ID string read in
                // the second pass.
                thumbnailList.put("" + thumbnailImageID, thumbnailPath);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Cursor cur = contentResolver.query(Media.EXTERNAL_CONTENT_URI, columns,
                null, null, null);
        if (cur.moveToFirst()) {
            String photoID, photoPath;
            String photoNameColumnValue;
            String photoTitle, photoSize;
            String bucketName;
            String bucketId;
            String picasaId;
            int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
            int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
            int photoNameIndex = cur.getColumnIndexOrThrow(Media.DISPLAY_NAME);
            int photoTitleIndex = cur.getColumnIndexOrThrow(Media.TITLE);
            int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
            int bucketDisplayNameIndex = cur
                    .getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
            int bucketIdIndex = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
            int picasaIdIndex = cur.getColumnIndexOrThrow(Media.PICASA_ID);

            do {
                photoID = cur.getString(photoIDIndex);
                photoNameColumnValue = cur.getString(photoNameIndex);
                photoPath = cur.getString(photoPathIndex);
                photoTitle = cur.getString(photoTitleIndex);
                photoSize = cur.getString(photoSizeIndex);
                bucketName = cur.getString(bucketDisplayNameIndex);
                bucketId = cur.getString(bucketIdIndex);
                picasaId = cur.getString(picasaIdIndex);

                // The first image seen for a bucket id creates the bucket and sets its display
                // name; later images in that bucket only add to it.
                ImageBucket b = bucketList.get(bucketId);
                if (b == null) {
                    b = new ImageBucket();
                    bucketList.put(bucketId, b);
                    b.imageList = new ArrayList<ImageItem>();
                    b.bucketName = bucketName;
                }
                // count rises once per added item, so it stays equal to the size of imageList.
                b.count++;
                ImageItem item = new ImageItem();
                item.imageId = photoID;
                item.imagePath = photoPath;
                item.thumbnailPath = thumbnailList.get(photoID);
                b.imageList.add(item);
                imageMap.put(item.imagePath, item);
            } while (cur.moveToNext());
        }
        cur.close();
        hasBuildImagesBucketList = true;
        long endTime = System.currentTimeMillis();
        // Logs the elapsed scan time in milliseconds.
        Log.d(TAG, "use time: " + (endTime - startTime) + " ms");
    }

    /**
     * Rebuilds when refresh is true or nothing has been built yet. Returns a new list whose first
     * entry is a new all-images bucket: its count is the sum of the other buckets' counts, and its
     * imageList joins their lists in iteration order. The real bucket objects follow, shared with
     * bucketList. Example: buckets of 3 and 5 images give three entries, the first with count 8
     * and 8 items.
     */
    public ArrayList<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || (!refresh && !hasBuildImagesBucketList)) {
            buildImagesBucketList();
        }

        ImageBucket defaultBucket = new ImageBucket();
        defaultBucket.bucketName = "所有图片";
        defaultBucket.count = 0;
        defaultBucket.imageList = new ArrayList<ImageItem>();
        ArrayList<ImageBucket> tmpList = new ArrayList<ImageBucket>();
        tmpList.add(0, defaultBucket);
        Iterator<Map.Entry<String, ImageBucket>> itr = bucketList.entrySet()
                .iterator();
        while (itr.hasNext()) {
            ImageBucket b = itr.next().getValue();
            tmpList.add(b);
            defaultBucket.count += b.count;
            defaultBucket.imageList.addAll(b.imageList);
        }
        return tmpList;
    }

    /**
     * Looks up one image's file path by its MediaStore id, passing the id as a bound selection
     * argument. Returns null when the query gives no cursor or no row.
     */
    String getOriginalImagePath(String image_id) {
        String path = null;

        String[] projection = {Media._ID, Media.DATA};
        Cursor cursor = contentResolver.query(Media.EXTERNAL_CONTENT_URI,
                projection, Media._ID + "=?", new String[]{image_id}, null);
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(Media.DATA));
        }
        return path;
    }

    /**
     * Reads every external audio album into albumList as string maps. It appends without clearing
     * the list first; only buildImagesBucketList clears it.
     */
    void getAlbum() {
        String[] projection = {Albums._ID, Albums.ALBUM, Albums.ALBUM_ART,
                Albums.ALBUM_KEY, Albums.ARTIST, Albums.NUMBER_OF_SONGS};
        Cursor cursor = contentResolver.query(Albums.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (cursor.moveToFirst()) {
            int id, numOfSongs;
            String album, albumArt, albumKey, artist;

            int idColumn = cursor.getColumnIndex(Albums._ID);
            int albumColumn = cursor.getColumnIndex(Albums.ALBUM);
            int albumArtColumn = cursor.getColumnIndex(Albums.ALBUM_ART);
            int albumKeyColumn = cursor.getColumnIndex(Albums.ALBUM_KEY);
            int artistColumn = cursor.getColumnIndex(Albums.ARTIST);
            int numOfSongsColumn = cursor
                    .getColumnIndex(Albums.NUMBER_OF_SONGS);

            do {
                id = cursor.getInt(idColumn);
                album = cursor.getString(albumColumn);
                albumArt = cursor.getString(albumArtColumn);
                albumKey = cursor.getString(albumKeyColumn);
                artist = cursor.getString(artistColumn);
                numOfSongs = cursor.getInt(numOfSongsColumn);

                HashMap<String, String> hash = new HashMap<String, String>();
                // Some keys are Albums column names and others plain camel-case strings, so
                // readers of these maps must use exactly these keys.
                hash.put(Albums._ID, id + "");
                hash.put(Albums.ALBUM, album);
                hash.put("albumArt", albumArt);
                hash.put("albumKey", albumKey);
                hash.put(Albums.ARTIST, artist);
                hash.put("numOfSongs", numOfSongs + "");
                albumList.add(hash);
            } while (cursor.moveToNext());
        }
    }

    /**
     * imageList stays null until the build loop or getImagesBucketList assigns it right after
     * creating the bucket.
     */
    public static class ImageBucket {
        public int count = 0;
        public String bucketName;
        public List<ImageItem> imageList;
    }

    /**
     * Two items are equal when their imagePath strings match, whatever their ids or thumbnails;
     * null or any other type is unequal.
     */
    public static class ImageItem implements Serializable {
        public String imageId = "";
        public String thumbnailPath = "";
        public String imagePath = "";

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o instanceof ImageItem) {
                ImageItem item = (ImageItem) o;
                return imagePath.equals(item.imagePath);
            } else {
                return false;
            }
        }
    }
}
