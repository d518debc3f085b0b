/*
 * Saves and loads a novel game's state in one SharedPreferences file. The file has a common
 * section (read lines per chapter, global flags, settings, purchase flags) and numbered save slots
 * whose keys all start with "SLOT_<n>_". Runtime state lives in public static fields and arrays
 * that the rest of the game reads and writes. saveSlot and saveCommon copy those fields into the
 * preferences, and loadSlot and loadCommon copy them back, moving local, global and read flags
 * through FlagManager. init must run first, because every preferences access goes through the
 * stored activity; lists of any length are stored as a count key plus indexed keys, and loading
 * reads only as many entries as the count says.
 */
package syronor.kurocoma.object;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import syronor.kurocoma.NLog;
import syronor.kurocoma.NovelGameActivity;
import syronor.kurocoma.model.MainModel;

/**
 * 共通データとスロットごとのセーブデータを読み書きする
 */
public class SaveData {
	/**
	 * Cached by getInstance; all data in this class is static, so the instance itself carries no
	 * state.
	 */
	private static volatile SaveData instance; // Singleton

	/**
	 * Stores the activity that every preferences read and write, plus the clear method's billing
	 * call, go through; call this before getInstance or any slot or common load or save.
	 */
	public static void init(NovelGameActivity context) {
		SaveData.context = context;
	}

	/**
	 * Throws when init has not run yet; otherwise builds the instance on the first call and
	 * returns that same instance afterward.
	 */
	public static SaveData getInstance() {
		if (context == null) {
			throw new NullPointerException("はじめにinitメソッドを呼んでください");
		}
		if (instance != null) {
			return instance;
		} else {
			instance = new SaveData();
			return instance;
		}
	}

	/**
	 * Sets every entry of the shared static image arrays to "", so constructing an instance also
	 * wipes any image state already held.
	 */
	public SaveData() {
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgBust[i] = "";
			imgFace[i] = "";
			imgAlpha[i] = "";
			imgScale[i] = "";
			imgAnim[i] = "";
			imgEmo[i] = "";
			imgItem[i] = "";
		}
	}

	/**
	 * Null until init is called; getSharedPreferences on it would fail before then.
	 */
	private static NovelGameActivity context;

	/**
	 * Name of the single preferences file that holds both the common data and every slot.
	 */
	private static final String SAVE_NAME = "DMLC";
	private static final String EPISODE_01 = "EPISODE_01";
	private static final String EPISODE_02 = "EPISODE_02";
	private static final String EPISODE_03 = "EPISODE_03";
	private static final String EPISODE_04 = "EPISODE_04";
	private static final String EPISODE_05 = "EPISODE_05";
	private static final String EPISODE_APPENDIX = "EPISODE_APPENDIX";

	/** ゲームが始まってからの行数 */
	public static volatile int index;
	/** 現在読み出しているチャプター名 */
	public static volatile String scriptName;
	/** メッセージ表示速度 0:超遅い 1:遅い 2:普通 3:早い 4:超早い */
	public static volatile int messageSpeed;
	/** 自動送り速度 0:超遅い 1:遅い 2:普通 3:早い 4:超早い */
	public static volatile int autoSpeed;
	/** BGM音量 0～4 */
	public static volatile int bgmVolume;
	/** SE音量 0～4 */
	public static volatile int seVolume;
	/** 画像の不透明度 0～4 */
	public static volatile int opacity;
	/** オープニング有無 true:あり false:なし */
	public static volatile boolean opening;
	/** バイブレーション */
	public static volatile boolean vibration;
	/** ボタンを隠すか否か */
	public static volatile boolean buttonHide;
	/** ボタンの配置を逆にするか */
	public static volatile boolean buttonArrange;
	/** メモリ不足の場合に回避するため高画質テクスチャの参照有無 */
	public static volatile boolean lowTexture;
	/** 一回でも最後まで遊んだかどうか */
	public static volatile boolean allSkip;

	/** エクストラシナリオが購入済みフラグ、trueなら購入 */
	public static boolean activate;
	/**
	 * Per-episode purchase flags, read by isAllExtraActivated and loadSlotActiveteCheck and stored
	 * under the EPISODE_xx keys by saveCommon and saveItem.
	 */
	public static boolean episode01;
	public static boolean episode02;
	public static boolean episode03;
	public static boolean episode04;
	public static boolean episode05;
	public static boolean episodeAppendix;
	/** 初期読み込み時に真 */
	public static boolean firstCheck;
	/** レビュー依頼完了時に真 */
	public static boolean reviewCheck;

	/**
	 * True only when the main purchase flag and episodes 1 to 5 are all set; episodeAppendix is
	 * not part of this check.
	 */
	public static boolean isAllExtraActivated() {
		return activate && episode01 && episode02 && episode03 && episode04 && episode05;
	}

	/** download organizer レスポンス */
	public static String dlResponse;

	/**
	 * Tip entries mapped key to value; saved per slot, emptied by defSlot, and refilled by
	 * loadSlot.
	 */
	public static final HashMap<Integer, Integer> tips = new HashMap<Integer, Integer>();

	/** 背景画像　ファイル名 */
	public static volatile String imgBack;
	/** イメージスロットごとの状態 */
	public static final String[] imgBust = new String[MainModel.SLOT_SIZE];
	/**
	 * Like imgBust, each image array has SLOT_SIZE entries indexed by image slot, "" marks an
	 * empty entry, and saveSlot and loadSlot store entry i under IMG_<KIND>_i.
	 */
	public static final String[] imgFace = new String[MainModel.SLOT_SIZE];
	public static final String[] imgAlpha = new String[MainModel.SLOT_SIZE];
	public static final String[] imgScale = new String[MainModel.SLOT_SIZE];
	public static final String[] imgAnim = new String[MainModel.SLOT_SIZE];
	public static final String[] imgEmo = new String[MainModel.SLOT_SIZE];
	public static final String[] imgItem = new String[MainModel.SLOT_SIZE];

	/** BGM ファイル名 */
	public static volatile String bgm;
	/** BGM 音楽番号 */
	public static volatile String bgmNumber;
	public static volatile String bgColor;
	/** メッセージウィンドウの色 */
	public static volatile String mesColor;
	/** テキストフォントコード */
	public static volatile String mesType;
	/** メッセージウィンドウの種類 */
	public static volatile String mesWin;
	/** 主人公名の表示有無を保持 */
	public static volatile String mesName;
	/** 最後のメッセージ */
	public static volatile String lastMes;
	/** 最後のチャプター名 */
	public static volatile String lastChapter;
	/** スロット使ってる画面のゆれ表現フラグ */
	public static volatile String quakeFlag;
	/** スロットの画面自動送り状態 */
	public static volatile String flagMesAuto;
	/**
	 * Saved and restored per slot under the KOKUHAKU key; defSlot resets it to "".
	 */
	public static volatile String kokuhaku;
	/** 現在のスロット番号 */
	public static volatile int slot;

	/**
	 * スロットセーブ
	 *
	 * @param slot
	 */
	public static void saveSlot(int slot) {
		// Records the slot as the current one before any data is written.
		SaveData.slot = slot;
		// Every key for this slot shares this prefix, so slot 3 writes "SLOT_3_INDEX",
		// "SLOT_3_BGM" and so on, and slots never overwrite each other.
		String keyPrefix = "SLOT_" + slot + "_";

		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// インデックス 行のID

		editor.putInt(keyPrefix + "INDEX", index);
		NLog.d("セーブします", index + "行目");

		// チャプター名
		editor.putString(keyPrefix + "SCRIPTNAME", scriptName);

		// ローカルフラグセーブ
		editor.putInt(keyPrefix + "LOCAL_SIZE", FlagManager.getInstance().localFlag.size());
		// Local flags are stored as LOCAL_SIZE, then LOCAL_NAME<i> holding the flag id as text and
		// LOCAL_<id> holding its value; the flags {7:true, 12:false} become LOCAL_NAME0="7",
		// LOCAL_7=true, LOCAL_NAME1="12", LOCAL_12=false, in map iteration order.
		int localSaveIndex = 0;
		for (Map.Entry<Integer, Boolean> e : FlagManager.getInstance().localFlag.entrySet()) {
			editor.putString(keyPrefix + "LOCAL_NAME" + localSaveIndex, Integer.toString(e.getKey()));
			boolean boolValue = e.getValue();
			editor.putBoolean(keyPrefix + "LOCAL_" + e.getKey(), boolValue);
			NLog.d("LocalFlagSave", "local " + e.getKey() + "←" + boolValue);
			localSaveIndex++;
		}

		// TIPSセーブ
		editor.putInt(keyPrefix + "TIPS_SIZE", tips.size());
		// Tips use the same count-plus-index layout: TIPS_KEY_<i> holds the key as text and
		// TIPS_VALUE_<key> holds its int value.
		int tipsSaveIndex = 0;
		for (Map.Entry<Integer, Integer> e : tips.entrySet()) {
			editor.putString(keyPrefix + "TIPS_KEY_" + tipsSaveIndex, Integer.toString(e.getKey()));
			editor.putInt(keyPrefix + "TIPS_VALUE_" + e.getKey(), e.getValue());
			tipsSaveIndex++;
		}

		editor.putString(keyPrefix + "BGM", bgm);
		editor.putString(keyPrefix + "BGM_NUMBER", bgmNumber);

		editor.putString(keyPrefix + "BG_COLOR", bgColor);

		editor.putString(keyPrefix + "MES_COLOR", mesColor);

		editor.putString(keyPrefix + "MES_TYPE", mesType);
		editor.putString(keyPrefix + "MES_WIN", mesWin);
		editor.putString(keyPrefix + "MES_NAME", mesName);
		editor.putString(keyPrefix + "IMG_BACK", imgBack);

		editor.putString(keyPrefix + "FLAG_MES_AUTO", flagMesAuto);
		editor.putString(keyPrefix + "KOKUHAKU", kokuhaku);
		editor.putString(keyPrefix + "QUAKE_FLAG", quakeFlag);

		editor.putString(keyPrefix + "LAST_MES", lastMes);
		editor.putString(keyPrefix + "LAST_CHAPTER", lastChapter);


		// Writes all seven image properties for each image index, so a load rebuilds the full
		// on-screen image state of every image slot.
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			editor.putString(keyPrefix + "IMG_BUST_" + i, imgBust[i]);
			editor.putString(keyPrefix + "IMG_FACE_" + i, imgFace[i]);
			editor.putString(keyPrefix + "IMG_ALPHA_" + i, imgAlpha[i]);
			editor.putString(keyPrefix + "IMG_SCALE_" + i, imgScale[i]);
			editor.putString(keyPrefix + "IMG_ANIM_" + i, imgAnim[i]);
			editor.putString(keyPrefix + "IMG_EMO_" + i, imgEmo[i]);
			editor.putString(keyPrefix + "IMG_ITEM_" + i, imgItem[i]);
		}

		// セーブデータが使用されていること保存
		editor.putBoolean(keyPrefix + "IS_ACTIVE",  true);

		// セーブした日付を保存
		editor.putLong(keyPrefix + "TIME", System.currentTimeMillis());

		// commit writes synchronously, and none of the puts above reach the file before this call;
		// IS_ACTIVE and TIME are what isActive and getSavedTime later read for the slot list.
		editor.commit();

		NLog.d("Togabito SaveData", "セーブしました");
	}

	/**
	 * スロットロード
	 *
	 * @param slot
	 */
	public static void loadSlot(int slot) {
		// Clears local flags, image arrays, screen strings and tips first, so anything missing
		// from the slot comes back empty instead of keeping values from the current session.
		defSlot();

		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgBust[i] = "";
			imgFace[i] = "";
			imgAlpha[i] = "";
			imgScale[i] = "";
			imgAnim[i] = "";
			imgEmo[i] = "";
			imgItem[i] = "";
		}

		SaveData.slot = slot;

		String keyPrefix = "SLOT_" + slot + "_";

		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE);

		index = sp.getInt(keyPrefix + "INDEX", 0);
		NLog.d("ロードします", index + "行目");

		// スクリプト名
		scriptName = sp.getString(keyPrefix + "SCRIPTNAME", "chapter_01");
		NLog.d("ロードします", "スクリプト名=" + scriptName);

		// ローカルのフラグロード
		int localSize = sp.getInt(keyPrefix + "LOCAL_SIZE", 0);
		// Reads only LOCAL_SIZE names, so leftover keys from an earlier, larger save are ignored;
		// empty names are skipped, and a non-numeric name would make parseInt throw
		// NumberFormatException.
		for (int i = 0; i < localSize; i++) {
			String str = sp.getString(keyPrefix + "LOCAL_NAME" + i, "");
			if (str.equals("")) {
				continue;
			}

			boolean boolValue = sp.getBoolean(keyPrefix + "LOCAL_" + str, false);
			FlagManager.set(FlagManager.FlagType.LOCAL, Integer.parseInt(str), boolValue);
		}

		// TIPSロード
		int tipsSize = sp.getInt(keyPrefix + "TIPS_SIZE", 0);
		// Fills the tips map that defSlot just emptied; a missing value reads as 0.
		for (int i = 0; i < tipsSize; i++) {
			String str = sp.getString(keyPrefix + "TIPS_KEY_" + i, "");
			if (str.equals("")) {
				continue;
			}
			Integer value = sp.getInt(keyPrefix + "TIPS_VALUE_" + str, 0);
			tips.put(Integer.parseInt(str), value);
		}

		// 画面状態のロード
		bgm = sp.getString(keyPrefix + "BGM", bgm);
		bgmNumber = sp.getString(keyPrefix + "BGM_NUMBER", bgmNumber);
		bgColor = sp.getString(keyPrefix + "BG_COLOR", bgColor);
		mesColor = sp.getString(keyPrefix + "MES_COLOR", mesColor);
		mesType = sp.getString(keyPrefix + "MES_TYPE", mesType);
		mesWin = sp.getString(keyPrefix + "MES_WIN", mesWin);
		mesName = sp.getString(keyPrefix + "MES_NAME", mesName);
		imgBack = sp.getString(keyPrefix + "IMG_BACK", imgBack);
		flagMesAuto = sp.getString(keyPrefix + "FLAG_MES_AUTO", flagMesAuto);
		kokuhaku = sp.getString(keyPrefix + "KOKUHAKU", kokuhaku);
		quakeFlag = sp.getString(keyPrefix + "QUAKE_FLAG", quakeFlag);
		lastMes = sp.getString(keyPrefix + "LAST_MES", lastMes);
		lastChapter = sp.getString(keyPrefix + "LAST_CHAPTER", lastChapter);

		// Each entry falls back to "" when its key is absent, which matches the value clearSlot
		// uses for an empty image slot.
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgBust[i] = sp.getString(keyPrefix + "IMG_BUST_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgFace[i] = sp.getString(keyPrefix + "IMG_FACE_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgAlpha[i] = sp.getString(keyPrefix + "IMG_ALPHA_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgScale[i] = sp.getString(keyPrefix + "IMG_SCALE_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgAnim[i] = sp.getString(keyPrefix + "IMG_ANIM_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgEmo[i] = sp.getString(keyPrefix + "IMG_EMO_" + i, "");
		}
		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			imgItem[i] = sp.getString(keyPrefix + "IMG_ITEM_" + i, "");
		}

		NLog.d("Togabito SaveData", "ロードしました");
	}

	/**
	 * ロード時にフラグあたりを初期化しておく
	 */
	public static void defSlot() {
		// Clears only the local flags; global flags and read-chapter data stay as they are in
		// memory.
		FlagManager.clearLocal();

		for (int i = 0; i < MainModel.SLOT_SIZE; i++) {
			clearSlot(i);
		}

		bgm = "";
		bgmNumber = "";
		bgColor = "";
		mesColor = "";
		mesType = "";
		mesWin = "";
		mesName = "";
		imgBack = "";
		flagMesAuto = "";
		kokuhaku = "";
		quakeFlag = "";
		tips.clear();
	}

	/**
	 * Resets one image index across all seven arrays; slot must be in 0..SLOT_SIZE-1, or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void clearSlot(int slot) {
		imgBust[slot] = "";
		imgFace[slot] = "";
		imgAlpha[slot] = "";
		imgScale[slot] = "";
		imgAnim[slot] = "";
		imgEmo[slot] = "";
		imgItem[slot] = "";
	}

	/**
	 * 引数indexのスロットデータが使用されているかを取得
	 *
	 * @param slot
	 * @return
	 */
	public static boolean isActive(int slot) {
		// Reads the preferences directly without loading the slot; a slot that was never saved
		// returns false.
		return getPreference().getBoolean("SLOT_" +  slot + "_IS_ACTIVE", false);
	}

	/**
	 * 引数indexのスロットのセーブ日を取得
	 *
	 * @param slot
	 * @return
	 */
	public static long getSavedTime(int slot) {
		// Milliseconds since the epoch, taken from System.currentTimeMillis during saveSlot; a
		// slot that was never saved returns 0.
		return getPreference().getLong("SLOT_" +  slot + "_TIME", 0L);
	}

	/**
	 * Unlike loadSlot, which falls back to "chapter_01", this returns "" for a slot without a
	 * script name.
	 */
	public static String getScriptName(int slot) {
		return getPreference()
				.getString("SLOT_" + slot + "_SCRIPTNAME", "");
	}

	public static String getLastMes(int slot) {
		return getPreference()
				.getString("SLOT_" + slot + "_LAST_MES", "");
	}

	public static String getLastChapter(int slot) {
		return getPreference()
				.getString("SLOT_" + slot + "_LAST_CHAPTER", "");
	}


	/** 読み込む
	 */
	public static void loadCommon() {
		// ロード中ダイアログを表示
		NovelGameActivity.getActivity().showProgress("ロード中です、電源を切らないでください");

		// Read-chapter data is CHAPTER_NUM chapter names, each with its own ALREADY_COUNT and
		// ALREADY_<i> line keys; CHAPTER_NUM=1, CHAPTER_NAME_0="001" and ALREADY_COUNT=2 lead to
		// two FlagManager.read calls for chapter "001".
		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE);

		int chapterNum = sp.getInt("CHAPTER_NUM", 0);
		for (int j = 0; j < chapterNum; j++) {
			String chapterName = sp.getString("CHAPTER_NAME_" + j, "");
			int alreadyNum = sp.getInt("CHAPTER_NAME_" + chapterName + "_ALREADY_COUNT", 0);
			for (int i = 0; i < alreadyNum; i++) {
				int key = sp.getInt("CHAPTER_NAME_" + chapterName + "_ALREADY_" + i, 0);
				FlagManager.read(chapterName, key);
			}
		}

		// 単発フラグのロード
		int globalNum = sp.getInt("GLOBAL_NUM", 0);
		// Global flags are stored by position, with GLOBAL_KEY_i holding the flag id and
		// GLOBAL_VALUE_i its value.
		for (int i = 0; i < globalNum; i++) {
			int key = sp.getInt("GLOBAL_KEY_" + i, 0);
			boolean value = sp.getBoolean("GLOBAL_VALUE_" + i, false);
			FlagManager.set(FlagManager.FlagType.GLOBAL, key, value);
		}

		// 設定データのロード
		messageSpeed = sp.getInt("MESSAGE_SPEED", 2);
		autoSpeed = sp.getInt("AUTO_SPEED", 2);

		// 音楽系はデフォルトを4にする
		bgmVolume = sp.getInt("BGM_VOLUME", 4);
		seVolume = sp.getInt("SE_VOLUME", 4);

		opacity = sp.getInt("OPACITY", 4);
		opening = sp.getBoolean("OPENING", true);
		vibration = sp.getBoolean("VIBRATION", true);
		buttonHide = sp.getBoolean("BUTTON_HIDE", false);
		buttonArrange = sp.getBoolean("BUTTON_ARRANGE", false);
		// With no saved choice, low textures default to on when the VM's maximum heap is below
		// 36700160 bytes.
		lowTexture = sp.getBoolean("LOW_TEXTURE", Runtime.getRuntime().maxMemory() < 36700160L);
		allSkip = sp.getBoolean("ALL_SKIP", false);

		// Purchase and check flags default to false until something has stored them.
		activate = sp.getBoolean("ACTIVATE", false);
		episode01 = sp.getBoolean("EPISODE_01", false);
		episode02 = sp.getBoolean("EPISODE_02", false);
		episode03 = sp.getBoolean("EPISODE_03", false);
		episode04 = sp.getBoolean("EPISODE_04", false);
		episode05 = sp.getBoolean("EPISODE_05", false);
		episodeAppendix = sp.getBoolean("EPISODE_APPENDIX", false);
		firstCheck = sp.getBoolean("FIRST_CHECK", false);
		reviewCheck = sp.getBoolean("REVIEW_CHECK", false);
		dlResponse = sp.getString("DL_RES", "");

		NLog.d("SaveData", "ロードしました");

		NovelGameActivity.getActivity().removeProgress();
	}

	/** 保存する
	 */
	public static void saveCommon() {
		// セーブ中ダイアログを表示
		NovelGameActivity.getActivity().showProgress("セーブ中です、電源を切らないでください");
		SharedPreferences.Editor editor = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE).edit();

		// This local index counts chapters and then global flags; it hides the static index field,
		// which is left unchanged here.
		int index = 0;
		for(String key : FlagManager.getInstance().readChapter.keySet()){
			editor.putString("CHAPTER_NAME_" + index, key);

			ConcurrentHashMap<Integer, Boolean> already =
					FlagManager.getInstance().readChapter.get(key);
			int alreadyCount = 0;
			// Only lines whose flag is true are written, so ALREADY_COUNT counts true entries;
			// false entries are dropped and are simply absent after the next loadCommon.
			for(int alreadyKey:already.keySet()){
				if(already.get(alreadyKey)){
					editor.putInt("CHAPTER_NAME_" + key + "_ALREADY_" + alreadyCount, alreadyKey);
					alreadyCount++;
				}
			}

			editor.putInt("CHAPTER_NAME_" + key + "_ALREADY_COUNT", alreadyCount);
			index++;
		}

		// Written after the loop because the number of chapters is known only once iteration ends.
		editor.putInt("CHAPTER_NUM", index);

		// 単発フラグの保存
		index = 0;
		// Each value is read back through FlagManager.get, and the running index pairs
		// GLOBAL_KEY_i with GLOBAL_VALUE_i for loadCommon.
		for (int key : FlagManager.getInstance().globalFlag.keySet()) {
			editor.putInt("GLOBAL_KEY_" + index, key);
			editor.putBoolean("GLOBAL_VALUE_" + index, FlagManager.get(FlagManager.FlagType.GLOBAL, key));
			index++;
		}
		editor.putInt("GLOBAL_NUM", index);

		editor.putInt("MESSAGE_SPEED", messageSpeed);
		editor.putInt("AUTO_SPEED", autoSpeed);

		editor.putInt("BGM_VOLUME", bgmVolume);
		editor.putInt("SE_VOLUME", seVolume);
		editor.putInt("OPACITY", opacity);

		editor.putBoolean("OPENING", opening);
		editor.putBoolean("VIBRATION", vibration);
		editor.putBoolean("BUTTON_HIDE", buttonHide);
		editor.putBoolean("BUTTON_ARRANGE", buttonArrange);
		editor.putBoolean("LOW_TEXTURE", lowTexture);
		editor.putBoolean("ALL_SKIP", allSkip);

		editor.putBoolean("ACTIVATE", activate);
		editor.putBoolean("EPISODE_01", episode01);
		editor.putBoolean("EPISODE_02", episode02);
		editor.putBoolean("EPISODE_03", episode03);
		editor.putBoolean("EPISODE_04", episode04);
		editor.putBoolean("EPISODE_05", episode05);
		editor.putBoolean("EPISODE_APPENDIX", episodeAppendix);

		editor.putBoolean("FIRST_CHECK", firstCheck);
		editor.putBoolean("REVIEW_CHECK", reviewCheck);
		editor.putString("DL_RES", dlResponse);

		// バージョンコード
		editor.putInt("VERSION", getVersionNumber(context));

		// Commits all the common keys at once; slot keys in the same file are left untouched.
		editor.commit();

		NLog.d("SaveData", "セーブしました");

		NovelGameActivity.getActivity().removeProgress();
	}

	/**
	 * @return バージョンコード
	 */
	public static int getVersionNumber(Context context) {
		// Returns this package's versionCode, or 0 when the package manager cannot find the
		// package.
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Opens the same file every other method uses, through the activity stored by init.
	 */
	public static SharedPreferences getPreference() {
		return context.getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
	}


	/**
	 * Writes only the purchase flags and DL_RES, through the given activity instead of the stored
	 * one; settings, flags and slots in the file are left as they are.
	 */
	public static void saveItem(Activity activity) {
		SharedPreferences sp = activity.getSharedPreferences(SAVE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("ACTIVATE", activate);
		editor.putBoolean("EPISODE_01", episode01);
		editor.putBoolean("EPISODE_02", episode02);
		editor.putBoolean("EPISODE_03", episode03);
		editor.putBoolean("EPISODE_04", episode04);
		editor.putBoolean("EPISODE_05", episode05);

		editor.putBoolean("EPISODE_APPENDIX", episodeAppendix);
		editor.putString("DL_RES", dlResponse);
		editor.commit();
	}

	/**
	 * Sets the flag in memory and then calls saveCommon, which also writes every setting and flag
	 * currently in memory.
	 */
	public static void activateAppendix() {
		episodeAppendix = true;
		saveCommon();
	}

	/**
	 * Sets the main purchase flag and saves through saveCommon, which persists the rest of the
	 * common state at the same time.
	 */
	public static void activateTrial() {
		activate = true;
		saveCommon();
	}

	/**
	 * Sets every purchase flag in memory, then saves them through saveCommon.
	 */
	public static void activateAllExtra() {
		activate = true;
		episode01 = true;
		episode02 = true;
		episode03 = true;
		episode04 = true;
		episode05 = true;
		episodeAppendix = true;
		// Set before saveCommon so this global flag is written together with the purchase flags.
		FlagManager.set(FlagManager.FlagType.GLOBAL,  20, true); // クリアフラグ
		saveCommon();
	}

	/**
	 * Checks whether a slot's saved script is unlocked without loading the slot, returning "OK" or
	 * a label naming the content it needs; it uses the same defaults as loadSlot.
	 */
	public static String loadSlotActiveteCheck(int slot) {

		String keyPrefix = "SLOT_" + slot + "_";

		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE);

		// 行数
		int index = sp.getInt(keyPrefix + "INDEX", 0);
		// スクリプト名
		String scriptName = sp.getString(keyPrefix + "SCRIPTNAME", "chapter_01");

		// Script "001" is allowed whatever the purchase flags are.
		if (scriptName.equals("001")) {
			return "OK";

		} else if (scriptName.equals("002")) {

			// In "002", positions below 5668 need no purchase, and later ones need activate; index
			// 100 gives "OK", while index 6000 with activate false gives "本編".
			if (index < 5668) {
				return "OK";
			}
			if (activate) { // 本編
				return "OK";
			} else {
				return "本編";
			}

		} else if (scriptName.equals("ex1")) {
			// Each ex script is gated only by its own episode flag, independent of activate.
			if (episode01) {
				return "OK";
			}
			return "エクストラ1";

		} else if (scriptName.equals("ex2")) {
			if (episode02) {
				return "OK";
			}
			return "エクストラ2";

		} else if (scriptName.equals("ex3")) {
			if (episode03) {
				return "OK";
			}
			return "エクストラ3";

		} else if (scriptName.equals("ex4")) {
			if (episode04) {
				return "OK";
			}
			return "エクストラ4";

		} else if (scriptName.equals("ex5")) {
			if (episode05) {
				return "OK";
			}
			return "エクストラ5";
		} else {
			// Any other name, including the "chapter_01" default of an empty slot, requires the
			// main purchase flag.
			if (activate) { // 本編
				return "OK";
			} else {
				return "本編";
			}
		}
	}


	/**
	 * ゲームデータのクリア
	 */
	public static void clear(){
		// Removes every key in the file, both common and slot data.
		SharedPreferences sp = context.getSharedPreferences(SAVE_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();

		// 作り直す
		loadCommon();
		// The loadCommon call before this finds no keys, so settings and purchase flags return to
		// their first-launch defaults; the in-memory flags are then reset and the stored
		// activity's createBillingMain is called.
		FlagManager.clear();

		context.createBillingMain();
	}
}
