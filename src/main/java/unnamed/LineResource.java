package unnamed;

import java.io.DataInputStream;

public final class LineResource {
	private int lineCount;
	private GameScreen source;

	private Class resourceClass = getClass();
	public String[] lines;

	private String[] parseLines(String s, int i) {
		int j = source.resourceSize(s);
		byte[] abyte0 = new byte[j];
		DataInputStream datainputstream = new DataInputStream(
				resourceClass.getResourceAsStream(s));
		try {
			datainputstream.readFully(abyte0);
		} catch (Exception _ex) {
		}
		try {
			datainputstream.close();
		} catch (Exception _ex) {
		}
		int k = 0;

		// Only LF-terminated lines count; any bytes after the last LF are left out of the result.
		for (int l = 0; l < j; l++)
			if (abyte0[l] == 10)
				++k;

		// mode 1 also records the line count for getLine/indexOf
		if (i == 1)
			lineCount = k;

		String[] as = new String[k];
		int i1 = 0;
		int j1 = 0;
		// lines end with CR LF; the byte before each LF is cut off
		for (int k1 = 0; k1 < j; k1++)
			if (abyte0[k1] == 10) {
				// Example: "ab\r\n" has its LF at 3, so the length is 3-0-1=2, giving "ab".
				as[j1] = new String(abyte0, i1, (k1 - i1) - 1);
				i1 = ++k1;
				++j1;
			}

		return as;
	}

	public final String[] readLines(String s) {
		return parseLines(s, 0);
	}

	public LineResource(GameScreen gamescreen, String s) {
		lineCount = 0;
		lines = null;

		source = gamescreen;

		// A missing resource leaves lines null and lineCount 0, so getLine and indexOf never read
		// the array.
		if (!source.resourceExists(s))
			return;

		lines = parseLines(s, 1);
	}

	public final String getLine(int i) {
		String s;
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

		return -1;
	}
}
