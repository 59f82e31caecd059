/*
 * Reads a text resource, checked and sized through GameScreen, into an array of strings split at
 * LF bytes. The constructor stores that array and the count, and getLine and indexOf treat the
 * count as their bound.
 */
package unnamed;

import java.io.DataInputStream;

public final class LineResource {
	private int lineCount;
	private GameScreen source;

	private Class resourceClass = getClass();
	public String[] lines;

	private String[] parseLines(String path, int mode) {
		int size = source.resourceSize(path);
		byte[] bytes = new byte[size];
		DataInputStream stream = new DataInputStream(
				resourceClass.getResourceAsStream(path));
		try {
			stream.readFully(bytes);
		} catch (Exception _ex) {
		}
		try {
			stream.close();
		} catch (Exception _ex) {
		}
		int count = 0;

		// Only LF bytes are counted, so bytes after the last LF form no line.
		for (int i = 0; i < size; i++)
			if (bytes[i] == 10)
				++count;

		// mode 1 also records the line count for getLine/indexOf
		if (mode == 1)
			lineCount = count;

		String[] result = new String[count];
		int start = 0;
		int line = 0;
		// lines end with CR LF; the byte before each LF is cut off
		for (int i = 0; i < size; i++)
			if (bytes[i] == 10) {
				// For "ab" CR LF, LF sits at i=3 with start 0, giving length 2 and "ab".
				result[line] = new String(bytes, start, (i - start) - 1);
				start = ++i;
				++line;
			}

		return result;
	}

	public final String[] readLines(String path) {
		return parseLines(path, 0);
	}

	public LineResource(GameScreen screen, String path) {
		lineCount = 0;
		lines = null;

		source = screen;

		if (!source.resourceExists(path))
			return;

		lines = parseLines(path, 1);
	}

	public final String getLine(int i) {
		String s;
		// An index out of range, or a missing resource with count 0, yields "NULL".
		if ((i < lineCount) && (i >= 0))
			s = lines[i];
		else
			s = "NULL";

		return s;
	}

	public final int indexOf(String s) {
		for (int j = 0; j < lineCount; j++) {
			if (lines[j].equals(s))
				return j;
		}

		// A missing resource also returns -1.
		return -1;
	}
}
