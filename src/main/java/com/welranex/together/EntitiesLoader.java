/*
 * Loads entities page by page from an HTTP endpoint and appends each page to a list the caller
 * supplies. loadEntities runs findEntities on an AsyncTask background thread, requesting rows from
 * the list's current size onward. Back on the main thread it appends the rows, updates total and
 * the end-of-history flag, and notifies the callback. findEntities issues a GET through the shared
 * HTTP helper. It turns a 200 JSON body holding offset, total and rows into a Result using Gson
 * and the given Type. Loads should not overlap, since start is read from the list before the
 * previous page is appended.
 */
package com.welranex.together;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welranex.together.entities.NameValues;
import com.welranex.together.network.HttpCallback;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EntitiesLoader<E> {

    /**
     * Shared with the caller as both the paging cursor, whose size becomes start, and the
     * destination of every page. Clearing it restarts paging from the first page.
     */
    private List<E> entityList;

    /**
     * Total from the last successful response, or 0 when that body had no total field.
     */
    private int total;

    private String urlStr;
    /**
     * Gson target for the rows array; it must describe a list type that can be assigned to
     * ArrayList.
     */
    private Type type;
    private Gson gson;
    /**
     * Extra query parameters added after start and limit on every request.
     */
    private HashMap<String, String> arguments;

    /**
     * Sent as limit and also compared against page size to detect the last page.
     */
    private int limit = 15;

    /**
     * True while the last page returned fewer rows than limit.
     */
    private boolean noHistoryData = false;

    public EntitiesLoader(String urlStr, Type type, List<E> entityList) {
        this.urlStr = urlStr;
        this.type = type;
        this.entityList = entityList;

        gson = new GsonBuilder().create();
    }

    public void loadEntities(final EntitiesLoadCallBack<E> entitiesLoadCallBack) {

        new AsyncTask<Void, Void, EntityManager.Result<E>>() {
            @Override
            protected EntityManager.Result<E> doInBackground(Void... params) {
                NameValues nvs = new NameValues();
                // Offset paging: with 30 entities held and limit 15, the request asks for 15 rows
                // starting at 30.
                nvs.put("start", entityList.size());
                nvs.put("limit", limit);
                if (arguments != null) {
                    for (String key : arguments.keySet()) {
                        nvs.put(key, arguments.get(key));        // 配置参数
                    }
                }
                EntityManager.Result<E> result = null;
                // Any exception from the request or from parsing is printed and becomes a null
                // result, which the callback receives as a failure.
                try {
                    result = findEntities(urlStr, nvs, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Runs on the main thread, so the list is modified only there. On a null result
            // nothing changes and the previous total and flag stay.
            @Override
            protected void onPostExecute(EntityManager.Result<E> result) {
                if (result != null) {
                    entityList.addAll(result.getRows());

                    // With limit 15, a page of 9 rows marks the end of the history; a full
                    // page, as a new search's first one may be, means there is more.
                    noHistoryData = result.getRows().size() < limit;

                    total = result.getTotal();
                }

                if (entitiesLoadCallBack != null) {
                    // success only mirrors whether findEntities returned a Result.
                    entitiesLoadCallBack.onEntitiesLoad(result, result == null ? false : true);
                }

            }
        }.execute();
    }

    /**
     * Blocking, so it belongs on a background thread. It reads result right after get returns and
     * relies on afterResponse having filled it by then. It returns null for any status but 200.
     * Otherwise offset and total default to 0 when absent, and rows are set only when a rows array
     * exists. T is independent of the class's E.
     */
    public <T> EntityManager.Result<T> findEntities(String urlStr, NameValues params, final Type type) throws Exception {
        final EntityManager.Result<T> result = new EntityManager.Result<T>();
        final Together together = Together.getInstance();
        int rc = together.getHttpHelper().get(urlStr, params, new HttpCallback() {
            @Override
            public void afterResponse(String body, int statusCode) throws Exception {
                // Only a 200 body is parsed. Other statuses leave result empty, and the rc check
                // below then returns null.
                if (HttpURLConnection.HTTP_OK == statusCode) {

                    BufferedReader reader = null;
                    try {
                        JsonParser parser = new JsonParser();
                        JsonElement je = parser.parse(body);
                        JsonObject jo = je.getAsJsonObject();
                        je = jo.get("offset");
                        result.setOffset(je == null ? 0 : je.getAsInt());
                        je = jo.get("total");
                        result.setTotal(je == null ? 0 : je.getAsInt());
                        JsonArray elements = jo.getAsJsonArray("rows");
                        if (elements != null) {
                            ArrayList<T> entityList = gson.fromJson(elements, type);
                            result.setRows(entityList);
                        }
                    } finally {
                        if (reader != null)
                            reader.close();
                    }

                }
            }
        });
        // rc is the status returned by get. Checking it again means callers see null rather than
        // an empty Result on failure.
        if (HttpURLConnection.HTTP_OK == rc) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Its method is a no-op, so callers override only what they need. It is invoked on the main
     * thread from onPostExecute.
     */
    public static class EntitiesLoadCallBack<T> {

        public void onEntitiesLoad(EntityManager.Result<T> result, boolean success) {
        }
    }

    public int getTotal() {
        return total;
    }

    public Type getType() {
        return type;
    }

    public String getUrlStr() {
        return urlStr;
    }

    public List<E> getEntityList() {
        return entityList;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Starts false, so before the first load more data is assumed to exist.
     */
    public boolean isNoHistoryData() {
        return noHistoryData;
    }

    public HashMap<String, String> getArguments() {
        return arguments;
    }

    /**
     * Read on the background thread at each load, so a change applies from the next loadEntities
     * call.
     */
    public void setArguments(HashMap<String, String> arguments) {
        this.arguments = arguments;
    }
}
