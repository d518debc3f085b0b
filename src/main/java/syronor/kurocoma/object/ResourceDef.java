/*
 * Lookup tables of resource path strings, script titles and integer offsets, held in public static
 * maps and filled once by the static initializer when the class is first initialized. Class
 * initialization runs that block once and completes before any other thread can read the maps
 * through the class. Background, bust-up, face-part, colour, item and emotion tables map integer
 * IDs to paths without a file extension, and the emotion X and Y tables hold offsets. Several
 * tables give IDs 51 to 57 the same contents as 1 to 7, and in the eye, mouth and item tables each
 * pair shares one array instance. A get with an ID that was never put returns null.
 */
package syronor.kurocoma.object;

import java.util.HashMap;

/**
 * Declares no methods and no instance fields; everything it provides is in the static maps below.
 */
public class ResourceDef {
	/**
	 * Background paths by number: keys 1 to 75 and 101 to 111 are filled, so get with 0, 76 to
	 * 100, or anything above 111 returns null. The field is final but the map is still mutable, so
	 * a put from elsewhere changes the table for every reader.
	 */
	public static final HashMap<Integer, String> resourcePath = new HashMap<Integer, String>();
	/**
	 * Script key to display title; several keys share one title, such as chapter_02 and
	 * chapter_03.
	 */
	public static final HashMap<String, String> scriptTitle = new HashMap<String, String>();

	/**
	 * Bust-up base path per ID, filled for 1 to 12 and 301 to 330.
	 */
	public static final HashMap<Integer, String> imgBustPath = new HashMap<Integer, String>();
	/**
	 * In the brow, eye and mouth tables each value is an array indexed from 0, and its length
	 * differs by ID, so an index that is valid for one ID can be out of bounds for another.
	 */
	public static final HashMap<Integer, String[]> imgBrowPath = new HashMap<Integer, String[]>();
	/**
	 * Eye paths for IDs 1 to 7 and 51 to 57; entry i of each array names the file "i_eyes", so the
	 * array index and the file number agree.
	 */
	public static final HashMap<Integer, String[]> imgEyePath = new HashMap<Integer, String[]>();
	/**
	 * Mouth paths with the same ID layout as the eye table, entry i naming "i_mouth".
	 */
	public static final HashMap<Integer, String[]> imgMouthPath = new HashMap<Integer, String[]>();
	/**
	 * Per ID 1 to 12, a four-element array of colour paths.
	 */
	public static final HashMap<Integer, String[]> imgColorPath = new HashMap<Integer, String[]>();
	/**
	 * Emotion image path per emotion number 1 to 8.
	 */
	public static final HashMap<Integer, String> imgEmotionPath = new HashMap<Integer, String>();
	/**
	 * X offsets per ID, eight values each; imgEmotionY holds arrays of the same length under the
	 * same keys, and the two line up by position.
	 */
	public static final HashMap<Integer, Integer[]> imgEmotionX = new HashMap<Integer, Integer[]>();
	public static final HashMap<Integer, Integer[]> imgEmotionY = new HashMap<Integer, Integer[]>();
	/**
	 * Item paths per ID; an array may have zero length, so reading index 0 without a length check
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static final HashMap<Integer, String[]> imgItemPath = new HashMap<Integer, String[]>();
	public static final HashMap<Integer, String[]> imgEffectPath = new HashMap<Integer, String[]>();

	static {
		// リソース画像の設定
		resourcePath.put(1, "background/bg_01");
		// Keys 1 to 21 use the bg_ prefix with the key padded to two digits, so key 2 gives
		// background/bg_02.
		resourcePath.put(2, "background/bg_02");
		resourcePath.put(3, "background/bg_03");
		resourcePath.put(4, "background/bg_04");
		resourcePath.put(5, "background/bg_05");
		resourcePath.put(6, "background/bg_06");
		resourcePath.put(7, "background/bg_07");
		resourcePath.put(8, "background/bg_08");
		resourcePath.put(9, "background/bg_09");
		resourcePath.put(10, "background/bg_10");
		resourcePath.put(11, "background/bg_11");
		resourcePath.put(12, "background/bg_12");
		resourcePath.put(13, "background/bg_13");
		resourcePath.put(14, "background/bg_14");
		resourcePath.put(15, "background/bg_15");
		resourcePath.put(16, "background/bg_16");
		resourcePath.put(17, "background/bg_17");
		resourcePath.put(18, "background/bg_18");
		resourcePath.put(19, "background/bg_19");
		resourcePath.put(20, "background/bg_20");
		resourcePath.put(21, "background/bg_21");

		// From 22 the prefix switches to back_ while the number still equals the key, so key 40
		// gives background/back_40.
		resourcePath.put(22, "background/back_22");
		resourcePath.put(23, "background/back_23");
		resourcePath.put(24, "background/back_24");
		resourcePath.put(25, "background/back_25");
		resourcePath.put(26, "background/back_26");
		resourcePath.put(27, "background/back_27");
		resourcePath.put(28, "background/back_28");
		resourcePath.put(29, "background/back_29");
		resourcePath.put(30, "background/back_30");
		resourcePath.put(31, "background/back_31");
		resourcePath.put(32, "background/back_32");
		resourcePath.put(33, "background/back_33");
		resourcePath.put(34, "background/back_34");
		resourcePath.put(35, "background/back_35");
		resourcePath.put(36, "background/back_36");
		resourcePath.put(37, "background/back_37");
		resourcePath.put(38, "background/back_38");
		resourcePath.put(39, "background/back_39");
		resourcePath.put(40, "background/back_40");
		resourcePath.put(41, "background/back_41");
		resourcePath.put(42, "background/back_42");
		resourcePath.put(43, "background/back_43");
		resourcePath.put(44, "background/back_44");
		resourcePath.put(45, "background/back_45");
		resourcePath.put(46, "background/back_46");
		resourcePath.put(47, "background/back_47");
		resourcePath.put(48, "background/back_48");
		resourcePath.put(49, "background/back_49");
		resourcePath.put(50, "background/back_50");
		resourcePath.put(51, "background/back_51");
		resourcePath.put(52, "background/back_52");
		resourcePath.put(53, "background/back_53");
		resourcePath.put(54, "background/back_54");
		resourcePath.put(55, "background/back_55");
		resourcePath.put(56, "background/back_56");
		resourcePath.put(57, "background/back_57");
		resourcePath.put(58, "background/back_58");
		resourcePath.put(59, "background/back_59");
		resourcePath.put(60, "background/back_60");
		resourcePath.put(61, "background/back_61");
		resourcePath.put(62, "background/back_62");
		resourcePath.put(63, "background/back_63");
		resourcePath.put(64, "background/back_64");
		resourcePath.put(65, "background/back_65");
		resourcePath.put(66, "background/back_66");
		resourcePath.put(67, "background/back_67");
		resourcePath.put(68, "background/back_68");
		resourcePath.put(69, "background/back_69");
		resourcePath.put(70, "background/back_70");
		resourcePath.put(71, "background/back_71");
		resourcePath.put(72, "background/back_72");
		resourcePath.put(73, "background/back_73");
		resourcePath.put(74, "background/back_74");
		resourcePath.put(75, "background/back_75");
		
		// These keys start at 101, leaving 76 to 100 unassigned; the file number is the key minus
		// 100, so 105 gives background/event_05.
		resourcePath.put(101, "background/event_01");
		resourcePath.put(102, "background/event_02");
		resourcePath.put(103, "background/event_03");
		resourcePath.put(104, "background/event_04");
		resourcePath.put(105, "background/event_05");
		resourcePath.put(106, "background/event_06");
		resourcePath.put(107, "background/event_07");
		resourcePath.put(108, "background/event_08");
		resourcePath.put(109, "background/event_09");
		resourcePath.put(110, "background/event_10");
		resourcePath.put(111, "background/event_11");

		// スクリプトタイトル
		scriptTitle.put("chapter_00", "プロローグ");
		// Titles repeat across pairs of chapters, so a title alone does not identify a script;
		// chapter_12d and chapter_12d2 carry the same title as chapter_12.
		scriptTitle.put("chapter_01", "プロローグ");
		scriptTitle.put("chapter_02", "1日目");
		scriptTitle.put("chapter_03", "1日目");
		scriptTitle.put("chapter_04", "2日目");
		scriptTitle.put("chapter_05", "2日目");
		scriptTitle.put("chapter_06", "3日目");
		scriptTitle.put("chapter_07", "3日目");
		scriptTitle.put("chapter_08", "4日目");
		scriptTitle.put("chapter_09", "4日目");
		scriptTitle.put("chapter_10", "5日目");
		scriptTitle.put("chapter_11", "5日目");
		scriptTitle.put("chapter_12", "6日目");
		scriptTitle.put("chapter_12d", "6日目");
		scriptTitle.put("chapter_12d2", "6日目");
		scriptTitle.put("chapter_13", "7日目");
		scriptTitle.put("chapter_14", "エピローグ");

		// Each of these five keys gets a different title.
		scriptTitle.put("unlock_01", "断片集・旋律");
		scriptTitle.put("unlock_02", "断片集・戦慄");
		scriptTitle.put("unlock_03", "断片集・羨立");
		scriptTitle.put("unlock_04", "断片集・殲率");
		scriptTitle.put("unlock_05", "空が晴れていた場合");

		// All ten dead_list keys share one title.
		scriptTitle.put("dead_list_01", "説教部屋");
		scriptTitle.put("dead_list_02", "説教部屋");
		scriptTitle.put("dead_list_03", "説教部屋");
		scriptTitle.put("dead_list_04", "説教部屋");
		scriptTitle.put("dead_list_05", "説教部屋");
		scriptTitle.put("dead_list_06", "説教部屋");
		scriptTitle.put("dead_list_07", "説教部屋");
		scriptTitle.put("dead_list_08", "説教部屋");
		scriptTitle.put("dead_list_09", "説教部屋");
		scriptTitle.put("dead_list_10", "説教部屋");



		//----------------------------------------------------------
		// キャラクターバストアップ画像の設定
		imgBustPath.put(1, "01seiji/01");
		// IDs 1 to 12 give a folder plus a file named by the two-digit ID; the brow and colour
		// tables below use the same folders with further suffixes.
		imgBustPath.put(2, "02kaede/02");
		imgBustPath.put(3, "03taiga/03");
		imgBustPath.put(4, "04ai/04");
		imgBustPath.put(5, "05shuichiro/05");
		imgBustPath.put(6, "06kiriko/06");
		imgBustPath.put(7, "07kyosuke/07");
		imgBustPath.put(8, "08kanako/08");
		imgBustPath.put(9, "09shota/09");
		imgBustPath.put(10, "10midori/10");
		imgBustPath.put(11, "11michel/11");
		imgBustPath.put(12, "12sensui/12");
		// IDs 301 to 303 use map_ file names, and 304 to 330 use a file number equal to the ID
		// minus 300, so 304 gives popup/I_04.
		imgBustPath.put(301, "popup/map_1f_a");
		imgBustPath.put(302, "popup/map_1f_b");
		imgBustPath.put(303, "popup/map_2f");
		imgBustPath.put(304, "popup/I_04");
		imgBustPath.put(305, "popup/I_05");
		imgBustPath.put(306, "popup/I_06");
		imgBustPath.put(307, "popup/I_07");
		imgBustPath.put(308, "popup/I_08");
		imgBustPath.put(309, "popup/I_09");
		imgBustPath.put(310, "popup/I_10");
		imgBustPath.put(311, "popup/I_11");
		imgBustPath.put(312, "popup/I_12");
		imgBustPath.put(313, "popup/I_13");
		imgBustPath.put(314, "popup/I_14");
		imgBustPath.put(315, "popup/I_15");
		imgBustPath.put(316, "popup/I_16");
		imgBustPath.put(317, "popup/I_17");
		imgBustPath.put(318, "popup/I_18");
		imgBustPath.put(319, "popup/I_19");
		imgBustPath.put(320, "popup/I_20");
		imgBustPath.put(321, "popup/I_21");
		imgBustPath.put(322, "popup/I_22");
		imgBustPath.put(323, "popup/I_23");
		imgBustPath.put(324, "popup/I_24");
		imgBustPath.put(325, "popup/I_25");
		imgBustPath.put(326, "popup/I_26");
		imgBustPath.put(327, "popup/I_27");
		imgBustPath.put(328, "popup/I_28");
		imgBustPath.put(329, "popup/I_29");
		imgBustPath.put(330, "popup/I_30");

		//----------------------------------------------------------
		//キャラクター眉の設定
		imgBrowPath.put(1, new String[]{
				"01seiji/01_0", "01seiji/01_1", "01seiji/01_2",
				"01seiji/01_3", "01seiji/01_4", "01seiji/01_5",
		});
		// Array lengths vary by ID, from 2 for ID 12 up to 8 for IDs 2 and 11, and the number
		// after the underscore equals the array index.
		imgBrowPath.put(2, new String[]{
				"02kaede/02_0", "02kaede/02_1", "02kaede/02_2", "02kaede/02_3", "02kaede/02_4",
				"02kaede/02_5", "02kaede/02_6", "02kaede/02_7"
		});
		imgBrowPath.put(3, new String[]{
				"03taiga/03_0","03taiga/03_1","03taiga/03_2",
				"03taiga/03_3","03taiga/03_4","03taiga/03_5"
		});
		imgBrowPath.put(4, new String[]{
				"04ai/04_0", "04ai/04_1", "04ai/04_2", "04ai/04_3",
				"04ai/04_4", "04ai/04_5"
		});
		imgBrowPath.put(5, new String[]{
				"05shuichiro/05_0","05shuichiro/05_1","05shuichiro/05_2",
				"05shuichiro/05_3","05shuichiro/05_4","05shuichiro/05_5"
		});
		imgBrowPath.put(6, new String[]{
				"06kiriko/06_0","06kiriko/06_1","06kiriko/06_2",
				"06kiriko/06_3","06kiriko/06_4","06kiriko/06_5"
		});
		imgBrowPath.put(7, new String[]{
				"07kyosuke/07_0","07kyosuke/07_1","07kyosuke/07_2",
				"07kyosuke/07_3","07kyosuke/07_4","07kyosuke/07_5"
		});
		imgBrowPath.put(8, new String[]{
				"08kanako/08_0", "08kanako/08_1", "08kanako/08_2",
				"08kanako/08_3", "08kanako/08_4", "08kanako/08_5"
		});
		// The trailing comma inside the initializer adds no element, so ID 9 has six entries,
		// indices 0 to 5.
		imgBrowPath.put(9, new String[]{
				"09shota/09_0",	"09shota/09_1", "09shota/09_2",
				"09shota/09_3", "09shota/09_4", "09shota/09_5",
		});
		imgBrowPath.put(10, new String[]{
				"10midori/10_0", "10midori/10_1", "10midori/10_2",
				"10midori/10_3", "10midori/10_4", "10midori/10_5",
				"10midori/10_6"
		});
		imgBrowPath.put(11, new String[]{
				"11michel/11_0", "11michel/11_1", "11michel/11_2",
				"11michel/11_3", "11michel/11_4", "11michel/11_5",
				"11michel/11_6", "11michel/11_7"
		});
		imgBrowPath.put(12, new String[]{
				"12sensui/12_0","12sensui/12_1"
		});

		//----------------------------------------------------------
		//キャラクター目の設定
		String[] eye = {"01rumiko/0_eyes", "01rumiko/1_eyes", "01rumiko/2_eyes", "01rumiko/3_eyes", "01rumiko/4_eyes", "01rumiko/5_eyes", "01rumiko/6_eyes", "01rumiko/7_eyes", "01rumiko/8_eyes"};
		// ID 51 receives the same array object as ID 1, not a copy, so changing an element through
		// either key changes both. The variable is then reassigned to a new array instead of being
		// written into, which keeps the arrays already stored intact.
		imgEyePath.put(1, eye);
		imgEyePath.put(51, eye);
		// ID 2 and 52 get eleven entries, indices 0 to 10, the longest array in this table.
		eye = new String[]{"02otoba/0_eyes", "02otoba/1_eyes", "02otoba/2_eyes", "02otoba/3_eyes", "02otoba/4_eyes", "02otoba/5_eyes", "02otoba/6_eyes", "02otoba/7_eyes", "02otoba/8_eyes", "02otoba/9_eyes", "02otoba/10_eyes"};
		imgEyePath.put(2, eye);
		imgEyePath.put(52, eye);
		eye = new String[]{"03shinoka/0_eyes", "03shinoka/1_eyes", "03shinoka/2_eyes", "03shinoka/3_eyes", "03shinoka/4_eyes", "03shinoka/5_eyes", "03shinoka/6_eyes"};
		imgEyePath.put(3, eye);
		imgEyePath.put(53, eye);
		eye = new String[]{"04miya/0_eyes", "04miya/1_eyes", "04miya/2_eyes", "04miya/3_eyes", "04miya/4_eyes", "04miya/5_eyes", "04miya/6_eyes"};
		imgEyePath.put(4, eye);
		imgEyePath.put(54, eye);
		// The trailing comma adds no element, so IDs 5 and 55 get five entries, indices 0 to 4, as
		// do 6 and 56 below.
		eye= new String[]{"05asuka/0_eyes", "05asuka/1_eyes", "05asuka/2_eyes", "05asuka/3_eyes", "05asuka/4_eyes",};
		imgEyePath.put(5, eye);
		imgEyePath.put(55, eye);
		eye = new String[]{ "06ryuto/0_eyes", "06ryuto/1_eyes", "06ryuto/2_eyes", "06ryuto/3_eyes", "06ryuto/4_eyes", };
		imgEyePath.put(6, eye);
		imgEyePath.put(56, eye);
		eye =  new String[]{"07suzu/0_eyes", "07suzu/1_eyes", "07suzu/2_eyes", "07suzu/3_eyes", "07suzu/4_eyes", "07suzu/5_eyes"};
		imgEyePath.put(7, eye);
		imgEyePath.put(57, eye);

		//----------------------------------------------------------
		//キャラクター口の設定
		String[] mouth = {"01rumiko/0_mouth", "01rumiko/1_mouth", "01rumiko/2_mouth", "01rumiko/3_mouth", "01rumiko/4_mouth", "01rumiko/5_mouth", "01rumiko/6_mouth", "01rumiko/7_mouth"};
		// Same sharing as the eye table: IDs 1 and 51 hold one array of eight paths. Mouth and eye
		// counts differ per ID, for example ten mouths but eleven eyes for ID 2, so each index
		// needs its own bound.
		imgMouthPath.put(1, mouth);
		imgMouthPath.put(51, mouth);
		mouth = new String[]{"02otoba/0_mouth", "02otoba/1_mouth", "02otoba/2_mouth", "02otoba/3_mouth", "02otoba/4_mouth", "02otoba/5_mouth", "02otoba/6_mouth", "02otoba/7_mouth", "02otoba/8_mouth", "02otoba/9_mouth"};
		imgMouthPath.put(2, mouth);
		imgMouthPath.put(52, mouth);
		mouth = new String[]{"03shinoka/0_mouth", "03shinoka/1_mouth", "03shinoka/2_mouth", "03shinoka/3_mouth", "03shinoka/4_mouth", "03shinoka/5_mouth", "03shinoka/6_mouth", "03shinoka/7_mouth"};
		imgMouthPath.put(3, mouth);
		imgMouthPath.put(53, mouth);
		mouth = new String[]{"04miya/0_mouth", "04miya/1_mouth", "04miya/2_mouth", "04miya/3_mouth", "04miya/4_mouth", "04miya/5_mouth", "04miya/6_mouth", "04miya/7_mouth", "04miya/8_mouth", "04miya/9_mouth"};
		imgMouthPath.put(4, mouth);
		imgMouthPath.put(54, mouth);
		mouth= new String[]{"05asuka/0_mouth", "05asuka/1_mouth", "05asuka/2_mouth", "05asuka/3_mouth", "05asuka/4_mouth"};
		imgMouthPath.put(5, mouth);
		imgMouthPath.put(55, mouth);
		mouth = new String[]{ "06ryuto/0_mouth", "06ryuto/1_mouth", "06ryuto/2_mouth", "06ryuto/3_mouth", "06ryuto/4_mouth"};
		imgMouthPath.put(6, mouth);
		imgMouthPath.put(56, mouth);
		mouth =  new String[]{"07suzu/0_mouth", "07suzu/1_mouth", "07suzu/2_mouth", "07suzu/3_mouth", "07suzu/4_mouth"};
		imgMouthPath.put(7, mouth);
		imgMouthPath.put(57, mouth);

		//----------------------------------------------------------
		//キャラクター着色設定
		imgColorPath.put(1, new String[]{"", "", "", ""});
		// Only element 1 ever holds a path, and only for IDs 2, 4, 6, 8, 10 and 11; every other
		// slot is an empty string rather than null, so a null check alone does not tell whether a
		// slot holds a path.
		imgColorPath.put(2, new String[]{"", "02kaede/02_00", "", ""});
		imgColorPath.put(3, new String[]{"", "", "", ""});
		imgColorPath.put(4, new String[]{"", "04ai/04_00", "", ""});
		imgColorPath.put(5, new String[]{"", "", "", ""});
		imgColorPath.put(6, new String[]{"", "06kiriko/06_00", "", ""});
		imgColorPath.put(7, new String[]{"", "", "", ""});
		imgColorPath.put(8, new String[]{"", "08kanako/08_00", "", ""});
		imgColorPath.put(9, new String[]{"", "", "", ""});
		imgColorPath.put(10, new String[]{"", "10midori/10_00", "", ""});
		imgColorPath.put(11, new String[]{"", "11michel/11_00", "", ""});
		imgColorPath.put(12, new String[]{"", "", "", ""});

		//----------------------------------------------------------
		//キャラクターアイテム設定
		String[] item = {"01rumiko/A1_tears", "01rumiko/stampede_red"};
		// IDs 1 and 51 share one two-element array, and each later pair up to 7 and 57 shares its
		// own array in the same way.
		imgItemPath.put(1, item);
		imgItemPath.put(51, item);
		item =  new String[]{"02otoba/A1_true", "02otoba/stampede_red"};
		imgItemPath.put(2, item);
		imgItemPath.put(52, item);
		item = new String[]{"03shinoka/earphone"};
		imgItemPath.put(3, item);
		imgItemPath.put(53, item);
		// IDs 4 and 54 get a zero-length array rather than no entry, so get returns an empty
		// array, not null; 5 and 55 below get a separate zero-length array.
		item = new String[0];
		imgItemPath.put(4, item);
		imgItemPath.put(54, item);
		item = new String[0];
		imgItemPath.put(5, item);
		imgItemPath.put(55, item);
		item = new String[]{"06ryuto/A1_megane"};
		imgItemPath.put(6, item);
		imgItemPath.put(56, item);
		item = new String[]{"07suzu/A1_megane"};
		imgItemPath.put(7, item);
		imgItemPath.put(57, item);
		// ID 8 has no 58 partner, unlike the pairs above; the eye and mouth tables stop at 7 and
		// 57, so ID 8 has items but no eye or mouth entries.
		item = new String[]{"08detoneko/ring"};
		imgItemPath.put(8, item);

		//----------------------------------------------------------
		//キャラクターエモーション設定
		imgEmotionPath.put(1 , "emotion/01");
		// Keys 1 to 8 map to emotion/01 through emotion/08, the key padded to two digits.
		imgEmotionPath.put(2 , "emotion/02");
		imgEmotionPath.put(3 , "emotion/03");
		imgEmotionPath.put(4 , "emotion/04");
		imgEmotionPath.put(5 , "emotion/05");
		imgEmotionPath.put(6 , "emotion/06");
		imgEmotionPath.put(7 , "emotion/07");
		imgEmotionPath.put(8 , "emotion/08");

		// Each array has eight values, indices 0 to 7; the X and Y entries at the same ID and
		// index line up, for example ID 1 index 2 gives X 225 and Y -90.
		imgEmotionX.put(1 , new Integer[]{150, 220, 225, 180, 160, 230, 175, -20});
		imgEmotionY.put(1 , new Integer[]{-35, -50, -90, -60, 0, 5, 0, -45});

		imgEmotionX.put(2 , new Integer[]{160, 250, 245, 225, 165, 210, 190, -25});
		imgEmotionY.put(2 , new Integer[]{ 0, -30, 0, 20, 60, 80, 50, 5});

		imgEmotionX.put(3 , new Integer[]{210, 260, 270, 260, 240, 270, 238, 190});
		imgEmotionY.put(3 , new Integer[]{50, 30, -30, 10, 50, 50, 56, 10});

		imgEmotionX.put(4 , new Integer[]{190, 240, 220, 210, 200, 240, 220, 20});
		imgEmotionY.put(4 , new Integer[]{10, -20, -55, -5, 20, 30, 20, -10});

		imgEmotionX.put(5 , new Integer[]{270, 325, 325, 310, 295, 315, 320, 120});
		imgEmotionY.put(5 , new Integer[]{0, 0, -20, -20, 25, 45, 35, -50});

		imgEmotionX.put(6 , new Integer[]{100, 205, 205, 190, 170, 210, 195, 20});
		imgEmotionY.put(6 , new Integer[]{155, 20, -50, 10, 35, 65, 40, 5});

		imgEmotionX.put(7 , new Integer[]{250, 250, 265, 245, 230, 265, 250, 70});
		imgEmotionY.put(7 , new Integer[]{0, 30, 0, 25, 50, 60, 40, -20});

		// IDs 51 to 57 repeat the values of 1 to 7 but in newly built arrays, so unlike the eye,
		// mouth and item tables, changing an element for one key does not touch its partner.
		imgEmotionX.put(51 , new Integer[]{150, 220, 225, 180, 160, 230, 175, -20});
		imgEmotionY.put(51 , new Integer[]{-35, -50, -90, -60, 0, 5, 0, -45});

		imgEmotionX.put(52 , new Integer[]{160, 250, 245, 225, 165, 210, 190, -25});
		imgEmotionY.put(52 , new Integer[]{ 0, -30, 0, 20, 60, 80, 50, 5});

		imgEmotionX.put(53 , new Integer[]{210, 260, 270, 260, 240, 270, 238, 190});
		imgEmotionY.put(53 , new Integer[]{50, 30, -30, 10, 50, 50, 56, 10});

		imgEmotionX.put(54 , new Integer[]{190, 240, 220, 210, 200, 240, 220, 20});
		imgEmotionY.put(54 , new Integer[]{10, -20, -55, -5, 20, 30, 20, -10});

		imgEmotionX.put(55 , new Integer[]{270, 325, 325, 310, 295, 315, 320, 120});
		imgEmotionY.put(55 , new Integer[]{0, 0, -20, -20, 25, 45, 35, -50});

		imgEmotionX.put(56 , new Integer[]{100, 205, 205, 190, 170, 210, 195, 20});
		imgEmotionY.put(56 , new Integer[]{155, 20, -50, 10, 35, 65, 40, 5});

		imgEmotionX.put(57 , new Integer[]{250, 250, 265, 245, 230, 265, 250, 70});
		imgEmotionY.put(57 , new Integer[]{0, 30, 0, 25, 50, 60, 40, -20});

		// ID 8 is put after the 51 to 57 block; a HashMap lookup does not depend on insertion
		// order.
		imgEmotionX.put(8 , new Integer[]{130, 165, 190, 150, 140, 165, 140, -15});
		imgEmotionY.put(8 , new Integer[]{-10, -30, 0, -20, 20, 10, 30, -50});


		// IDs 9 and 10 have offsets but no eye, mouth or item entries, so a get for them in those
		// tables returns null.
		imgEmotionX.put(9 , new Integer[]{215, 270, 280, 245, 85, 270, 260, 75});
		imgEmotionY.put(9 , new Integer[]{-55, -80, -10, -70, -35, -35, 30, -90});
		// ID 10 has the largest X values in the table, 290 to 520; index 2 is 520 against 270 for
		// ID 3.
		imgEmotionX.put(10 , new Integer[]{440 , 490, 520, 470, 465, 510, 505, 290});
		imgEmotionY.put(10 , new Integer[]{-10, -30, -20, -10, 30, 30, 40, -70});


	}
}
