package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import syronor.kurocoma.model.DialogModel;
import syronor.kurocoma.model.ExtraModel;
import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.object.FlagManager;

@RunWith(RobolectricTestRunner.class)
public class ExtraTest {

	/**
	 * Job 11 from the title's EXTRA (global flag 20 set): five locked rows; a locked episode's
	 * 購入 asks, then meets the store's unpaid answer and stays locked; まとめ買い offers the bulk
	 * buy; the survey button opens its dialog and the browser; a paid answer unlocks the episode,
	 * whose 読む runs its script.
	 */
	@Test
	public void extraStories() {
		RuntimeEnvironment.getApplication().getSharedPreferences("DMLC", 0).edit().putInt("GLOBAL_NUM", 1)
				.putInt("GLOBAL_KEY_0", 20).putBoolean("GLOBAL_VALUE_0", true).commit();
		Phone phone = new Phone();
		phone.frames(200);
		phone.key("up");
		phone.frames(20);
		phone.key("up");
		phone.frames(20);
		phone.key("center");
		phone.frames(40);
		assertTrue(phone.scene() instanceof ExtraModel);
		assertEquals(5, locks(phone));

		phone.tap(100, 300); // 調書３
		phone.frames(6);
		phone.tap(680, 570); // 購入
		phone.frames(6);
		assertTrue(phone.chain().get(phone.chain().size() - 1) instanceof DialogModel);
		phone.tap(320, 352); // yes
		phone.dialog("positive"); // 進む
		phone.frames(6);
		assertEquals("购入情报无更新", ShadowToast.getTextOfLatestToast());
		assertEquals(5, locks(phone));
		assertNotNull(phone.find("購入"));

		phone.tap(580, 55); // まとめ買い
		assertEquals("まとめ買いへようこそ！", shadowOf((AlertDialog) phone.openDialog()).getTitle());
		phone.dialog("positive");
		assertEquals("確認", shadowOf((AlertDialog) phone.openDialog()).getTitle());
		phone.dialog("negative");

		phone.frames(6);
		phone.tap(840, 120); // survey
		assertEquals("请协助调查问卷！", shadowOf((AlertDialog) phone.openDialog()).getTitle());
		phone.dialog("positive");
		Intent browser = shadowOf(phone.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().contains("enqu.html?enqu_id=eq0004"));

		// a paid answer for episode 3; the window gets its focus back as the wait dialog goes
		phone.getActivity().billingMain.item_Get(0, new String[] { NovelGameActivity.ITEM_EXTRA3 },
				NovelGameActivity.ITEM_EXTRA3, null);
		phone.getActivity().onWindowFocusChanged(true);
		phone.frames(6);
		assertEquals(4, locks(phone));
		assertNotNull(phone.find("読む"));
		phone.tap(680, 570);
		phone.frames(160);
		assertTrue(phone.scene() instanceof MainModel);
		phone.frames(60);
		assertTrue(phone.screen().contains("Extra story 3."));
	}

	/** The flags are static: flag 20 must not reach the next test. */
	@After
	public void clearFlags() {
		FlagManager.clear();
	}

	private static int locks(Phone phone) {
		int n = 0;
		for (Sprite s : phone.scene().getChildren()) {
			if (s.isVisible() && s.getTexture() != null && "q02".equals(s.getTexture().path)) {
				n++;
			}
		}
		return n;
	}
}
