// Stand-in for the maker's cloud-save SDK (a sign-in service and its backup server). Neither can
// be reached here: the user is never signed in and every server call reports a CloudSaveError.
// The preference helpers do their real local work: serializePrefs/deserializePrefs turn every
// entry of a SharedPreferences file into bytes (JSON, UTF-8, types kept) and back, and
// writeAllPrefs writes such a map back.
package jp.syronor.cloudsave;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CloudSave {

	/** Answer of cloudSave: the expiry date of the backup, or an error. */
	public abstract class CloudSaveCallback {
		public abstract void onSaveComplete(String date, CloudSaveError e);
	}

	/** Answer of cloudLoad: the backup, or an error. */
	public abstract class CloudLoadCallback {
		public abstract void onLoadComplete(String version, String md5, byte[] data, CloudSaveError error);
	}

	/** Answer of cloudLoadComplete. */
	public abstract class CloudCompleteCallback {
		public abstract void onComplete(CloudSaveError e);
	}

	/** Answer of the sign-in page. */
	public abstract class CloudLoginCallback {
		public abstract void onLogin(String syronorId, CloudSaveError e);
	}

	private final Activity activity;

	public CloudSave(Activity activity) {
		this.activity = activity;
	}

	/** Whether the user is signed in: never, as the sign-in service is out of reach. */
	public boolean checkLogin() {
		return false;
	}

	/**
	 * The sign-in page. The service cannot be reached, so the page only says so and onLogin is
	 * never called.
	 */
	public WebView createWebview(Activity activity, CloudLoginCallback callback) {
		WebView webView = new WebView(activity);
		webView.loadData("<html><body><p>Sign-in service unavailable.</p></body></html>",
				"text/html", "UTF-8");
		return webView;
	}

	/** Uploads a backup; the server cannot be reached. */
	public void cloudSave(String version, byte[] data, final CloudSaveCallback callback) {
		final CloudSaveError e = unreachable();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onSaveComplete(null, e);
			}
		});
	}

	/** Downloads the backup; the server cannot be reached. */
	public void cloudLoad(final CloudLoadCallback callback) {
		final CloudSaveError e = unreachable();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onLoadComplete(null, null, null, e);
			}
		});
	}

	/** Tells the server the backup was restored (so it may drop it); it cannot be reached. */
	public void cloudLoadComplete(final CloudCompleteCallback callback) {
		final CloudSaveError e = unreachable();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				callback.onComplete(e);
			}
		});
	}

	private CloudSaveError unreachable() {
		if (!checkLogin()) {
			return new CloudSaveError(CloudSaveError.NOT_LOGGED_IN, "not logged in");
		}
		return new CloudSaveError(CloudSaveError.SERVER_UNREACHABLE, "server unreachable");
	}

	/**
	 * All entries of prefs as UTF-8 JSON: each key maps to [type, value], type one of
	 * b (boolean), i (int), l (long), f (float), s (string), set (string set).
	 */
	public static byte[] serializePrefs(SharedPreferences prefs) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				Object v = entry.getValue();
				JSONArray item = new JSONArray();
				if (v instanceof Boolean) {
					item.put("b").put(v.toString());
				} else if (v instanceof Integer) {
					item.put("i").put(v.toString());
				} else if (v instanceof Long) {
					item.put("l").put(v.toString());
				} else if (v instanceof Float) {
					item.put("f").put(v.toString());
				} else if (v instanceof String) {
					item.put("s").put(v);
				} else if (v instanceof Set) {
					JSONArray set = new JSONArray();
					for (Object s : (Set<?>) v) {
						set.put(s);
					}
					item.put("set").put(set);
				} else {
					continue;
				}
				json.put(entry.getKey(), item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The entries serializePrefs wrote, with their types. Data that cannot be read gives an empty
	 * map; entries of unknown type are left out.
	 */
	public static Map<String, ?> deserializePrefs(byte[] data) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (data == null) {
			return map;
		}
		try {
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONArray item = json.getJSONArray(key);
				String type = item.getString(0);
				if (type.equals("b")) {
					map.put(key, Boolean.parseBoolean(item.getString(1)));
				} else if (type.equals("i")) {
					map.put(key, Integer.parseInt(item.getString(1)));
				} else if (type.equals("l")) {
					map.put(key, Long.parseLong(item.getString(1)));
				} else if (type.equals("f")) {
					map.put(key, Float.parseFloat(item.getString(1)));
				} else if (type.equals("s")) {
					map.put(key, item.getString(1));
				} else if (type.equals("set")) {
					JSONArray array = item.getJSONArray(1);
					HashSet<String> set = new HashSet<String>();
					for (int i = 0; i < array.length(); i++) {
						set.add(array.getString(i));
					}
					map.put(key, set);
				}
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			map.clear();
		}
		return map;
	}

	/**
	 * Replaces every entry of prefs with the entries of map (a restored backup), written at once.
	 */
	@SuppressWarnings("unchecked")
	public static void writeAllPrefs(SharedPreferences prefs, Map<String, ?> map) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			String key = entry.getKey();
			Object v = entry.getValue();
			if (v instanceof Boolean) {
				editor.putBoolean(key, (Boolean) v);
			} else if (v instanceof Integer) {
				editor.putInt(key, (Integer) v);
			} else if (v instanceof Long) {
				editor.putLong(key, (Long) v);
			} else if (v instanceof Float) {
				editor.putFloat(key, (Float) v);
			} else if (v instanceof String) {
				editor.putString(key, (String) v);
			} else if (v instanceof Set) {
				editor.putStringSet(key, (Set<String>) v);
			}
		}
		editor.commit();
	}
}
