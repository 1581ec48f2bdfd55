/*
 * Reads two R.java files into maps from "type/name" to id, in file order. It then writes a public
 * entry for each resource the aapt file defines that the given file also holds, using the given
 * file's id. Resources of type id also get an item line that declares them.
 */
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a public.xml that pins each resource res/ defines to the id the given R.java holds for it.
 * Usage: java tools/PublicIds.java <R.java made by aapt> <given R.java> <public.xml to write>
 */
public class PublicIds {
	private static final Pattern CLASS = Pattern.compile("class (\\w+) \\{");
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

	private static Map<String, Long> read(String path) throws Exception {
		Map<String, Long> ids = new LinkedHashMap<>();
		String type = null;
		for (String line : Files.readAllLines(Paths.get(path))) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) type = c.group(1);
			Matcher f = FIELD.matcher(line);
			// Only lines inside a class are read, and styleable is left out.
			if (type != null && !type.equals("styleable") && f.find()) {
				// Long.decode reads both forms the pattern allows, so "0x7f020000" and its decimal
				// value give the same id.
				ids.put(type + "/" + f.group(1), Long.decode(f.group(2)));
			}
		}
		return ids;
	}

	public static void main(String[] args) throws Exception {
		Map<String, Long> defined = read(args[0]);
		Map<String, Long> given = read(args[1]);
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(args[2])))) {
			out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			out.println("<resources>");
			for (String key : defined.keySet()) {
				Long id = given.get(key);
				// A resource that the given R.java lacks gets no line and keeps whatever id aapt
				// assigns.
				if (id == null) continue;
				String[] parts = key.split("/");
				if (parts[0].equals("id")) out.printf("  <item type=\"id\" name=\"%s\"/>%n", parts[1]);
				// For example, "drawable/icon" with id 0x7f020000 gives type "drawable", name
				// "icon" and id "0x7f020000".
				out.printf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", parts[0], parts[1], id);
			}
			out.println("</resources>");
		}
	}
}
