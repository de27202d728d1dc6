/*
 * Performs the REST calls that entity managers build on. Each method sends a request through the
 * shared connection, turns the JSON answer into entities with one Gson instance, and packs rows,
 * paging numbers and error codes into a Result. The three find methods run asynchronously: an
 * AsyncTask does the request in doInBackground, where an HttpCallback fills the Result. Then
 * onPostExecute reports any non-200 outcome through showError before handing the Result to the
 * caller's callback. createEntity, updateEntity and deleteEntity instead wait on the calling
 * thread and return an entity, null or a flag. Every non-200 answer goes through errorMessage,
 * which maps server error codes to messages.
 */
package com.welranex.together;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.welranex.together.entities.Moment;
import com.welranex.together.entities.NameValues;
import com.welranex.together.log.LogUtils;
import com.welranex.together.network.Connection;
import com.welranex.together.network.HttpCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 对象管理类
 *
 */
public class EntityManager {

	/**
	 * Fetched from the Together singleton on every call rather than cached, so each request uses
	 * whatever connection the singleton holds at that moment.
	 */
	protected Connection getHttpHelper() {
		return Together.getInstance().getHttpHelper();
	}

	public static final int DEFAULT_LIMIT = 15;
	protected static final int MIN_TEMP_ID = 0x7fffff00;

	// 分页与排序
	public static final String LIMIT = "limit";// 返回个数
	public static final String OFFSET = "offset";// 偏移量

	// 返回值
	public static final String CREATED = "created";
	public static final String UPDATED = "updated";
	public static final String ROWS = "rows";
	public static final String TOTAL = "total";
	public static final String CODE = "code";

	// 过滤条件
	public static final String START_CREATED = "startCreated";
	public static final String END_CREATED = "endCreated";
	public static final String START_UPDATED = "startUpdated";
	public static final String END_UPDATED = "endUpdated";

	// 排序
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	
	public static final String START = "start";
	
	//模糊查询
	public static final String KEYWORD="name";
	
	/**
	 * Kept so getContentResolver can ask it again each time; contentResolver below is the resolver
	 * captured once at construction.
	 */
	protected Context context;
	protected ContentResolver contentResolver;

	/**
	 * One instance, built in the constructor, parses and writes every request and response in this
	 * class.
	 */
	protected Gson gson;


	/**
	 * @return the content resolver of the context
	 */
	protected ContentResolver getContentResolver() {

		return context.getContentResolver();
	}

	/**
	 * Called from onPostExecute with the Result whatever its outcome; single-entity lookups add at
	 * most one row to that Result.
	 */
	public interface FindEntityByIdCallback<T> {
		void onFindEntityById(Result<T> res);
	};

	public interface FindEntitiesCallback<T> {
		void onFindEntities(Result<T> res);
	};

	/**
	 * 请求结果类
	 * 
	 * @param <T>
	 */
	public static class Result<T> {
		/**
		 * 200 and 401 are compared with HTTP status codes and the 3xxx values with the code field
		 * of an error body; the 4xxx and 5xxx values are local codes for failures thrown during a
		 * request or parse.
		 */
		public static final int OK = 200;
		public static final int JSON_IO_EXCEPTION = 5001;
		public static final int JSON_SYNTAX_EXCEPTION = 5002;
		public static final int UNSUPPORTED_ENCODING_EXCEPTION = 5003;
		public static final int EXCEPTION = 4001;
		public static final int IO_EXCEPTION = 4002;
		public static final int UNAUTHORIZED = 401;
		public static final int PASSWORD_ERROR = 3004;
		public static final int ACCOUNT_ALREADY_EXIST = 3022;
		public static final int FRIEND_DETELED = 3025;
		private int offset;
		private int total;
		/**
		 * Starts empty, so getRows().size() works without a null check even when the request
		 * failed or the answer had no rows.
		 */
		private ArrayList<T> rows = new ArrayList<T>();
		/**
		 * -1 stays here when the request throws, or its answer fails to parse, so callers cannot
		 * read -1 as a server reply.
		 */
		private int mainCode = -1;
		/**
		 * Holds either a code read from a server error body or a local failure code; it stays -1
		 * when neither applies, for example on a plain 500 answer.
		 */
		private int minorCode = -1;
		private String errorMessage = "";

		public Result() {

		}

		public Result(int offset, int total, ArrayList<T> rows) {
			this.offset = offset;
			this.total = total;
			this.rows = rows;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public ArrayList<T> getRows() {
			return rows;
		}

		public void setRows(ArrayList<T> rows) {
			this.rows = rows;
		}

		public int getMainCode() {
			return mainCode;
		}

		public void setMainCode(int mainCode) {
			this.mainCode = mainCode;
		}

		public int getMinorCode() {
			return minorCode;
		}

		public void setMinorCode(int minorCode) {
			this.minorCode = minorCode;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

	}

	public EntityManager(Context context) {
		this.context = context;
		// enableComplexMapKeySerialization makes Gson write maps whose keys are objects as JSON
		// arrays of key/value pairs instead of relying on the keys' toString.
		gson = new GsonBuilder().enableComplexMapKeySerialization().create();
		this.contentResolver = context.getContentResolver();
	}

	/**
	 * 通过id查询实体
	 * 
	 * @param id
	 *            实体ID
	 */
	protected <T> void findEntityById(final String url, final int id, final Class<T> cls,
			final FindEntityByIdCallback<T> findEntityByIdCallback) {

		// The request runs in doInBackground because Android rejects network calls on the UI
		// thread; the filled Result is passed from there to onPostExecute.
		new AsyncTask<Void, Void, EntityManager.Result<T>>() {

			@Override
			protected Result<T> doInBackground(Void... params) {
				final Result<T> result = new Result<T>();
				try {

					// The id is appended as a path segment, so url "users" with id 7 requests
					// "users/7".
					getHttpHelper().get(url + "/" + id, new HttpCallback() {

						@Override
						public void afterResponse(String json, int code) throws Exception {
							if (Result.OK == code) {
								try {
									// On 200 the whole body is one entity. The surrounding catch
									// only rethrows, so a Gson failure leaves afterResponse as if
									// there were no try.
									result.getRows().add(gson.fromJson(json, cls));
								} catch (Exception e) {
									throw e;
								}
							} else {

								errorMessage(code, json, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(code);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(Result.JSON_IO_EXCEPTION);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException e) {
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (UnsupportedEncodingException e) {
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(Result.IO_EXCEPTION);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(Result.EXCEPTION);
					result.setErrorMessage("系统错误！");
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result<T> result) {
				// This runs on the UI thread, so showError may touch the UI. The error is shown
				// before the callback, and the callback still receives failed results, so it must
				// check getMainCode itself.
				if (Result.OK != result.getMainCode()) {
					showError(result);
				}
				if (null != findEntityByIdCallback) {
					findEntityByIdCallback.onFindEntityById(result);
				}
			}

		}.execute();
	}

	/**
	 * Same flow as findEntityById, but url is used unchanged and the lookup values in nvs are
	 * passed to the connection's get alongside it.
	 */
	protected <T> void findEntityWithParam(final String url, final NameValues nvs, final Class<T> cls,
			final FindEntityByIdCallback<T> findEntityByIdCallback) {

		new AsyncTask<Void, Void, EntityManager.Result<T>>() {

			@Override
			protected Result<T> doInBackground(Void... params) {
				final Result<T> result = new Result<T>();
				try {
					getHttpHelper().get(url, nvs, new HttpCallback() {

						@Override
						public void afterResponse(String json, int code) throws Exception {
							if (Result.OK == code) {
								try {
									result.getRows().add(gson.fromJson(json, cls));
								} catch (Exception e) {
									throw e;
								}
							} else {
								errorMessage(code, json, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(code);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(Result.JSON_IO_EXCEPTION);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException e) {
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (UnsupportedEncodingException e) {
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(Result.IO_EXCEPTION);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(Result.EXCEPTION);
					result.setErrorMessage("系统错误！");
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result<T> result) {
				if (Result.OK != result.getMainCode()) {
					showError(result);
				}
				if (null != findEntityByIdCallback) {
					findEntityByIdCallback.onFindEntityById(result);
				}
			}

		}.execute();
	}

	/**
	 * Expects a 200 body that is an object with optional offset and total numbers and a rows
	 * array. type must be the full list type, for example the one from new
	 * TypeToken<ArrayList<Moment>>(){}.getType().
	 */
	protected <T> void findEntities(final String url, final NameValues nvs, final Type type,
			final FindEntitiesCallback<T> findEntitiesCalback) {

		new AsyncTask<Void, Void, EntityManager.Result<T>>() {

			@Override
			protected Result<T> doInBackground(Void... params) {
				final Result<T> result = new Result<T>();
				try {
					getHttpHelper().get(url, nvs, new HttpCallback() {
						@SuppressWarnings("rawtypes")
						@Override
						public void afterResponse(String json, int code) throws Exception {

							if (Result.OK == code) {
								try {
									JsonParser jp = new JsonParser();
									JsonElement root = jp.parse(json);
									JsonObject map = root.getAsJsonObject();
									JsonElement offseElement = map.get(OFFSET);
									// A missing offset or total counts as 0; for
									// {"offset":15,"total":42,"rows":[...]} the Result gets offset
									// 15 and total 42.
									result.setOffset((offseElement == null) ? 0 : offseElement.getAsInt());
									JsonElement totalElement = map.get(TOTAL);
									result.setTotal((totalElement == null) ? 0 : totalElement.getAsInt());
									// Without a rows array the Result keeps its empty default
									// list, so a body like {"total":0} still succeeds with no
									// rows.
									JsonArray rowsArray = map.getAsJsonArray(ROWS);
									if (null != rowsArray) {
										Log.d("type  ", type.toString());
										// Moments are parsed one by one so that a malformed row is skipped
										if(type.equals(new TypeToken<ArrayList<Moment>>() {}.getType())){
											// A raw list is used because T is unknown here. With
											// three rows where the second fails to parse, the
											// Result holds two Moments while total still reports
											// the server's count.
											ArrayList arr = new ArrayList();
											for (JsonElement sub : rowsArray) {
												try {
													Moment  m = gson.fromJson(sub,Moment.class);
													arr.add(m);
												} catch (Exception e) {
												}
											}
											result.setRows(arr);
										}else{

											// Any other type is parsed in a single call, so one
											// malformed row fails the whole page.
											ArrayList<T> values = gson.fromJson(rowsArray, type);
											result.setRows(values);
										
										}
										
									}
								} catch (Throwable throwable) {
									throw throwable;
								}
							} else {
								errorMessage(code, json, result);
							}
							// set once the answer is read, so one that fails to parse is no success
							result.setMainCode(code);
						}
					});
				} catch (JsonIOException e) {
					result.setMinorCode(Result.JSON_IO_EXCEPTION);
					result.setErrorMessage("读取JSON错误！");
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (UnsupportedEncodingException e) {
					result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
					result.setErrorMessage("JSON格式错误！");
				} catch (IOException e) {
					result.setMinorCode(Result.IO_EXCEPTION);
					result.setErrorMessage("数据读取错误！");
				} catch (Exception e) {
					result.setMinorCode(Result.EXCEPTION);
					result.setErrorMessage("系统错误！");
				}
				return result;
			}

			@Override
			protected void onPostExecute(Result<T> result) {
				if (Result.OK != result.getMainCode()) {
					showError(result);
				}
				if (null != findEntitiesCalback) {
					findEntitiesCalback.onFindEntities(result);
				}
			}

		}.execute();
	}

	/**
	 * Runs the POST on the calling thread. It returns the entity parsed from a 200 body, or null
	 * after showError when the code is not 200 or no entity was added.
	 */
	protected <T> T createEntity(String url, T t, Class<T> clazz) {
		final Result<T> result = new Result<T>();
		try {
			// t is serialized twice, once for the log and once for the request body.
			LogUtils.d("content", gson.toJson(t));
			getHttpHelper().post(url, gson.toJson(t), new HttpCallback() {

				@Override
				public void afterResponse(String json, int code) throws Exception {
					if (Result.OK == code) {
						result.getRows().add(gson.fromJson(json, clazz));
					} else {
						errorMessage(code, json, result);
					}
					// set once the answer is read, so one that fails to parse is no success
					result.setMainCode(code);
				}
			});
		} catch (JsonIOException e) {
			result.setMinorCode(Result.JSON_IO_EXCEPTION);
			result.setErrorMessage("读取JSON错误！");
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
			result.setErrorMessage("JSON格式错误！");
		} catch (UnsupportedEncodingException e) {
			result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
			result.setErrorMessage("UnsupportedEncodingException！");
		} catch (IOException e) {
			result.setMinorCode(Result.IO_EXCEPTION);
			result.setErrorMessage("数据读取错误！");
		} catch (Exception e) {
			result.setMinorCode(Result.EXCEPTION);
			result.setErrorMessage("系统错误！");
		}
		if (Result.OK != result.getMainCode() || result.getRows().size() <= 0) {

			showError(result);
			return null;
		}
		return result.getRows().get(0);
	}

	/**
	 * json is sent as the PUT body exactly as given; a 200 body is parsed as clazz and returned,
	 * and any other outcome gives null after showError.
	 */
	protected <T> T updateEntity(String url, String json, final Class<T> clazz) {
		final Result<T> result = new Result<T>();
		try {
			getHttpHelper().put(url, json, new HttpCallback() {

				@Override
				public void afterResponse(String json, int code) throws Exception {
					if (Result.OK == code) {
						result.getRows().add(gson.fromJson(json, clazz));
					} else {

						errorMessage(code, json, result);
					}
					// set once the answer is read, so one that fails to parse is no success
					result.setMainCode(code);
				}
			});
		} catch (JsonIOException e) {
			result.setMinorCode(Result.JSON_IO_EXCEPTION);
			result.setErrorMessage("读取JSON错误！");
		} catch (JsonSyntaxException e) {
			result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
			result.setErrorMessage("JSON格式错误！");
		} catch (UnsupportedEncodingException e) {
			result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
			result.setErrorMessage("JSON格式错误！");
		} catch (IOException e) {
			result.setMinorCode(Result.IO_EXCEPTION);
			result.setErrorMessage("数据读取错误！");
		} catch (Exception e) {
			result.setMinorCode(Result.EXCEPTION);
			result.setErrorMessage("系统错误！");
		}
		if (Result.OK != result.getMainCode()) {
			showError(result);
		}
		// A mainCode of 200 means the add before setMainCode ran, so row 0 exists here.
		return ((Result.OK == result.getMainCode()) ? result.getRows().get(0) : null);
	}

	/**
	 * Only the status code matters: the result is true for exactly 200 and false for any other
	 * code or any exception, which is printed. No error is shown, and null is passed as the
	 * connection's second delete argument.
	 */
	protected boolean deleteEntity(String url) {
		try {
			int code = getHttpHelper().delete(url, null);
			if (Result.OK == code)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sets the Result's minor code and message for a non-200 answer; 200 returns with the Result
	 * untouched. For 401 and 203 it reads the body's code field and picks a message for 3004, 3022
	 * or 3025. Other body codes, and every other status, get a generic message with status and
	 * body run together, so 500 with body {} gives 请求失败,错误代码:500{}.
	 */
	protected <T> void errorMessage(int code, String json, Result<T> result) {
		switch (code) {
		case Result.UNAUTHORIZED:
		case 203:
			try {
				JsonParser jp = new JsonParser();
				JsonElement root = jp.parse(json);
				JsonObject map = root.getAsJsonObject();
				// Without a code field nothing is set, so minorCode stays -1 and the message stays
				// empty.
				if (map.has(CODE)) {
					JsonElement errElement = map.get(CODE);
					if (errElement != null) {
						result.setMinorCode(errElement.getAsInt());
						switch (result.getMinorCode()) {
						case Result.PASSWORD_ERROR:
							result.setErrorMessage("用户名密码错误,请重新输入");
							break;
						case Result.ACCOUNT_ALREADY_EXIST:
							result.setErrorMessage("账号已存在,请直接登录");
							break;
						case Result.FRIEND_DETELED:
							result.setErrorMessage("请求失败,你已不是该群成员");
							break;
						default:
							result.setErrorMessage("请求失败,错误代码:" + code + json);
							break;
						}
					}
				}
			} catch (JsonIOException e) {
				// If the error body itself cannot be read, the Result gets a local code instead of
				// a server one.
				result.setMinorCode(Result.JSON_IO_EXCEPTION);
				result.setErrorMessage("请取JSON格式的数据错误！");
			} catch (JsonSyntaxException e) {
				result.setMinorCode(Result.JSON_SYNTAX_EXCEPTION);
				result.setErrorMessage("JSON语法错误！");
			}
			break;
		case Result.OK:
			return;

		default:
			result.setErrorMessage("请求失败,错误代码:" + code + json);
			break;
		}
	}

	/**
	 * Delegates to the Together singleton. The find methods call it from onPostExecute;
	 * createEntity and updateEntity call it on their caller's thread.
	 */
	public <T> void showError(Result<T> oResult) {
		Together.getInstance().showError(oResult);
	}
}
