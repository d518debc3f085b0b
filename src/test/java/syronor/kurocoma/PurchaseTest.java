/*
 * Checks the purchase paths: the buy dialog from the title, the billing callbacks item_Get and
 * biillingError called directly on the activity's billingMain, and onActivityResult with unpaid
 * store answers. Results are read from SaveData's flags, the "DMLC" preferences, toasts, the open
 * dialog and whether the title still shows its buy button, menu6_1. title() reads the open
 * dialog's title and is also used by other test classes.
 */
package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.SaveData;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Job 14 from the title: the buy dialog; 特商法 turns input and the ad off until the legal page
	 * closes; 閉じる; 進む meets the store's unpaid answer and nothing unlocks; a paid answer then
	 * sets and saves the flag and the buy button goes.
	 */
	@Test
	public void buyMainStoryFromTitle() {
		Phone phone = new Phone();
		phone.frames(200);
		assertTrue(phone.scene() instanceof TitleModel);
		ViewController c = phone.getController();

		// (820, 145) is the title's buy button; its dialog has positive, negative and neutral
		// answers, and the neutral one leads to the legal page.
		phone.tap(820, 145);
		assertEquals("確認", title(phone));
		phone.dialog("neutral");
		assertEquals("特定商取引法に基づく表記", title(phone));
		// While the legal page is open, touch input, key input and the ad are all off; back closes
		// the page and turns all three on again.
		assertFalse(c.touchOperate || c.keyOperate || adShowing(phone));
		phone.key("back");
		assertNull(phone.openDialog());
		assertTrue(c.touchOperate && c.keyOperate && adShowing(phone));

		phone.frames(6);
		phone.tap(820, 145);
		phone.dialog("negative");
		assertNull(phone.openDialog());

		phone.frames(6);
		phone.tap(820, 145);
		phone.dialog("positive");
		// With the store unpaid, a positive answer only shows the no-update toast; the flag stays
		// false and the buy button stays.
		phone.frames(2);
		assertEquals("购入情报无更新", ShadowToast.getTextOfLatestToast());
		assertNull(phone.openDialog());
		assertFalse(SaveData.activate);
		assertNotNull(phone.find("menu6_1"));

		// A paid answer is delivered by calling item_Get with the activate id; it must save
		// ACTIVATE and remove the buy button within two frames.
		phone.getActivity().billingMain.item_Get(0, new String[] { NovelGameActivity.ITEM_ACTIVATE },
				NovelGameActivity.ITEM_ACTIVATE, null);
		phone.frames(2);
		assertTrue(prefs().getBoolean("ACTIVATE", false));
		assertNull(phone.find("menu6_1"));
	}

	/** ig: each product id sets its own flag, EXTRA_ALL the five episodes; each is saved. */
	@Test
	public void paidAnswerSetsTheFlagsOfItsItems() {
		Phone phone = new Phone();
		// ids and keys match by index for the first six entries; the seventh, EXTRA_ALL, has no
		// key of its own.
		String[] ids = { NovelGameActivity.ITEM_ACTIVATE, NovelGameActivity.ITEM_EXTRA1,
				NovelGameActivity.ITEM_EXTRA2, NovelGameActivity.ITEM_EXTRA3, NovelGameActivity.ITEM_EXTRA4,
				NovelGameActivity.ITEM_EXTRA5, NovelGameActivity.ITEM_EXTRA_ALL };
		String[] keys = { "ACTIVATE", "EPISODE_01", "EPISODE_02", "EPISODE_03", "EPISODE_04", "EPISODE_05" };
		for (int i = 0; i < ids.length; i++) {
			// The preferences keep values from earlier passes. After pass 0, ACTIVATE is saved
			// true, yet pass 1 expects it false, so this holds only if each save writes all six
			// fields, which are reset here.
			SaveData.activate = SaveData.episode01 = SaveData.episode02 = SaveData.episode03 = false;
			SaveData.episode04 = SaveData.episode05 = false;
			phone.getActivity().billingMain.item_Get(0, new String[] { ids[i] }, ids[i], null);
			for (int k = 0; k < keys.length; k++) {
				// Worked: i = 6 expects EPISODE_01 to 05 true and ACTIVATE false; i = 2 expects
				// only EPISODE_02. The default !expected makes a missing key fail.
				boolean expected = k == i || (i == 6 && k > 0);
				assertEquals(ids[i] + " " + keys[k], expected, prefs().getBoolean(keys[k], !expected));
			}
			// DL_RES must hold the id of the item just received.
			assertEquals(ids[i], prefs().getString("DL_RES", null));
		}
	}

	/** be: each store code shows its message; a cancel and a null code show nothing. */
	@Test
	public void storeErrorsShowTheirMessages() {
		Phone phone = new Phone();
		// Each pair is a store code and a piece of the message its dialog must contain.
		String[][] cases = { { "NOTACCESS", "无法通信" }, { "TIMEOUT", "(TO)" }, { "ACCESSERROR", "发生通信错误。" },
				{ "SUSPENSION", "处理中断" }, { "ERR2", "发生服务器错误" }, { "BILLINGERROR_NOTSUPPORTED", "版本过低" },
				{ "BILLINGERROR_RESULT_SERVICE_UNAVAILABLE", "市场服务器" },
				{ "BILLINGERROR_RESULT_BILLING_UNAVAILABLE", "(BRBU)" },
				{ "BILLINGERROR_RESULT_ITEM_UNAVAILABLE", "(BRIU)" },
				{ "BILLINGERROR_RESULT_DEVELOPER_ERROR", "(BRDE)" }, { "BILLINGERRORNOT_SERVER", "BS)" },
				{ "BILLINGERROR_RESULT_ERROR", "预料外" }, { "BILLINGERROR_NOTREPUEST", "(BN)" },
				{ "BILLINGERROR_ITEM_ALREADY_OWNED", "(BIAO)" }, { "BILLINGERROR_ITEM_NOT_OWNED", "(BINO)" },
				{ "BILLINGERROR_VERIFICATION_FAILED", "(BVF)" }, { "ERR4", "出错了。\nERR4\n" } };
		for (String[] c : cases) {
			phone.getActivity().billingMain.biillingError(c[0]);
			phone.frames(1);
			AlertDialog d = (AlertDialog) phone.openDialog();
			assertTrue(c[0], shadowOf(d).getMessage().toString().contains(c[1]));
			// Dismissing each dialog keeps openDialog from returning the previous case's dialog.
			d.dismiss();
		}
		// Only NOTPAY shows a toast; the cancel and the null code show neither a toast nor a
		// dialog, so the count rises by exactly one.
		int toasts = ShadowToast.shownToastCount();
		phone.getActivity().billingMain.biillingError("NOTPAY");
		phone.frames(1);
		assertEquals("购入情报无更新", ShadowToast.getTextOfLatestToast());
		phone.getActivity().billingMain.biillingError("BILLINGERROR_USER_CANCELED");
		phone.getActivity().billingMain.biillingError(null);
		phone.frames(1);
		assertNull(phone.openDialog());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/**
	 * The unpaid store unlocks nothing on any of its paths: a restore, and the store screen's
	 * results (finished, an error code, no intent); the title keeps its buy button.
	 */
	@Test
	public void unpaidStoreUnlocksNothing() {
		Phone phone = new Phone();
		phone.frames(200);
		NovelGameActivity a = phone.getActivity();
		// purchase("") is the restore path, which with the store unpaid only shows a toast.
		a.purchase("");
		phone.frames(1);
		assertEquals("购买情报无更新", ShadowToast.getTextOfLatestToast());
		// The three store-screen results are finished, an error code, and a cancel with no intent;
		// none of them may unlock an item.
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONS", "RESULT"));
		a.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("RESPONS", "NOTPAY"));
		a.onActivityResult(0, Activity.RESULT_CANCELED, null);
		phone.frames(2);
		assertFalse(SaveData.activate || SaveData.episode01 || SaveData.episode02 || SaveData.episode03
				|| SaveData.episode04 || SaveData.episode05);
		assertFalse(prefs().getBoolean("ACTIVATE", false));
		assertNotNull(phone.find("menu6_1"));
	}

	/**
	 * Returns null when no dialog is open, so callers can compare titles without a failed cast.
	 */
	static String title(Phone phone) {
		AlertDialog d = (AlertDialog) phone.openDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DMLC", 0);
	}

	/**
	 * Looks for the ad as a TextView reading AD among the direct children of the content view; if
	 * there is none, the ad counts as hidden.
	 */
	private static boolean adShowing(Phone phone) {
		ViewGroup content = phone.getActivity().findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof TextView && "AD".contentEquals(((TextView) v).getText())) {
				return v.isShown();
			}
		}
		return false;
	}
}
