/*
 * Returns the Base64 text of a string's UTF-8 bytes, using one of the two standard
 * java.util.Base64 encoders.
 */
package renlerel;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding of strings, used for the HTTP Basic authentication header.
 * 
 */
public class Base64 {

	/**
	 * Encodes the given string (as UTF-8 bytes) in Base64.
	 * 
	 * @param text			the string to encode.
	 * @param lineBreaks	<code>true</code> to break the output in lines of 76 characters.
	 * @return the Base64 encoded string.
	 */
	public static String encodeString(String text, boolean lineBreaks) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The MIME encoder wraps its output at 76 characters with CRLF between lines, while the
		// basic encoder never wraps; for example "a:b" gives "YTpi" either way.
		return lineBreaks ? java.util.Base64.getMimeEncoder().encodeToString(bytes)
				: java.util.Base64.getEncoder().encodeToString(bytes);
	}
}
