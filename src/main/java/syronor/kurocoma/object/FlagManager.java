/*
 * Process-wide store of game state behind static methods. It holds boolean flags in three separate
 * namespaces (global, local, item), integer variables, and for each file a set of ids marked as
 * read. Every static method goes through getInstance, which creates the single instance on first
 * use. Unset booleans read as false and unset numbers as 0, and clearLocal drops only the local
 * and item flags while clear wipes everything.
 */
package syronor.kurocoma.object;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class FlagManager
{
    /**
     * Created lazily by getInstance and never replaced; clear empties its maps rather than
     * discarding it.
     */
    private static FlagManager instance = null;
    HashMap<Integer, Boolean> localFlag;
    HashMap<Integer, Boolean> globalFlag;
    HashMap<Integer, Boolean> itemFlag;
    HashMap<Integer, Integer> numberFlag;
    /**
     * Maps a file name to its set of read ids; only the keys are consulted, and read always stores
     * true.
     */
    ConcurrentHashMap<String, ConcurrentHashMap<Integer, Boolean>> readChapter;

    private FlagManager()
    {
        localFlag = new HashMap<>();
        globalFlag = new HashMap<>();
        itemFlag = new HashMap<>();
        numberFlag = new HashMap<>();
        readChapter = new ConcurrentHashMap<>();
    }

    public static FlagManager getInstance()
    {
        if (instance != null)
        {
            return instance;
        } else
        {
            instance = new FlagManager();
            return instance;
        }
    }

    /**
     * Resets local and item flags only; global flags, numbers and read marks survive.
     */
    public static void clearLocal()
    {
        getInstance().localFlag.clear();
        getInstance().itemFlag.clear();
    }

    public static void clear()
    {
        getInstance().localFlag.clear();
        getInstance().globalFlag.clear();
        getInstance().itemFlag.clear();
        getInstance().numberFlag.clear();
        getInstance().readChapter.clear();
    }

    /**
     * フラグの取得
     *
     * @param type 変数の種類
     * @param id   変数のID
     * @return 変数の値
     */
    public static boolean get(FlagType type, Integer id)
    {
        // An id never set reads as false. NUMBER has no case here and always yields false; integer
        // values are read with getNumber.
        switch (type)
        {
            case GLOBAL:
                if (getInstance().globalFlag.containsKey(id))
                {
                    return getInstance().globalFlag.get(id);
                }
                break;
            case LOCAL:
                if (getInstance().localFlag.containsKey(id))
                {
                    return getInstance().localFlag.get(id);
                }
                break;
            case ITEM:
                if (getInstance().itemFlag.containsKey(id))
                {
                    return getInstance().itemFlag.get(id);
                }
        }
        return false;
    }

    /**
     * フラグの設定
     *
     * @param type  変数の種類
     * @param id    変数のID
     * @param value 設定する値
     */
    public static void set(FlagType type, final int id, boolean value)
    {
        // NUMBER is not handled here, so setting it does nothing; integers go through setNumber.
        switch (type)
        {
            case GLOBAL:
                getInstance().globalFlag.put(id, value);
                break;
            case LOCAL:
                getInstance().localFlag.put(id, value);
                break;
            case ITEM:
                getInstance().itemFlag.put(id, value);
                break;

        }
    }

    /**
     * 既読フラグの設定
     *
     * @param fileName ファイル名
     * @param id       既読位置のID
     */
    public static void read(String fileName, int id)
    {
        FlagManager manager = FlagManager.getInstance();
        // Creates the file's inner map on first use; putIfAbsent leaves an existing one untouched.
        manager.readChapter.putIfAbsent(fileName, new ConcurrentHashMap<>());
        manager.readChapter.get(fileName).put(id, true);
    }

    /**
     * 既読判定
     *
     * @param fileName ファイル名
     * @param id       既読位置のID
     * @return 既読ならtrue
     */
    public static boolean hasRead(String fileName, int id)
    {
        FlagManager manager = FlagManager.getInstance();
        // Also creates an empty entry for a file never read, so a query leaves a key behind.
        manager.readChapter.putIfAbsent(fileName, new ConcurrentHashMap<>());
        return manager.readChapter.get(fileName).containsKey(id);
    }

    /**
     * 数値変数の取得
     *
     * @param id 変数のID
     * @return 変数の値（未設定なら0）
     */
    public static int getNumber(final int id)
    {
        if (!getInstance().numberFlag.containsKey(id))
        {
            return 0;
        }
        return getInstance().numberFlag.get(id);
    }

    /**
     * 数値変数の設定
     *
     * @param id    変数のID
     * @param value 設定する値
     * @return 以前の値
     */
    public static Integer setNumber(final int id, final int value)
    {
        // Returns HashMap.put's previous value, which is null when the id had no value, so callers
        // must not unbox it unchecked.
        return getInstance().numberFlag.put(id, value);
    }

    /**
     * NUMBER is accepted by get and set, but only numberFlag, through getNumber and setNumber,
     * stores integers.
     */
    public enum FlagType
    {GLOBAL, LOCAL, ITEM, NUMBER}
}
