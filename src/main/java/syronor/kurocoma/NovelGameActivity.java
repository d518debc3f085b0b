/*
 * Runs the game in a single activity that places a ViewController in a FrameLayout and publishes
 * itself, its application context and a main-thread Handler in static fields, so other code can
 * post tasks, toasts and dialogs. Lifecycle callbacks pause and resume sound, save the common
 * SaveData and clear the resource cache. A purchase goes from purchase through a confirm dialog to
 * billingMain.start_Billing behind a wait spinner. Results come back through onActivityResult into
 * billingMain, whose callbacks set unlock flags in SaveData, save them, rebuild the billing object
 * and dismiss the spinner. Further dialogs open the store, a browser or share pages through
 * ACTION_VIEW intents.
 */
package syronor.kurocoma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import jp.syronor.activation.SyronorContainer;
import jp.syronor.asct.AsctUtil;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.object.SaveData;
import syronor.sample.pac.BillingMain;
import syronor.sample.pac.BillingV3Main;
import syronor.webview.test.syronorAdvPop;

public class NovelGameActivity extends Activity {

	/**
	 * Package-name constants for the store variants; isAusp, isPremium, purchase and reviewDialog
	 * test the running package name by substring instead.
	 */
	public static String GPLAY_PACKAGE_NAME = "syronor.kurocoma";
	public static String GPLAY_TRIAL_PACKAGE_NAME = "trial.syronor.kurocoma";
	public static String TEIKOKU_TRIAL_PACKAGE_NAME = "syronor.kurokoma.teikoku";
	public static String AUSP_PACKAGE_NAME = "syronor.kurocoma.ausp";


	/**
	 * Set in onCreate and again in onResume, cleared in onDestroy; showToast, showDialog,
	 * showLowmemoryDialog, getVersionString and goReview all read it, so they need a live
	 * instance.
	 */
	private static NovelGameActivity myInstance;
	/**
	 * Created in onCreate on the main thread, so each runnable posted through it runs on the UI
	 * thread; until then it is null and the static helpers that check it do nothing.
	 */
	public static Handler handler;
	ViewController controller;
	FrameLayout layout;
	/**
	 * Application context rather than the activity, so it stays usable for package-name checks and
	 * starting activities after this instance is destroyed.
	 */
	private static Context context;

	/**
	 * Product ids matched against the purchased list in ig; EXTRA1 to EXTRA5 each unlock one
	 * episode flag and EXTRA_ALL unlocks all five.
	 */
	public static final String ITEM_ACTIVATE = "kemcoit00720000";
	public static final String ITEM_EXTRA1 = "kemcoit00720001";
	public static final String ITEM_EXTRA2 = "kemcoit00720002";
	public static final String ITEM_EXTRA3 = "kemcoit00720003";
	public static final String ITEM_EXTRA4 = "kemcoit00720004";
	public static final String ITEM_EXTRA5 = "kemcoit00720005";
	public static final String ITEM_EXTRA_ALL = "kemcoit00720006";
	static final String applicationId = "YOUR_FACEBOOK_APP_ID";

	/**
	 * Progress dialog shared by both showProgress overloads and removeProgress; a new one replaces
	 * and dismisses any still showing.
	 */
	private ProgressDialog pd;
	/**
	 * Spinner shown while a purchase is under way; it is dismissed by the billing callbacks,
	 * onResume and onActivityResult, whichever comes first.
	 */
	private ProgressDialog waitDialog;
	private syronorAdvPop advPop;

	/**
	 * Set when the user leaves for the store to write a review, so the next onResume can thank
	 * them once.
	 */
	boolean reviewFlag = false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Uncaught exceptions are logged (one with a null message leaves no log entry) and then
		// handed on to the handler that was there before, which ends the process.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				if (ex.getMessage() != null)
					Log.e("Uncaught Exception", ex.getMessage());
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});

		myInstance = this;
		context=getApplicationContext();

		// requestWindowFeature has to come before setContentView, which Android enforces by
		// throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Resource.getInstance(getApplicationContext());
		SoundResource.getInstance(getApplicationContext());

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		handler = new Handler();
		layout = new FrameLayout(this);
		controller = new ViewController(this);
		layout.addView(controller);
		setContentView(layout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// SaveData is loaded before createBillingMain because the billing object is built from
		// SaveData.dlResponse.
		SaveData.init(this);
		SaveData.loadCommon();
		SoundResource.setVolume(-1);
		createBillingMain();

		// A debuggable build started with a data URI loads that script at once; onNewIntent does
		// the same for later intents.
		debugScript(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		debugScript(intent);
		super.onNewIntent(intent);
	}

	/**
	 * Does nothing unless the build is debuggable. The scene change is queued on the controller as
	 * a task instead of run here, and the new MainModel jumps to the given URI with an empty
	 * second argument before it replaces the current scene, which is then given a black colour (0,
	 * 0, 0).
	 */
	private void debugScript(Intent intent) {
		if (!isDebug(getApplicationContext())) {
			return;
		}
		final Uri uri = intent.getData();
		if (uri != null) {
			Log.d("TAG", uri.toString());
			controller.addTask(controller.new SimpleTask(0) {

				@Override
				public void run(Object self) {
					showToast("デバッグ用スクリプトを読み込みます");
					MainModel m = new MainModel(getApplicationContext(), controller);
					m.jump(uri, "");
					controller.changeScene(m, true);
					controller.setColor(0, 0, 0);
				}
			});
		}
	}

	/**
	 * True once an ad popup has been created, even after removeSyronorAd has hidden it, since
	 * advPop is never reset to null.
	 */
	public boolean isSyronorAd() {
		return advPop!=null;
	}

	/**
	 * Runs on the UI thread and builds the popup lazily on first use. It is placed at x 20 and 84
	 * scaled pixels above the bottom: with displayHeight 1280 and scale 2.0 the y is 1280 - 168 =
	 * 1112. Exceptions from the popup are printed and ignored.
	 */
	public void showSyronorAd() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (controller != null) {
					try {
						if (advPop == null) {
							advPop = new syronorAdvPop(NovelGameActivity.this, "ja");
						}
						advPop.adv_view(20, (int) (controller.displayHeight - 84 * controller.scale));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Returns whether a popup existed, so a caller can restore it later with showSyronorAd; the
	 * hiding itself is posted to the UI thread and happens after this returns.
	 */
	public boolean removeSyronorAd() {
		boolean flag = false;
		if (advPop != null) {
			flag = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					advPop.adv_view_off();
				}
			});
		}
		return flag;
	}


	BillingMain billingMain;

	/**
	 * Builds the billing client from the saved dlResponse: API level 8 and above gets
	 * BillingV3Main, level 7 and below the older BillingMain. Both anonymous subclasses route the
	 * same three callbacks to this activity's handlers before calling super, so the flags are
	 * saved before the base class goes on.
	 */
	public void createBillingMain(){

		if(Build.VERSION.SDK_INT > 7){
	        billingMain = new BillingV3Main(this, SaveData.dlResponse){

			@Override
			public void item_Get(int i, String[] inapp_products, String str, String[] inapp_nameproducts) {
				ig(i, inapp_products, str, inapp_nameproducts);
				super.item_Get(i, inapp_products, str, inapp_nameproducts);
			}

			@Override
			public void notBilling() {
				showToast("购买情报无更新");
				if(waitDialog !=null){
					waitDialog.dismiss();
				}
				super.notBilling();
			}

			@Override
			public void biillingError(String err_code) {
				be(err_code);
				super.biillingError(err_code);
			}
		};
		}else{
	        billingMain = new BillingMain(this, SaveData.dlResponse){

			@Override
			public void item_Get(int i, String[] inapp_products, String str, String[] inapp_nameproducts) {
				ig(i, inapp_products, str, inapp_nameproducts);
				super.item_Get(i, inapp_products, str, inapp_nameproducts);
			}
			@Override
			public void notBilling() {
				showToast("购买情报无更新");
				if(waitDialog !=null){
					waitDialog.dismiss();
				}
				super.notBilling();
			}
			@Override
			public void biillingError(String err_code) {
				be(err_code);
				super.biillingError(err_code);
			}
		};
		}
    }

	/**
	 * Success callback: every purchased product id in the list turns on its flag, so a list with
	 * EXTRA2 and EXTRA_ALL leaves all five episodes unlocked. inapp_products must be non-null,
	 * because Arrays.asList rejects a null array. The response string is stored and saved before
	 * createBillingMain runs, so the rebuilt billing object starts from the new response; the
	 * controller is then told the purchase state changed.
	 */
	private void ig(int i, String[] inapp_products, String str,
			String[] inapp_nameproducts) {
		showToast("感谢购买");
    	HashSet<String> hash = new HashSet<>(Arrays.asList(inapp_products));
    	if(hash.contains(ITEM_ACTIVATE)){
			SaveData.activate = true;
		}
    	if(hash.contains(ITEM_EXTRA1)){
			SaveData.episode01 = true;
		}
    	if(hash.contains(ITEM_EXTRA2)){
			SaveData.episode02 = true;
		}
    	if(hash.contains(ITEM_EXTRA3)){
			SaveData.episode03 = true;
		}
    	if(hash.contains(ITEM_EXTRA4)){
			SaveData.episode04 = true;
		}
    	if(hash.contains(ITEM_EXTRA5)){
			SaveData.episode05 = true;
		}
    	if(hash.contains(ITEM_EXTRA_ALL)){
			SaveData.episode01 = true;
			SaveData.episode02 = true;
			SaveData.episode03 = true;
			SaveData.episode04 = true;
			SaveData.episode05 = true;
		}

		SaveData.dlResponse = str;

		SaveData.saveCommon();
		createBillingMain();
		controller.onPurchaseStateChanged();
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

    /**
     * Maps a billing error code to a dialog or toast, then logs it and dismisses the spinner; a
     * null code does none of this. matches tests the whole string as a regular expression:
     * "ERR1|ERR2|ERR3" accepts exactly those three codes, so "ERR12" falls through. The other
     * patterns have no special characters and behave like equals.
     */
    private void be(String err_code) {
        if ( err_code != null ) {
            if ( err_code.equals( "NOTACCESS" ) ) {
				showDialog("无法通信");
            } else if ( err_code.equals( "TIMEOUT" ) ) {
				showDialog("发生通信错误(TO)。\n多次尝试仍会出现本信息时，请从标题画面查询帮助。\n连接花费太多时间而中断。\n多次尝试仍会出现本信息时，请稍等片刻再进行尝试。\n一直无法解决时，请从标题画面查询帮助。");
            } else if ( err_code.equals( "ACCESSERROR" ) ) {
				showDialog("发生通信错误。请稍后再进行尝试。");
            } else if ( err_code.equals( "SUSPENSION" ) ) {
				showDialog("处理中断。多次尝试仍会出现本信息时，请从标题画面查询帮助。");

            } else if ( err_code.matches( "ERR1|ERR2|ERR3" ) ) {
				showDialog("发生服务器错误。请稍后再进行尝试。多次尝试仍会出现本信息时，请从标题画面查询帮助。");
            } else if ( err_code.matches( "BILLINGERROR_NOTSUPPORTED" ) ) {
				showDialog("Google play市场版本过低。如果可以，请尝试升级。");
            } else if ( err_code.matches( "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE" ) ) {
				showDialog("市场服务器发生错误。请稍后再进行尝试。多次尝试仍会出现本信息时，请从标题画面查询帮助。");
            } else if ( err_code.matches( "BILLINGERROR_RESULT_BILLING_UNAVAILABLE" ) ) {
				showDialog("发生重大错误(BRBU)。请联系厂家服务。");
            } else if ( err_code.matches( "BILLINGERROR_RESULT_ITEM_UNAVAILABLE" ) ) {
				showDialog("发生重大错误(BRIU)。请联系厂家服务。");
            } else if ( err_code.matches( "BILLINGERROR_RESULT_DEVELOPER_ERROR" ) ) {
				showDialog("发生重大错误(BRDE)。请联系厂家服务。");
            } else if ( err_code.matches( "BILLINGERRORNOT_SERVER" ) ) {
				showDialog("发生错误（BS)。请稍后再进行尝试。多次尝试仍会出现本信息时，请从标题画面查询帮助。");
            } else if ( err_code.matches( "BILLINGERROR_RESULT_ERROR" ) ) {
				showDialog("发生了预料外的服务器错误。请稍后再进行尝试。多次尝试仍会出现本信息时，请从标题画面查询帮助。");
            } else if ( err_code.matches( "BILLINGERROR_NOTREPUEST" ) ) {
				showDialog("通发生通信错误(BN)。多次尝试仍会出现本信息时，请从标题画面查询帮助。");
            } else if ( err_code.matches( "BILLINGERROR_ITEM_ALREADY_OWNED" ) ) {
				showDialog("本道具已购买。(BIAO)");
            } else if ( err_code.matches( "BILLINGERROR_ITEM_NOT_OWNED" ) ) {
				showDialog("发生道具消费错误。(BINO)");
            } else if ( err_code.matches( "BILLINGERROR_VERIFICATION_FAILED" ) ) {
				showDialog("发生重大错误(BVF)。请联系厂家服务。");
            } else if ( err_code.matches( "NOTPAY" ) ) {
				showToast("购入情报无更新");
            } else if ( err_code.matches( "BILLINGERROR_USER_CANCELED" ) ) {
				// the user cancelled the purchase: nothing to show
			}else if(err_code !=null){
				showDialog("出错了。\n"+err_code+"\n请尽量正确地记下本页的错误代码，\n从标题画面查询帮助。");
			}

			if ( err_code != null ) {
				Log.e( "NovelGamePurchase", err_code );
			}
			if(waitDialog!=null){
				waitDialog.dismiss();
			}
		}
	}



	@Override
	protected void onPause() {
		// Sound stops and common data is saved on every pause, so progress survives the process
		// being killed while in the background.
		SoundResource.onSuspend();
		SaveData.saveCommon();
		Resource.clearCache();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		controller.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);

		// Sound follows window focus, so a dialog or lock screen that takes focus also silences
		// it.
		if(hasFocus) {
			SoundResource.onResume();
		} else {
			SoundResource.onSuspend();
		}
	}

	@Override
	protected void onResume() {
		// Restores the static reference, since other code reaches the activity through
		// getActivity.
		myInstance = this;
		super.onResume();
		if(waitDialog !=null){
			waitDialog.dismiss();
		}
		// Sound restarts here only if the window already has focus; otherwise onWindowFocusChanged
		// starts it later.
		if(hasWindowFocus()) {
			SoundResource.onResume();
		}
		// Cleared before the dialog is shown so the thanks appears once per trip to the store.
		if(reviewFlag) {
			reviewFlag = false;
			SaveData.episodeAppendix = true;
			SaveData.saveCommon();
			showDialog("谢谢您！ \n可以从OPTION的「评分」按钮随时进行评分。");
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every result dismisses the purchase spinner, including request codes this method does
		// not handle.
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
		switch (requestCode) {
		// Request code 0 is the purchase flow: a RESPONS extra equal to "RESULT" lets billingMain
		// fetch the payment info, and any other value is passed on as an error code. A result with
		// data must carry that extra, because it is compared without a null check.
		case 0:
			Intent re = data;
			if (re != null) {
				String res = re.getStringExtra("RESPONS");
				if (res.equals("RESULT")) {
					billingMain.payInfo();
				} else {
					billingMain.payInfo_error(res);
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void onDestroy() {
		Log.d("novel", "end");
		// The controller is paused and the static instance cleared before caches, sound and the
		// container are released, so static helpers stop reaching this activity.
		controller.onPause();
		myInstance=null;
		Resource.clearCache();
		SoundResource.clear();
		SyronorContainer.close();
		super.onDestroy();
	}

	/**
	 * Posts to the main thread; onCreate must have run first so that the handler exists.
	 */
	public static void post(Runnable task){
		handler.post(task);
	}

	/**
	 * Index 0 places the view beneath the controller, because a FrameLayout draws its later
	 * children on top.
	 */
	public void addFrameView(View view) {
		layout.addView(view, 0);
	}

	public void removeFrameView(View view) {
		layout.removeView(view);
	}

	/**
	 * Callable from any thread. The toast is built inside the posted runnable with myInstance as
	 * its context, so it uses whichever instance is current when the runnable runs.
	 */
	public static void showToast(final String message) {
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(myInstance, message,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * The builder is made on the calling thread with myInstance, but the dialog is created and
	 * shown on the main thread; with no handler yet, nothing is shown.
	 */
	public static void showDialog(final String message) {
		final AlertDialog.Builder ab = new AlertDialog.Builder(myInstance);
		ab.setMessage(message);
		// ダイアログのタイトルを設定します
		ab.setTitle("");
		ab.setPositiveButton("OK", null);
		if(handler!=null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					ab.create().show();
				}
			});
		}
	}

	/**
	 * Each button saves its texture choice at once, so the choice persists even if the app is
	 * closed right after.
	 */
	public static void showLowmemoryDialog() {
		final AlertDialog.Builder ab = new AlertDialog.Builder(myInstance);
		ab.setMessage("お使いの端末はメモリ容量が少ないため、 低画質モードでの起動をおすすめします。（高画質を選ぶと、動作が固まるなど挙動が不安定になる場合があります） ");
		// ダイアログのタイトルを設定します
		ab.setTitle("");
		ab.setPositiveButton("低画質(推奨)",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SaveData.lowTexture=true;
				SaveData.saveCommon();
			}
		});
		ab.setNegativeButton("高画質",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SaveData.lowTexture=false;
				SaveData.saveCommon();
			}
		});
		if(handler!=null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					ab.create().show();
				}
			});
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, but the given runnable runs on a
	 * background thread, so it must not touch views. execute is posted to the UI thread because
	 * AsyncTask requires it to be called there. The dialog cannot be cancelled and closes only
	 * when the runnable returns.
	 */
	public void showProgress(final String message,final Runnable post) {

		AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {

				if (pd != null) {
					pd.dismiss();
				}
				pd = new ProgressDialog(NovelGameActivity.this);
				pd.setMessage(message);
				pd.setCancelable(false);
				pd.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {
					post.run();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (pd != null) {
					pd.dismiss();
				}
				pd = null;
				super.onPostExecute(result);
			}
		};
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				aTask.execute(new Void[] { null });
			}
		});
	}


	/**
	 * Shows a non-cancellable progress dialog until removeProgress is called; the work is posted,
	 * so it is safe to call from any thread.
	 */
	public void showProgress(final String message) {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (pd != null) {
					pd.dismiss();
				}
				pd = new ProgressDialog(NovelGameActivity.this);
				pd.setMessage(message);
				pd.setCancelable(false);
				pd.show();
			}
		});
	}

	/**
	 * Posted to the UI thread so it runs after any showProgress posted earlier from the same
	 * thread.
	 */
	public void removeProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pd != null) {
					pd.dismiss();
				}
				pd = null;
			}
		});
	}

	@Override
	public void onLowMemory() {
		// The memory warning is shown only in debuggable builds; the cache is always cleared.
		if(isDebug(getApplicationContext())) {
			showToast("内存不足！");
		}
		Resource.clearCache();
		super.onLowMemory();
	}

	/**
	 * Reads FLAG_DEBUGGABLE from the package's ApplicationInfo. A null context or a package that
	 * cannot be found gives false. The masked flags must equal the flag itself, so any other bits
	 * in flags do not matter.
	 */
	public static boolean isDebug(Context cont){
        boolean debug  = false;
        if(cont != null){
           PackageManager manager = cont.getPackageManager();
           ApplicationInfo applicationInfo;
           try {
              applicationInfo = manager.getApplicationInfo(cont.getPackageName(), 0);
           } catch (NameNotFoundException e) {
              return debug;
           }
           if((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
              debug = true;
           }else{
              debug = false;
           }
        }
        return debug;
     }


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				if(controller!=null) {
					controller.onBackKey();
				}
			} else if(keyCode == KeyEvent.KEYCODE_MENU) {
				if(controller!=null) {
					controller.onMenuKey();
				}
			} else if(keyCode == KeyEvent.KEYCODE_CAMERA) {
				if(controller!=null) {
					controller.onCameraKey();
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				if(controller!=null) {
					controller.onCenterKey();
				}
			} else if(keyCode == KeyEvent.KEYCODE_ENTER) {
				if(controller!=null) {
					controller.onCenterKey();
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				if(controller!=null) {
					controller.onArrowKey(IArrowKeyListener.Direction.UPKEY);
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				if(controller!=null) {
					controller.onArrowKey(IArrowKeyListener.Direction.DOWNKEY);
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if(controller!=null) {
					controller.onArrowKey(IArrowKeyListener.Direction.LEFTKEY);
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if(controller!=null) {
					controller.onArrowKey(IArrowKeyListener.Direction.RIGHTKEY);
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
    }


	/**
	 * An empty id starts billing straight away with no confirmation or spinner. "check" shows the
	 * check confirmation with an empty id. Any other id gets a store-specific confirmation, chosen
	 * by whether the package name contains "teikoku".
	 */
	public void purchase(String id) {

		if(id.equals("")){
			billingMain.start_Billing(id);
		}else if(id.equals("check")){
			buyDialog(getString(R.string.check_dialog),"");
		}else{
			if(getPackageName().contains("teikoku")){
				buyDialog(getString(R.string.teikoku_dialog),id);
			}else{
				buyDialog(getString(R.string.gplay_dialog),id);
			}
		}
	}

	/**
	 * Positive starts billing behind a new spinner, which the billing callbacks or the next resume
	 * or result dismiss. Neutral opens the legal-notice webview only while touch input is enabled.
	 * While it is open, touch and key input are switched off and the ad is hidden; closing it
	 * restores both and shows the ad again only if one was hidden.
	 */
	public void buyDialog(String message,final String id) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad
				.setTitle("確認")
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton("進む", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("","开始购买"+id);
						waitDialog = new ProgressDialog(NovelGameActivity.this);
						waitDialog.setMessage("网络连接中...");
						waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waitDialog.show();
						if(id !=null)
							Log.d("NovelGameActivity:buyDialog",id);
						billingMain.start_Billing(id);

					}
				})
				.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setNeutralButton("特商法", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(controller.touchOperate) {
							AsctUtil	asct=new AsctUtil(NovelGameActivity.getActivity());
							asct.checkAndShowWebview();

							controller.touchOperate = false;
							controller.keyOperate = false;
							final boolean flag= removeSyronorAd();
							asct.setOnCloseWebview(new Runnable() {
								@Override
								public void run() {
									controller.touchOperate = true;
									controller.keyOperate = true;
									if(flag){
										showSyronorAd();
									}
								}
							});
						}
					}
				})
				.create()
		;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad.show();
			}
		});
	}

	/**
	 * Opens the news page in a browser after the user confirms; cancelling does nothing.
	 */
	public void webDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad
				.setTitle("お知らせページへ")
				.setCancelable(false)
				.setMessage("ブラウザを起動し、『トガビトノセンリツ』のオンラインページに移動します。『移動する』ボタンをタップして、更なる『トガビト』のオンラインコンテンツをお楽しみください！ ")
				.setPositiveButton("移動する", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Uri uri = Uri.parse("http://game-links.example/link/togabito.php?t=sp ");
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						// Marked as a new task, so the browser opens in its own task rather than
						// this game's.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);

					}
				})
				.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
		;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad.show();
			}
		});
	}

	/**
	 * Shown only when the package name contains neither "teikoku" nor "ausp". Accepting saves the
	 * unlock and review flags before leaving for the store, and sets reviewFlag so onResume thanks
	 * the user on return.
	 */
	public void reviewDialog() {
		if(getPackageName().indexOf("teikoku")<0 && getPackageName().indexOf("ausp")<0) {
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad
					.setTitle("进行评分")
					.setCancelable(false)
					.setMessage("要在市场对本游戏进行评分吗？\n您的意见与感想能帮助我们做出\n更好的作品！")
					.setPositiveButton("进行评分", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reviewFlag = true;
							SaveData.episodeAppendix = true;
							SaveData.reviewCheck = true;
							SaveData.saveCommon();
							goReview();
						}
					})
					.setNegativeButton("先不评分", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ad.show();
				}
			});
		}
	}

	/**
	 * Opens this package's store page through the market scheme; getActivity must be non-null,
	 * which holds while this instance is live.
	 */
	public void goReview () {
		Uri uri =
				Uri.parse("market://details?id=" + getActivity().getPackageName());
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Confirming opens the survey page in a browser through goEnquete.
	 */
	public void enqueteDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad
				.setTitle("请协助调查问卷！")
				.setCancelable(false)
				.setMessage("感谢协助！调查问卷可写出对本篇及追加课金DLC的感想。选择「ＯＫ」将跳到调查问卷页面（将打开浏览器） ")
				.setPositiveButton("ＯＫ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						goEnquete();

					}
				})
				.setNegativeButton("返回", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
		;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ad.show();
			}
		});
	}

	public void goEnquete () {
		Uri uri =
				Uri.parse("http://www.studio.example/sp/games/brco/ja/sp_pc/enqu.html?enqu_id=eq0004 ");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Null before the first onCreate and after onDestroy.
	 */
	public static NovelGameActivity getActivity() {
		return myInstance;
	}

	public static Context getContext() {
		return context;
	}

	public static enum Market {
		Google,
		Teikoku,
		Ausp,
	}

	/**
	 * Both branches assign Market.Google, so every package name, including the teikoku and ausp
	 * variants, yields Google here.
	 */
	public static Market getMarket() {
		String packageName=getContext().getPackageName();

		Market market = Market.Google;
		if(packageName.equals(GPLAY_PACKAGE_NAME)){
			market =Market.Google;
		} else {
			market =Market.Google;
		}
		return market;
	}

	/**
	 * Variant checks read from the package name, as purchase and reviewDialog do; none holds for
	 * syronor.kurocoma. A premium variant has every extra unlocked at the splash.
	 */
	public static boolean isPremium() {
		return getContext().getPackageName().contains("premium");
	}

	/**
	 * Substring checks on the package name: for example "syronor.kurocoma.ausp" makes isAusp true,
	 * and "syronor.kurocoma" satisfies neither check.
	 */
	public static boolean isSugotoku() {
		return getContext().getPackageName().contains("sugotoku");
	}

	public static boolean isAusp() {
		return getContext().getPackageName().contains("ausp");
	}


	/**
	 * Reads versionName from the installed package through the live activity's package manager.
	 */
	public static String getVersionString() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}

	/**
	 * Reads the "appID" entry from the application's manifest meta-data, which GET_META_DATA loads
	 * into info.metaData.
	 */
	public String getAppIdString() {
		ApplicationInfo info = null;
		try {
			info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return info.metaData.getString("appID");
	}

	/**
	 * The dialog is built and shown on the UI thread. The share link carries the app id and the
	 * end value, and both the tweet text and the link are URL-encoded in UTF-8, so spaces become
	 * "+". The tweet page is opened from the application context, which is why the intent needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public void twitterDialog(final String adMessage, final String title, final String dialogMessage,
	                          final String end) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder ab = new AlertDialog.Builder(NovelGameActivity.this);
				ab.setTitle(title);
				ab.setMessage(dialogMessage);
				ab.setNegativeButton("返回", null);
				ab.setPositiveButton("推特", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = "http://game-links.example/link/sns.php?app_code=" + getAppIdString()
								+ "&platform=tw&end=" + end;
						String param = adMessage + " #dmlc_studio";
						try {
							param = URLEncoder.encode(param, "UTF-8");
							url = URLEncoder.encode(url, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						Uri uri = Uri.parse("http://twitter.com/intent/tweet?text=" + param + "&url=" + url);
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						NovelGameActivity.getContext().startActivity(i);
					}
				});
				ab.setCancelable(false);
				AlertDialog ad = ab.create();
				ad.show();
			}
		});
	}

	/**
	 * Works like twitterDialog, but the share button hands over to postFacebook, passing an empty
	 * string as its first argument.
	 */
	public void facebookDialog(final String adMessage, final String title,
	                           String dialogMessage, final String end) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder ab = new AlertDialog.Builder(NovelGameActivity.this);
				ab.setTitle(title);
				ab.setMessage(dialogMessage);
				ab.setNegativeButton("返回", null);
				ab.setPositiveButton("分享", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						postFacebook("", adMessage, end);
					}
				});
				ab.setCancelable(false);
				AlertDialog ad = ab.create();
				ad.show();
			}
		});
	}

	/**
	 * Builds a feed-dialog URI whose link, caption and description are URL-encoded here, while the
	 * picture and redirect values are given already percent-encoded. The app id comes from
	 * applicationId, and the page is opened with FLAG_ACTIVITY_NEW_TASK.
	 */
	private void postFacebook(final String message, final String adMessage,final String end) {
		String url = "http://game-links.example/link/sns.php?app_code=" + getAppIdString() +
				"&platform=fb&end=" + end;
		String param = adMessage + " #DMLC";
		String descript= "告白＝爆死！？　お馬鹿な高校生が恋と超常現象に四苦八苦する、爆笑大長編！";
		try {
			param = URLEncoder.encode(param, "UTF-8");
			url = URLEncoder.encode(url, "UTF-8");
			descript=URLEncoder.encode(descript, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String pict="http%3a%2f%2fwww%2estudio%2eexample%2fsp%2fgames%2fdmlc%2fja%2fimg%2f512%2epng";

		Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id="+applicationId+
				"&link="+url+"&picture="+pict+"&description="+descript+"&caption="+param+
				"&redirect_uri=http%3a%2f%2fwww%2estudio%2eexample%2fsp%2fgames%2fdmlc%2fja%2fshare%2ehtml");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
