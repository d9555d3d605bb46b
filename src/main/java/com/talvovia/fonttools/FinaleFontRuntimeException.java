/*
 * Wraps a failure from font lookup in an unchecked exception that carries a source label. Its
 * message comes from a resource-bundle pattern filled with that label and the wrapped cause's
 * text. The constructor flattens nesting, and getMessage and toString each rebuild the text on
 * every call from the two static strings set up below.
 */
package com.talvovia.fonttools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

final class FinaleFontRuntimeException extends RuntimeException {



	private final Throwable cause;

	private final String source;

	/**
	 * When the cause is already this exception type, its source and cause are taken over instead
	 * of nesting, so repeated wrapping keeps one layer and the innermost source label wins.
	 */
	FinaleFontRuntimeException(final Throwable cause, final String source) {
		if (cause instanceof FinaleFontRuntimeException) {
			final FinaleFontRuntimeException ffe = (FinaleFontRuntimeException)cause;
			this.source = ffe.getSource();
			this.cause = ffe.getCause();
		} else {
			this.source = source;
			this.cause = cause;
		}
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String getMessage() {
		boolean guard = MusicFont.guard;
		// strs[0] names the bundle and strs[1] the pattern key; {0} receives the source and {1}
		// the cause message, looked up again in the current default locale on each call.
		String ret =  MessageFormat.format(
				ResourceBundle
					.getBundle(strs[0], Locale.getDefault())
					.getString(strs[1]),
				new Object[]{this.source, this.cause.getMessage()});
		if (FinaleFont.guard) {
			MusicFont.guard = !guard;
		}
		return ret;
	}

	@Override
	public String toString() {
		boolean guard = MusicFont.guard;
		// Same pattern as getMessage, but {1} gets the cause's toString, which adds its class
		// name.
		String ret = MessageFormat.format(
				ResourceBundle
					.getBundle(strs[0], Locale.getDefault())
					.getString(strs[1]),
				new Object[]{source, cause.toString()});
		if (guard) {
			FinaleFont.guard = !FinaleFont.guard;
		}
		return ret;
	}






	private static final String[] strs;
	// strings are stored XOR-encoded
	static {
		strs = new String[2];
		char[] ca = "".toCharArray();
		// Each char is XORed with one of five keys, chosen by its position modulo 5, so index 5
		// reuses the key of index 0.
		for (int i = 0; i < ca.length; i++) {
			switch (i % 5) {
				case 0:
					ca[i] = (char) (ca[i] ^ 37);
					break;
				case 1:
					ca[i] = (char) (ca[i] ^ 69);
					break;
				case 2:
					ca[i] = (char) (ca[i] ^ 107);
					break;
				case 3:
					ca[i] = (char) (ca[i] ^ 90);
					break;
				default:
					ca[i] = (char) (ca[i] ^ 94);
					break;
			}
		}
		strs[0] = new String(ca).intern();
		ca = "".toCharArray();
		for (int i = 0; i < ca.length; i++) {
			switch (i % 5) {
				case 0:
					ca[i] = (char) (ca[i] ^ 37);
					break;
				case 1:
					ca[i] = (char) (ca[i] ^ 69);
					break;
				case 2:
					ca[i] = (char) (ca[i] ^ 107);
					break;
				case 3:
					ca[i] = (char) (ca[i] ^ 90);
					break;
				default:
					ca[i] = (char) (ca[i] ^ 94);
					break;
			}
		}
		strs[1] = new String(ca).intern();
	}

}
