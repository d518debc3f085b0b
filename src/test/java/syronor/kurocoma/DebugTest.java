package syronor.kurocoma;

import static org.junit.Assert.*;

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

	/** A debug build that runs script from the title, as a VIEW intent of its file. */
	static Phone play(String script) throws Exception {
		FlagManager.clear();
		Phone p = new Phone();
		p.frames(200);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "play.txt");
		FileWriter w = new FileWriter(f);
		w.write(script);
		w.close();
		p.debuggable(true);
		p.open(f.getPath());
		p.frames(60);
		return p;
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
		p.open(f.getPath());
		p.frames(5);
		assertTrue(p.scene() instanceof TitleModel);

		p.debuggable(true);
		p.open(f.getPath());
		p.frames(5);
		assertTrue(p.scene() instanceof MainModel);
		assertNotNull(p.find("background/bg_04"));

		p.debuggable(false);
		p.key("camera");
		assertNull(p.openDialog());

		p.debuggable(true);
		p.key("camera");
		assertNotNull(p.openDialog());
		p.type("#ImgBack(6)");
		p.dialog("positive");
		p.frames(3);
		assertNotNull(p.find("background/bg_06"));

		// a file that is not there: an empty script, whose first line is reported
		p.open(new File(f.getParent(), "missing.txt").getPath());
		p.frames(5);
		assertEquals("剧本错误：1行附近", ShadowToast.getTextOfLatestToast());
	}
}
