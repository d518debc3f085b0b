package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.OptionModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.SaveData;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	private static final String SCRIPT = "#SNSOpen(1,惨叫&测试,7)\n#MesSta()\n#MesName()\nOne.\n#MesEnd()\n"
			+ "#SNSOpen(3,惨叫&测试,7)\n#MesSta()\n#MesName()\nTwo.\n#MesEnd()\n"
			+ "#Ret(2)\n#MesSta()\n#MesName()\nThree.\n#MesEnd()\n#End()\n";

	/**
	 * Job 15: contact mail from the title; a scenario's #SNSOpen (Twitter, Facebook) and the
	 * browser with the encoded text and the app id; its #Ret(2) review, whose market visit saves
	 * the appendix and thanks on return; the options screen's review button.
	 */
	@Test
	public void outsideLinks() throws Exception {
		Phone phone = new Phone();
		phone.frames(200);
		final NovelGameActivity a = phone.getActivity();
		phone.tap(870, 40); // contact
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("kurocoma"));

		final File file = new File(a.getFilesDir(), "links.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(SCRIPT.getBytes(StandardCharsets.UTF_8));
		}
		// the scenario runs in a MainModel, started as NovelGameActivity.debugScript starts a file
		final ViewController c = phone.getController();
		c.addTask(c.new SimpleTask(0) {
			@Override
			public void run(Object self) {
				MainModel m = new MainModel(a, c);
				m.jump(file.getAbsolutePath(), "");
				c.changeScene(m, true);
			}
		});
		phone.frames(40);
		assertTrue(phone.scene() instanceof MainModel);
		assertEquals("将本次的惨叫发推特", title(phone));
		phone.dialog("positive");
		String tweet = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(tweet, tweet.startsWith("http://twitter.com/intent/tweet?text=%E6%83%A8%E5%8F%AB%26"));
		assertTrue(tweet, tweet.contains("app_code%3Dkurocoma%26platform%3Dtw%26end%3D7"));
		next(phone);
		assertEquals("分享本次的惨叫", title(phone));
		phone.dialog("positive");
		String share = shadowOf(a).getNextStartedActivity().getDataString();
		assertTrue(share, share.contains("caption=%E6%83%A8%E5%8F%AB%26"));
		assertTrue(share, share.contains("app_code%3Dkurocoma%26platform%3Dfb%26end%3D7"));

		next(phone);
		assertEquals("进行评分", title(phone));
		phone.dialog("positive");
		assertEquals("market://details?id=syronor.kurocoma", shadowOf(a).getNextStartedActivity().getDataString());
		Instrumentation in = ShadowInstrumentation.getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		phone.frames(2);
		assertTrue(a.getSharedPreferences("DMLC", 0).getBoolean("EPISODE_APPENDIX", false));
		assertTrue(shadowOf((AlertDialog) phone.openDialog()).getMessage().toString().startsWith("谢谢您！"));
		phone.dialog("positive");

		next(phone);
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
		assertEquals("进行评分", title(phone));
		phone.dialog("positive");
		assertEquals("market://details?id=syronor.kurocoma", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(SaveData.reviewCheck);
	}

	/** Two taps: the first shows the whole message, the second goes on. */
	private static void next(Phone phone) {
		phone.frames(30);
		phone.tap(480, 320);
		phone.frames(10);
		phone.tap(480, 320);
		phone.frames(10);
	}

	private static String title(Phone phone) {
		AlertDialog d = (AlertDialog) phone.openDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}
}
