/*
 * Holds two indexed copies (0 and 1) of a main value, a fraction value and a chainstart flag for
 * one stored composite-time-upper detail, and adds static helpers that walk every instance of that
 * detail for a cmper. Both helpers create a fresh object bound to the given Pdk and step inci
 * upward from 0 until load returns false. allIncisEqual relies on equals, which compares all six
 * fields. Any exception in either helper is rethrown as a DoletRuntimeException carrying one of
 * the messages in strs.
 */
package com.talvovia.finaletools;

final class CompositeTimeUpper extends Other {

	private short main0 = 0;

	private short fraction0 = 0;

	private boolean chainstart0 = false;

	private short main1 = 0;

	private short fraction1 = 0;

	private boolean chainstart1 = false;

	/** encoded error messages */
	private static final String[] strs = { decode(""), decode("") };

	CompositeTimeUpper(Pdk pdk) {
		super(pdk, Extag.OT_COMPOSITE_TIME_UPPER);
	}

	/**
	 * Indexes 0 and 1 select separate fields; any other index reads as 0 instead of throwing.
	 */
	public short getMain(int index) {
		switch (index) {
		case 0:
			return main0;
		case 1:
			return main1;
		default:
			return 0;
		}
	}

	/**
	 * An index other than 0 or 1 is silently ignored, so nothing is stored.
	 */
	public void setMain(int index, short main) {
		switch (index) {
		case 0:
			main0 = main;
			break;
		case 1:
			main1 = main;
			break;
		}
	}

	public short getFraction(int index) {
		switch (index) {
		case 0:
			return fraction0;
		case 1:
			return fraction1;
		default:
			return 0;
		}
	}

	public void setFraction(int index, short fraction) {
		switch (index) {
		case 0:
			fraction0 = fraction;
			break;
		case 1:
			fraction1 = fraction;
			break;
		}
	}

	/**
	 * Any index outside 0 and 1 reads as false.
	 */
	public boolean isChainstart(int index) {
		switch (index) {
		case 0:
			return chainstart0;
		case 1:
			return chainstart1;
		default:
			return false;
		}
	}

	public void setChainstart(int index, boolean chainstart) {
		switch (index) {
		case 0:
			chainstart0 = chainstart;
			break;
		case 1:
			chainstart1 = chainstart;
			break;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		final CompositeTimeUpper that = (CompositeTimeUpper) o;

		if (chainstart0 != that.chainstart0)
			return false;
		if (chainstart1 != that.chainstart1)
			return false;
		if (fraction0 != that.fraction0)
			return false;
		if (fraction1 != that.fraction1)
			return false;
		if (main0 != that.main0)
			return false;
		if (main1 != that.main1)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result;
		// Folds the fields with multiplier 31 in the order main0, fraction0, chainstart0, main1,
		// fraction1, chainstart1, with booleans counting as 1 or 0; for example main0 = 2 with
		// everything else zero gives 2·31^5 = 57258302.
		result = (int) main0;
		result = 31 * result + fraction0;
		result = 31 * result + (chainstart0 ? 1 : 0);
		result = 31 * result + main1;
		result = 31 * result + fraction1;
		result = 31 * result + (chainstart1 ? 1 : 0);
		return result;
	}

	/**
	 * Compares all instances of the detail for two cmper values.
	 *
	 * @return true if both have the same non-zero number of instances
	 *         and all of them are equal
	 */
	public static boolean allIncisEqual(Pdk pdk, short cmper1, short cmper2) {
		try {
			final CompositeTimeUpper upper1 = new CompositeTimeUpper(pdk);
			final CompositeTimeUpper upper2 = new CompositeTimeUpper(pdk);
			short inci = 0;
			while (true) {
				if (inci > Short.MAX_VALUE) {
					return false;
				}
				// Both cmpers are loaded at the same inci, so instances are compared by position.
				final boolean loaded1 = upper1.load(cmper1, inci);
				final boolean loaded2 = upper2.load(cmper2, inci);
				if (!loaded1 || !loaded2) {
					// True only if both ran out at the same count and at least one pair matched,
					// so two cmpers with no instances give false; 2 versus 3 instances fails at
					// inci 2.
					if (!loaded1 && !loaded2) {
						return inci > 0;
					}
					return false;
				}
				if (!upper1.equals(upper2)) {
					return false;
				}
				inci++;
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strs[1]);
		}
	}

	/**
	 * Deletes all instances of the detail for a cmper value, last one first.
	 */
	public static void deleteAllIncis(Pdk pdk, short cmper) {
		try {
			final CompositeTimeUpper upper = new CompositeTimeUpper(pdk);
			short inci = 0;
			// After this counting pass inci equals the number of instances, for example 3.
			while (upper.load(cmper, inci)) {
				inci++;
			}
			// With 3 instances this deletes inci 2, then 1, then 0; each is reloaded first because
			// delete acts on whatever this object last loaded.
			while (inci > 0) {
				inci--;
				upper.load(cmper, inci);
				upper.delete();
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strs[0]);
		}
	}

	/** Decodes a string stored in encoded form. */
	private static String decode(String s) {
		// XORs each character with a key that cycles every five positions, then interns the
		// result.
		final char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 115;
				break;
			case 2:
				key = 45;
				break;
			case 3:
				key = 46;
				break;
			default:
				key = 126;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

}
