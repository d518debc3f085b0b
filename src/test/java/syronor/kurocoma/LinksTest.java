package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.OptionModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.FlagManager;
import syronor.kurocoma.object.FlagManager.FlagType;
import syronor.kurocoma.object.SaveData;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Job 15: contact mail from the title; a bad end's sharing (Twitter, Facebook) and the browser
	 * with the encoded text and the app id; the options screen's review, whose market visit saves
	 * the appendix and thanks on return.
	 */
	@Test
	public void outsideLinks() {
		FlagManager.clear();
		Phone phone = new Phone();
		phone.frames(200);
		NovelGameActivity a = phone.getActivity();
		phone.tap(870, 40); // contact
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("kurocoma"));

		// bad end 1 again, from the ending list (GALLERY, one step up the drum)
		FlagManager.set(FlagType.GLOBAL, 21, true);
		phone.key("up");
		phone.frames(20);
		phone.key("center");
		phone.frames(40);
		phone.tap(45, 500);
		phone.frames(30);
		assertTrue(phone.scene() instanceof MainModel);
		assertEquals("分享本次的惨叫", PurchaseTest.title(phone));
		phone.dialog("positive");
		String share = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(share, share.contains("caption=" + Uri.encode("我迎来了第1号惨叫结局！黑暗吞没了我。")));
		assertTrue(share, share.contains("app_code%3Dkurocoma%26platform%3Dfb%26end%3D1"));
		assertEquals("将本次的惨叫发推特", PurchaseTest.title(phone));
		phone.dialog("positive");
		String tweet = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(tweet, tweet.startsWith("http://twitter.com/intent/tweet?text=" + Uri.encode("我迎来了第1号")));
		assertTrue(tweet, tweet.contains("app_code%3Dkurocoma%26platform%3Dtw%26end%3D1"));
		next(phone);
		phone.frames(60);
		phone.key("back");
		phone.frames(40);
		assertTrue(phone.scene() instanceof TitleModel);

		for (int i = 0; i < 3; i++) {
			phone.key("down");
			phone.frames(20);
		}
		phone.key("center");
		phone.frames(40);
		assertTrue(phone.scene() instanceof OptionModel);
		phone.tap(850, 45); // review
		assertEquals("进行评分", PurchaseTest.title(phone));
		phone.dialog("positive");
		assertEquals("market://details?id=syronor.kurocoma", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(SaveData.reviewCheck);
		phone.pause();
		phone.resume();
		assertTrue(a.getSharedPreferences("DMLC", 0).getBoolean("EPISODE_APPENDIX", false));
		assertTrue(shadowOf((AlertDialog) phone.openDialog()).getMessage().toString().startsWith("谢谢您！"));
	}

	/** Two taps: the first shows the whole message, the second goes on. */
	private static void next(Phone phone) {
		phone.frames(30);
		phone.tap(480, 320);
		phone.frames(10);
		phone.tap(480, 320);
		phone.frames(10);
	}
}
