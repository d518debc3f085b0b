package syronor.kurocoma.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import syronor.kurocoma.NLog;

/**
 * Scenario, help and credit text: assets/script/&lt;name&gt;.txt, UTF-8, one command or text line
 * per line.
 */
public class Script {
	private Context context;
	private String path = "";

	/** Every line; index 0 is a "//" placeholder, so index n is line n of the file. */
	public ArrayList<String> parsedData = new ArrayList<String>();
	/** Label name to the index of its #L line. */
	public HashMap<String, Integer> labelList = new HashMap<String, Integer>();
	/** Label names in file order. */
	public ArrayList<String> labelTitle = new ArrayList<String>();

	public Script(Context context) {
		this.context = context;
	}

	/**
	 * Reads assets/script/name.txt and remembers name as the path. A missing file gives an empty
	 * list.
	 */
	public ArrayList<String> openFile(String name) {
		// A debug script run from a file keeps its absolute path, which save() stores.
		if (name.startsWith("/")) {
			return openFileAbsolutePath(name);
		}
		path = name;
		try {
			return read(context.getAssets().open("script/" + name + ".txt"));
		} catch (Exception e) {
			NLog.printStackTrace(e);
			return new ArrayList<String>();
		}
	}

	public ArrayList<String> openFileAbsolutePath(String path) {
		this.path = path;
		try {
			return read(new FileInputStream(path));
		} catch (Exception e) {
			NLog.printStackTrace(e);
			return new ArrayList<String>();
		}
	}

	private ArrayList<String> read(InputStream in) throws Exception {
		ArrayList<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			// readLine also drops \r.
			String line;
			while ((line = reader.readLine()) != null) {
				if (lines.isEmpty() && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * Replaces the parsed data with lines. Label names are read as MainModel's Program reads
	 * arguments: whitespace removed, the first argument.
	 */
	public void parseData(ArrayList<String> lines) {
		ArrayList<String> data = new ArrayList<String>();
		HashMap<String, Integer> labels = new HashMap<String, Integer>();
		ArrayList<String> titles = new ArrayList<String>();
		// Line 0 is never run (operate() steps before it reads), so the file starts at index 1.
		data.add("//");
		for (String line : lines) {
			if (line.startsWith("#")) {
				String cmd = line.substring(1).replaceAll("\\s", "");
				int close = cmd.indexOf(")");
				if (cmd.startsWith("L(") && close > 1) {
					String name = cmd.substring(2, close);
					if (name.indexOf(",") >= 0) {
						name = name.substring(0, name.indexOf(","));
					}
					// With a name used twice, the first label counts.
					if (!labels.containsKey(name)) {
						titles.add(name);
						labels.put(name, data.size());
					}
				}
			}
			data.add(line);
		}
		parsedData = data;
		labelList = labels;
		labelTitle = titles;
	}

	public String getPath() {
		return path;
	}
}
