/*
 * Parses a text resource of bracketed section headers, each followed by value lines, into a
 * Hashtable from section name to the array of its nonblank lines. The constructor reads the bytes
 * with readResource, decodes them in readText and splits them in parseSections. getValues then
 * looks up a section. Values stay raw strings for callers to parse.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigFile {

	/**
	 * Section name to String[] of its lines; a repeated name keeps only the last section's lines.
	 */
	public Hashtable sections = new Hashtable();

	/**
	 * Drops the table and then builds a new empty one.
	 */
	public final void clear() {
		sections = null;
		System.gc();
		sections = new Hashtable();
	}
	
	public ConfigFile() {
	}

	public ConfigFile(String resourceName) throws IOException {
		parseSections(resourceName);
	}

	private void parseSections(String resourceName) throws IOException {
		int pos = 0;
		int lineStart = 0;
		String label = null;
		String text = null;
		String section = null;
		Vector vec = new Vector();
		String fileText = readText(resourceName);
		while (true) {
			// Each line ends one character before its newline, which for CRLF text removes the
			// carriage return.
			pos = fileText.indexOf("\n", pos);
			String line = fileText.substring(lineStart,
					pos == -1 ? fileText.length() : pos - 1);
			// The final line has no newline, so it is added here before the last section is
			// flushed.
			if (pos == -1) {
				if ((section != null) && (line != null)
						&& (line.trim().length() > 0))
					vec.addElement(line);
			}
			if ((line.startsWith("[") && line.endsWith("]")) || pos == -1) {
				// Sections without any nonblank line are not stored.
				if ((section != null) && (vec.size() > 0)) {
					String[] sectionArr = new String[vec.size()];
					vec.copyInto(sectionArr);
					sections.put(section, sectionArr);
					vec = new Vector();
				}
				if (pos == -1)
					break;
				section = line.substring(1, line.length() - 1);
				vec = new Vector();
			} else if ((section != null) && (line != null)
					&& (line.trim().length() > 0))
				vec.addElement(line);
			pos++;
			lineStart = pos;
		}
	}

	// Decodes the resource as UTF-8, falling back to the raw bytes on malformed input.
	private String readText(String resourceName) throws IOException {
		byte[] fileBytes;
		if ((fileBytes = readResource(resourceName)) == null)
			throw new IOException(new StringBuffer().append(
					"resource not found: ").append(resourceName).toString());
		int length;
		char[] outputChars = new char[length = fileBytes.length];
		int charCount;
		int pos = charCount = 0;
		while (pos < length) {
			int headerByte;
			// Decodes UTF-8 sequences of one to three bytes, e.g. bytes 0xC3 0xA9 give ((0xC3 &
			// 31) << 6) | (0xA9 & 63) = 233. A truncated sequence, a bad continuation byte or a
			// four-byte lead instead returns all bytes decoded with the platform default, without
			// the skip to the first header.
			int headerNibble = (headerByte = fileBytes[pos] & 255) >> 4;
			if ((headerNibble >= 0) && (headerNibble <= 7)) {
				pos++;
				outputChars[charCount++] = (char) headerByte;
			} else if (headerNibble >= 12 && headerNibble <= 13) {
				pos += 2;
				if (pos > length)
					return new String(fileBytes, 0, length);
				int second;
				if (((second = fileBytes[pos - 1]) & 192) != 128)
					return new String(fileBytes, 0, length);
				outputChars[charCount++] = (char) ((headerByte & 31) << 6 | second
						& 63);
			} else {
				if (headerNibble != 14)
					return new String(fileBytes, 0, length);
				pos += 3;
				if (pos > length)
					return new String(fileBytes, 0, length);
				int second = fileBytes[pos - 2];
				int third;
				if (((third = fileBytes[pos - 1]) & 192) != 128
						|| (second & 192) != 128)
					return new String(fileBytes, 0, length);
				outputChars[charCount++] = (char) ((headerByte & 15) << 12
						| (second & 63) << 6 | (third & 63) << 0);
			}
		}
		// Skip everything before the first section header.
		int start;
		for (start = 0; start < charCount && outputChars[start] != '['; start++) {
		}
		return new String(outputChars, start, charCount - start);
	}

	/**
	 * Returns null when the resource is missing or reading fails; readText turns that null into an
	 * IOException.
	 */
	private byte[] readResource(String resourceName) {
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		byte[] data = null;
		try {
			is = getClass().getResourceAsStream(resourceName);
			int value;
			if (is != null) {
				bos = new ByteArrayOutputStream();
				for (value = is.read(); value >= 0;) {
					bos.write(value);
					value = is.read();
				}
				data = bos.toByteArray();
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception ignore) {

			}
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ignore) {

			}
		}
		return data;
	}

	/**
	 * Never returns null: a missing section gives one string "null: " plus the key, and a null key
	 * gives "error: " plus the key.
	 */
	public final String[] getValues(String key) {
		String lines[];
		try {
			if (key == null)
				throw new NullPointerException("key is null");
			if (sections.get(key) == null) {
				return new String[]{
					new StringBuffer().append("null: ").append(key).toString()
				};
			}

			lines = (String[]) sections.get(key);
		} catch (Exception exception) {
			return new String[]{
				new StringBuffer().append("error: ").append(key).toString()
			};
		}
		return lines;
	}

}
