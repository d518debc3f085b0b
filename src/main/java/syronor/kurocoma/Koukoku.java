/*
 * Bridges the game to a billing library through one shared instance. Initialize stores the
 * activity and view controller, builds the billing object and registers an anonymous callback on
 * it. The static entry points start a restore, a purchase or a confirmation dialog through that
 * billing object, so Initialize must run before them. When billing succeeds or its screen closes,
 * checkPurchase rebuilds the unlock flags in SaveData from the entitled item set, saves them and,
 * if any listed item is owned, notifies the controller on the UI thread. updatePurchase does the
 * same rebuild without notifying and also records the item list.
 */
package syronor.kurocoma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import game.kemco.billing.KemcoBilling;
import game.kemco.billing.KemcoBilling.KemcoBillingCallback;
import game.kemco.eula2.ConsentActivity;
import jp.syronor.sendmail.SendMail;

import java.util.HashSet;
import java.util.Iterator;

import syronor.kurocoma.object.SaveData;

public class Koukoku implements KemcoBillingCallback
{
	/**
	 * Shared instance, created lazily by both Initialize and getInstance; the billing and purchase
	 * methods reach their state through it.
	 */
	static private Koukoku instance = null;

	private KemcoBilling billing;
	private KemcoBillingCallback callback;

	private Activity activity;

	private ProgressDialog waitDialog;
	private ViewController controller;

	private Koukoku()
	{
	}
	/**
	 * Each call replaces the controller, activity, billing object and callback, so the most recent
	 * activity is the one used.
	 */
	public static Koukoku Initialize(NovelGameActivity activity ,ViewController controller)
	{
		if (instance == null)
		{
			instance = new Koukoku();
		}
		instance.getInstance().controller = controller;

		instance.getInstance().activity = activity;

		instance.getInstance().billing = new KemcoBilling(activity, 0,0,false,false);

		// This anonymous callback, not the class's own overrides, is the one handed to setCallback
		// below. Success and close both lead to checkPurchase, while failure is ignored.
		instance.getInstance().callback = new KemcoBillingCallback()
		{
			@Override
			public void onBillingSuccess(String itemCode)
			{
				Log.d("callback", "onBillingSuccess");
				instance.checkPurchase();

			}


			@Override
			public void onBillingFailed(String message)
			{
			}

			@Override
			public void onBillingStart()
			{
				Log.d("callback", "onBillingStart");
			}

			public void onClose()
			{
				instance.checkPurchase();
			}
			
		};
		
		instance.getInstance().billing.setCallback(instance.getInstance().callback);
		return(instance);
	}
	public static Koukoku getInstance()
	{
		if (instance == null)
		{
			instance = new Koukoku();
		}
		return(instance);
	}



	public static void showSyronorAd()
	{
	}

	public static void onResume()
	{
	}
	
	public boolean isSyronorAd()
	{
		return (false);
	}
	
	public static void prapori()
	{
		// インフォメーションダイアログを表示する
		ConsentActivity.showchoiceDialogView(NovelGameActivity.getActivity());
	}
	public static boolean isDebug(Context con)
	{
		return(NovelGameActivity.isDebug(con));
	}

	public static void goEnquete(Activity act)
	{
	}
	public static void enqueteDialog(Activity act)
	{
	}
	public static void toiDialog()
	{
		SendMail.otoiawase(NovelGameActivity.getActivity(), NovelGameActivity.getActivity().getAppIdString(), null);
	}

	/**
	 * Needs Initialize to have run first, since until then billing is null and this call throws.
	 */
	public static void startRestore()// 起動時のレストア
	{
		instance.getInstance().billing.requestRestoreAppStart();
	}
	public static void startBilling(String itemcode)
	{
		// An empty item code asks for a restore instead of a purchase.
		if( "".equals(itemcode))
		{
			instance.getInstance().billing.requestRestore();
		}
		else
		{
			instance.getInstance().billing.requestBilling(new String[]{itemcode});
		}
	}
	public static boolean removeSyronorAd()
	{
		NovelGameActivity.getActivity();
		return(false);
	}
	public static void updatePurchase(Activity activity)
	{
		// Every flag is cleared first, so an item no longer entitled becomes locked again. The
		// all-items code then sets all five episodes but not activate.
		HashSet<String> entitledItems = KemcoBilling.getEntitledItem(activity);

		// セーブデータに保存
		// チェックを付ける
		SaveData.activate= false;
		SaveData.episode01=false;
		SaveData.episode02=false;
		SaveData.episode03=false;
		SaveData.episode04=false;
		SaveData.episode05=false;

		if(entitledItems.contains("kemcoit00720000"))
		{
			SaveData.activate=true;
		}
		if(entitledItems.contains("kemcoit00720001"))
		{
			SaveData.episode01=true;
		}
		if(entitledItems.contains("kemcoit00720002"))
		{
			SaveData.episode02=true;
		}
		if(entitledItems.contains("kemcoit00720003"))
		{
			SaveData.episode03=true;
		}
		if(entitledItems.contains("kemcoit00720004"))
		{
			SaveData.episode04=true;
		}
		if(entitledItems.contains("kemcoit00720005"))
		{
			SaveData.episode05=true;
		}
		if(entitledItems.contains("kemcoit00720006"))// 全部盛り
		{
			SaveData.episode01 = true;
			SaveData.episode02 = true;
			SaveData.episode03 = true;
			SaveData.episode04 = true;
			SaveData.episode05 = true;
		}
		// Joins the non-empty codes in set iteration order with a trailing comma: the set {A, B}
		// gives "A,B," and an empty set gives an empty string.
		String cont = "";
		Iterator itr = entitledItems.iterator();
		while(itr.hasNext())
		{
			String n = (String)itr.next();
			if(n.equals("")==false)
			{
				cont = cont + n + ",";
			}
		}
		SaveData.dlResponse = cont;
		// Unlike checkPurchase, this path stores dlResponse and saves with saveItem on the given
		// activity.
		SaveData.saveItem(activity);
	}
	private void checkPurchase()
	{
	    // The flags are cleared just below, so each entitled item finds its flag false and sets
	    // this; it ends true whenever any of the seven listed codes is owned.
	    boolean maj = false;

	    HashSet<String> entitledItems = KemcoBilling.getEntitledItem(NovelGameActivity.getContext());

		// セーブデータに保存
		// チェックを付ける
		SaveData.activate=false;
		SaveData.episode01=false;
		SaveData.episode02=false;
		SaveData.episode03=false;
		SaveData.episode04=false;
		SaveData.episode05=false;
		if(entitledItems.contains("kemcoit00720000"))
		{
			if(SaveData.activate==false)
			{
				maj = true;
			}
			SaveData.activate=true;
		}
		if(entitledItems.contains("kemcoit00720001"))
		{

			if(SaveData.episode01==false)
			{
				maj = true;
			}
			SaveData.episode01=true;
		}
		if(entitledItems.contains("kemcoit00720002"))
		{
			if(SaveData.episode02==false)
			{
				maj = true;
			}
			SaveData.episode02=true;
		}
		if(entitledItems.contains("kemcoit00720003"))
		{
			if(SaveData.episode03==false)
			{
				maj = true;
			}
			SaveData.episode03=true;
		}
		if(entitledItems.contains("kemcoit00720004"))
		{
			if(SaveData.episode04==false)
			{
				maj = true;
			}
			SaveData.episode04=true;
		}
		if(entitledItems.contains("kemcoit00720005"))
		{
			if(SaveData.episode05==false)
			{
				maj = true;
			}
			SaveData.episode05=true;
		}
		if(entitledItems.contains("kemcoit00720006"))// 全部盛り
		{
			if(SaveData.episode05==false)
			{
				maj = true;
			}

			SaveData.episode01 = true;
			SaveData.episode02 = true;
			SaveData.episode03 = true;
			SaveData.episode04 = true;
			SaveData.episode05 = true;
		}

		SaveData.saveCommon();
		if(maj)
		{
			// The controller is notified on the activity's UI thread.
			instance.getInstance().activity.runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					instance.getInstance().controller.onPurchaseStateChanged();
				}
			});
		}

		// Dismissed only when a wait dialog has been set.
		if(instance.getInstance().waitDialog != null)
		{
			instance.getInstance().waitDialog.dismiss();
		}
	}
	private void te(String mess)
	{

	}

	public static void purchase(String itemCode)
	{
		// Expects a non-null code. An empty code restores, "check" opens a dialog with an empty
		// item code, and any other code opens a buy dialog whose title string depends on the
		// package name.
		if(itemCode.equals(""))
		{
			instance.getInstance().billing.requestRestore();// レストアの場合
		}
		else if(itemCode.equals("check"))
		{
			String tit = NovelGameActivity.getContext().getString(R.string.check_dialog);
			NovelGameActivity.getActivity().buyDialog(tit ,"");
		}
		else
		{
			String pk = NovelGameActivity.getContext().getPackageName();

			if(pk.contains("teikoku"))// 帝国版
			{
				String tit = NovelGameActivity.getContext().getString(R.string.teikoku_dialog);
				NovelGameActivity.getActivity().buyDialog(tit ,itemCode);
			}
			else
			{
				String tit = NovelGameActivity.getContext().getString(R.string.gplay_dialog);
				NovelGameActivity.getActivity().buyDialog(tit ,itemCode);
			}
		}
	}
	public void createBillingMain()
	{
	}
	@Override
	public void onBillingStart()
	{
	}

	@Override
	public void onBillingSuccess(String message)
	{
		checkPurchase();
		// 正常に終了した

	}

	@Override
	public void onBillingFailed(String message)
	{
	}
	/**
	 * These are the same codes that checkPurchase and updatePurchase compare as literals.
	 */
	public static final String ITEM_ACTIVATE = "kemcoit00720000";
	public static final String ITEM_EXTRA1 = "kemcoit00720001";
	public static final String ITEM_EXTRA2 = "kemcoit00720002";
	public static final String ITEM_EXTRA3 = "kemcoit00720003";
	public static final String ITEM_EXTRA4 = "kemcoit00720004";
	public static final String ITEM_EXTRA5 = "kemcoit00720005";
	public static final String ITEM_EXTRA_ALL = "kemcoit00720006";

	@Override
	public void onClose()
	{
	}
}
