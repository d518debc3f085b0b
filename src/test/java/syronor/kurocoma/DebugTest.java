package syronor.kurocoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import syronor.kurocoma.model.MainModel;
import syronor.kurocoma.model.TitleModel;
import syronor.kurocoma.object.FlagManager;

/** Job 16: debug builds run a script file from a VIEW intent and open the console on the camera key. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

	/** Marks the installed application debuggable or not, as its build would. */
	private static void debuggable(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo a = app.getApplicationInfo();
		ApplicationInfo b = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		for (ApplicationInfo i : new ApplicationInfo[] { a, b }) {
			i.flags = on ? i.flags | ApplicationInfo.FLAG_DEBUGGABLE : i.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
		}
	}

	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void scriptIntentAndConsole() throws Exception {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "debug.txt");
		FileWriter w = new FileWriter(f);
		w.write("#ImgBack(4)\n#MesSta()\n#MesName()\nDebug line.\n#MesEnd()\n");
		w.close();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		// the game is on top (singleTop): the intent comes to onNewIntent
		p.getActivity().onNewIntent(view);
		p.frames(5);
		assertTrue(p.scene() instanceof TitleModel);

		debuggable(true);
		p.getActivity().onNewIntent(view);
		p.frames(5);
		assertTrue(p.scene() instanceof MainModel);
		assertNotNull(p.find("background/bg_04"));

		debuggable(false);
		p.key("camera");
		assertNull(p.openDialog());

		debuggable(true);
		p.key("camera");
		assertNotNull(p.openDialog());
		editText(p.openDialog().getWindow().getDecorView()).setText("#ImgBack(6)");
		p.dialog("positive");
		p.frames(3);
		assertNotNull(p.find("background/bg_06"));

		// a file that is not there: an empty script, whose first line is reported
		p.getActivity().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(f.getParent(), "missing.txt"))));
		p.frames(5);
		assertEquals("剧本错误：1行附近", ShadowToast.getTextOfLatestToast());
	}
}
