package syronor.kurocoma;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game on the phone stand-in (Phone) with steps read from standard input, one a line,
 * and prints what the screen holds after each. Started by `mvn -q test-compile exec:java`; empty
 * input ends right after the launch. Points are in the 960 x 640 layout.
 * <pre>
 * frames N              run N frames (30 a second)
 * tap X Y               touch (X, Y), one frame, lift
 * press X Y             put a finger down at (X, Y)
 * release X Y           lift it at (X, Y)
 * drag X1 Y1 X2 Y2      drag slowly over 10 frames, hold 5, lift (no fling)
 * fling up|down|left|right   a fast 300 px swipe over 3 frames
 * key back|menu|camera|center|enter|up|down|left|right
 * dialog positive|negative|neutral   press that button of the open Android dialog
 * type TEXT             type TEXT into the text field of the open Android dialog
 * pause                 leave the game (home key): it pauses and loses focus
 * resume                come back to it: it resumes and has focus again
 * lowmemory             the system is short of memory
 * restart               end the game and start it again from the launcher; its files stay
 * debuggable            from now on the installed game is a debug build
 * open PATH             open the file PATH with the game (a VIEW intent)
 * screen                print the screen only
 * </pre>
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() throws Exception {
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		Phone phone = new Phone();
		out.println("> launch");
		out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			out.println("> " + line);
			String[] w = line.split("\\s+");
			try {
				switch (w[0]) {
				case "frames": phone.frames(Integer.parseInt(w[1])); break;
				case "tap": phone.tap(num(w[1]), num(w[2])); break;
				case "press": phone.press(num(w[1]), num(w[2])); break;
				case "release": phone.release(num(w[1]), num(w[2])); break;
				case "drag": phone.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4])); break;
				case "fling": phone.fling(w[1]); break;
				case "key": phone.key(w[1]); break;
				case "dialog": phone.dialog(w[1]); break;
				case "type": phone.type(line.substring(4).trim()); break;
				case "pause": phone.pause(); break;
				case "resume": phone.resume(); break;
				case "lowmemory": phone.lowMemory(); break;
				case "restart": phone.restart(); break;
				case "debuggable": phone.debuggable(true); break;
				case "open": phone.open(line.substring(4).trim()); break;
				case "screen": break;
				default: out.println("  unknown step"); continue;
				}
			} catch (RuntimeException e) {
				out.println("  failed: " + e);
			}
			out.print(phone.screen());
		}
	}

	private static float num(String s) {
		return Float.parseFloat(s);
	}
}
