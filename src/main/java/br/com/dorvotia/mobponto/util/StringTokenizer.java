package br.com.dorvotia.mobponto.util;

import java.util.NoSuchElementException;

/**
 * Tokenizer over a set of delimiter characters. By default empty tokens are skipped, like
 * java.util.StringTokenizer. With setReturnEmptyTokens(true) every delimiter ends a token, so n
 * delimiters give n + 1 tokens: "7||A|" gives "7", "", "A" and "" (a trailing empty field is
 * returned, as the records read by DbAdapter and SyncConfigsActivity may end with one).
 */
public class StringTokenizer {

	private String text;
	private String delims;
	private boolean returnEmptyTokens = false;
	// start of the next token
	private int position = 0;

	public StringTokenizer(String text, String delims) {
		this.text = text;
		this.delims = delims;
	}

	public void setReturnEmptyTokens(boolean returnEmptyTokens) {
		this.returnEmptyTokens = returnEmptyTokens;
	}

	public boolean hasMoreTokens() {
		if (returnEmptyTokens) {
			return position <= text.length();
		}
		return skipDelims(position) < text.length();
	}

	/**
	 * @throws NoSuchElementException when there are no more tokens
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			throw new NoSuchElementException();
		}
		if (!returnEmptyTokens) {
			position = skipDelims(position);
		}
		int end = position;
		while (end < text.length() && delims.indexOf(text.charAt(end)) < 0) {
			end++;
		}
		String token = text.substring(position, end);
		// skips the delimiter that ended the token
		position = end + 1;
		return token;
	}

	private int skipDelims(int pos) {
		while (pos < text.length() && delims.indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		return pos;
	}
}
