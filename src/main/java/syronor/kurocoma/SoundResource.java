/*
 * Plays background music through one shared MediaPlayer and short effects through one SoundPool
 * per effect, all held in static state behind a lazily made singleton. getInstance reads the
 * external music folder from preferences, registers ten resource tracks by number and loads the
 * effect pools, and clear releases them so the next getInstance starts over. Every track request
 * goes through play, which resets the player, sets the source by the SoundObject's type, prepares
 * and starts. Volume is a fade level times a master level taken from SaveData, and onSuspend and
 * onResume block and restore playback.
 */
package syronor.kurocoma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.util.HashMap;

import syronor.kurocoma.object.SaveData;

/**
 * サウンドリソースを管理して<br>
 * 再生や解放などを制御する<br>
 */
public class SoundResource {
  private static Context context;
  private static SoundResource instance;
  /**
   * Cleared by onSuspend and clear; while false, play returns without doing anything.
   */
  private static boolean playable;
  private static MediaPlayer player;
  /**
   * The SoundObject last passed to play, compared by identity so the same track is not restarted
   * while it plays.
   */
  private static SoundObject playing;
  private static String filePath = "/";

  /**
   * Fade level kept within 0 to 1 by fadeBGM; the player volume is this times masterVolume.
   */
  private static float volume = 1; //音量
  private static float masterVolume = 1;
  //再生状態
  private static Status status = Status.STOP;

  /**
   * PLAY is set when a track starts and STOP by stopBGM; onResume restarts only under PLAY.
   */
  private enum Status{
    PLAY, STOP
  }

  //BGM(音楽)には番号を割り当てる
  public static final int m01_sawayaka = 1; //爽やか
  public static final int m02_odayaka = 2; //おだやか
  public static final int m03_gyagu = 3; //ギャグ
  public static final int m04_taikutsu = 4; //退屈
  public static final int m05_fushin = 5; //不審
  public static final int m06_tansaku = 6; //探索
  public static final int m07_ketsui_ex = 7; //決意
  public static final int m08_kinpaku = 8; //緊迫
  public static final int m09_kanasiikako = 9; //悲しい過去
  public static final int m10_bukimi = 10; //不気味



  //SoundPoolごとに読み込んだサウンドIDを保持する
  private static HashMap<SoundPool, Integer> soundIds = new HashMap<SoundPool, Integer>();

  /**
   * Key into the se map; key 0 holds a second pool loaded with the same sound.
   */
  public static final int se_ringtone = 1; //呼び出し音

  public HashMap<Integer, SoundObject> bgm = new HashMap<Integer, SoundObject>();
  /**
   * One SoundPool per effect, each allowed a single stream, with its loaded sound id kept in
   * soundIds.
   */
  public HashMap<Integer, SoundPool> se = new HashMap<Integer, SoundPool>();


  private SoundResource(Context context){
    this.context = context;
    SharedPreferences pref = context.getSharedPreferences("DMLC", Context.MODE_PRIVATE);
    // The default "/" is the prefix createExternalBGM puts before each external path.
    filePath = pref.getString("FILE_PATH", "/");
    create();//BGMなどのインスタンス生成
    playable = true;
  }

  //リソースを生成する
  private void create(){
    bgm.put(m01_sawayaka, createBGM(R.raw.smp_01));
    bgm.put(m02_odayaka, createBGM(R.raw.smp_02));
    bgm.put(m03_gyagu, createBGM(R.raw.smp_03));
    bgm.put(m04_taikutsu, createBGM(R.raw.smp_04));
    bgm.put(m05_fushin, createBGM(R.raw.smp_05b));
    bgm.put(m06_tansaku, createBGM(R.raw.smp_06b));
    bgm.put(m07_ketsui_ex, createBGM(R.raw.smp_07b));
    bgm.put(m08_kinpaku, createBGM(R.raw.smp_08));
    bgm.put(m09_kanasiikako, createBGM(R.raw.smp_09));
    bgm.put(m10_bukimi, createBGM(R.raw.smp_10));

    se.put(0, loadSE(R.raw.ringtone));
    se.put(se_ringtone, loadSE(R.raw.ringtone));

    // One player shared by every track; play resets it before each new source.
    player = new MediaPlayer();

  }

  /**
   * リソースを破棄します<br>
   * Activityの終了時に行ってください<br>
   * このメソッド自体はインスタンスを読み込んだあとに行わないと全く解放されないので注意をしてください<br>
   */
  public static void clear(){
    if(instance != null){
      context = null;
      playable = false;
      // The player and the effect pools are released here; the next getInstance builds new ones
      // through create().
      if(player != null){player.release();}
      // Every pool made by loadSE is a key in soundIds, so each one is released here.
      for(SoundPool pool : soundIds.keySet()){pool.release();}
      soundIds.clear();
      instance = null;
    }
  }

  /*
      インスタンスを取得
  */
  public static synchronized SoundResource getInstance(Context context){
    if(SoundResource.instance == null){
      try{
        SoundResource.instance = new SoundResource(context);
      }catch(Exception e){
        NLog.printStackTrace(e);
      }
    }
    return SoundResource.instance;
  }

  /**
   * SEを再生する<br>
   * @param se SoundPoolオブジェクト
   */
  public synchronized static void playSE(SoundPool se){
    // The setting is scaled by 0.2, so a value of 5 plays at full volume and 3 at 0.6.
    if(SaveData.seVolume == 0)return;//効果音が0ボリュームの場合は処理をしない
    float f = (SaveData.seVolume * 0.2f);
    // play returns stream id 0 when it fails, for example if the asynchronous load has not
    // finished yet.
    int ret = se.play(soundIds.get(se), f, f, 0, 0, 1.0f);
    if(ret == 0){//0の場合は再生できていない
      NLog.e("SoundFailed", ret+"");
    }
  }

  /*
      SEをLoadする
  */
  public static SoundPool loadSE(int resId){
    SoundPool se = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    try{
      // Uses the static context, so it needs an existing instance; a failed load is logged and
      // leaves the pool without an id.
      Integer id = se.load(context, resId, 1);
      soundIds.put(se, id);
    }catch(Exception e){
      NLog.printStackTrace(e);
    }
    return se;
  }

  /**
   * 内部用のBGM生成<br>
   * リソースIDから再生するもの<br>
   */
  static SoundObject createBGM(int resId){
    SoundObject bgm = new SoundObject();
    bgm.resId = resId;
    bgm.type = SoundObject.PathType.RES;
    return bgm;
  }


  /**
   * 外部のBGMリソースを生成<br>
   */
  static SoundObject createExternalBGM(String path){
    SoundObject bgm = new SoundObject();
    // With the default prefix, "bgm/a.ogg" becomes "/bgm/a.ogg".
    bgm.path = filePath+path;
    bgm.type = SoundObject.PathType.EXTERNAL;
    return bgm;
  }

  /**
   * 画像と同じくassetsから音楽を作成<br>
   */
  static SoundObject createAssetBGM(String path){
    SoundObject bgm = new SoundObject();
    bgm.path = path;
    bgm.type = SoundObject.PathType.ASSETS;
    return bgm;
  }


  //音楽を再生する
  public static void playBGM(SoundObject bgm){
    play(bgm, false);
  }

  //ループで音楽を再生する
  public static void playLoopBGM(int bgmName){
    try{
      // Looks the track up by number through the stored context; an unknown number gives null, and
      // the exception that follows is logged inside play.
      play(getInstance(context).bgm.get(bgmName), true);//再生
    }catch(Exception e){
      NLog.printStackTrace(e);
    }
  }

  //ループで音楽を再生する
  public static void playLoopBGM(SoundObject bgm){
    play(bgm, true);
  }

  private static void play(SoundObject bgm, boolean bLoop){
    try{
      if(!playable)return;

      // A different track, or the same one that has stopped, goes on to reset the player and load
      // the source again from the start.
      if(bgm == playing && player.isPlaying())return;//同じ曲を読み込もうとしているかつ再生している場合処理をしない
      else if(player != null){//違う曲ならリソースを読み込みます
        if(player.isPlaying()){//再生しているなら停止します
          if(bgm != playing) {
            player.pause();
            player.seekTo(0);
          }
        }
        // reset returns the player to its idle state, which setDataSource requires.
        player.reset();
      }

      // BGMを再生
      playing = bgm;
      //再生ファイルの選択をする
      if(bgm.type == SoundObject.PathType.ASSETS){
        // Asset music is read through a file descriptor with offset and length, since an asset
        // lies inside the package file.
        AssetFileDescriptor afd = context.getAssets().openFd(bgm.path);
        player.setDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        afd.close();
      }else if(bgm.type == SoundObject.PathType.EXTERNAL){
        player.setDataSource(bgm.path);
      }else if(bgm.type == SoundObject.PathType.RES){
//				android.resource://パッケージ名/リソースID の形で格納
        Uri uri = Uri.parse("android.resource://"+context.getPackageName()+"/"+bgm.resId);
        player.setDataSource(context, uri);
      }
      player.prepare();
      player.setLooping(bLoop);
      // Starts at masterVolume alone; the fade level takes effect only after fadeBGM or setVolume.
      player.setVolume(masterVolume, masterVolume);
      player.start();
      status = Status.PLAY;
    }catch(Exception e){
      NLog.printStackTrace(e);
    }
  }

  //BGMを止めます
  public static void stopBGM(){
    try{
      if(playing != null && player.isPlaying()) {
        status = Status.STOP;
        player.stop();
        // prepareAsync after stop moves the player back toward the prepared state so it can start
        // again; status STOP keeps onResume from restarting it.
        player.prepareAsync();
      }
    }catch(Exception e){
      NLog.printStackTrace(e);
    }
  }


  /**
   * 再生しているかどうか<br>
   */
  public static boolean isPlaying(){
    if(playing != null){
      return player.isPlaying();
    }else{
      return false;
    }
  }

  /**
   * 一時停止をします<br>
   */
  public static void onSuspend(){
    playable = false;
    if(playing != null && player.isPlaying()){
      player.pause();
    }
  }


  /**
   * 一時停止から再生します<br>
   */
  public static void onResume(){
    playable = true;
    // Restarts only a track that play started and stopBGM has not stopped.
    if(playing != null && (player.isLooping() || player.isPlaying()) && status == Status.PLAY){
      player.start();
    }
  }

  //音量を変化させる(最大値が1)
  public static void fadeBGM(float p){
    // Steps are clamped: from 0.5, a step of -0.7 stops at 0.
    volume+=p;
    if(volume<0)volume = 0;
    if(volume>1)volume = 1;
    if(playing != null){
      player.setVolume(volume*masterVolume, volume*masterVolume);
    }
  }
  //音量を設定する(負の値の場合は音量を変更しない)
  public static void setVolume(float p){
    // Reads the BGM setting again on each call, with the same 0.2 scale as effects; a negative p
    // only refreshes the master level.
    masterVolume = (SaveData.bgmVolume) * 0.2f;
    if(p >= 0)volume = p;
    if(playing != null){
      player.setVolume(volume*masterVolume, volume*masterVolume);
    }
  }


  /*
      音楽ファイルを表す
  */
  static class SoundObject {
    int resId;
    String path;
    float volume;
    public static enum PathType {
      EXTERNAL, RES, ASSETS
    }

    /**
     * A new SoundObject counts as an external file unless its factory sets another type.
     */
    public PathType type = PathType.EXTERNAL;//デフォルトは外部ファイル
  }
}
