package com.talvovia.finaletools;

/**
 * The SecondaryBeamBreakMods class operates EDU_SECONDARY_BEAM_BREAK_MODS entries
 * 
 */
final class SecondaryBeamBreakMods extends EntryDetailNoInci {
	private static final int MAX_BREAKS = 9;
	private boolean[] breaks = new boolean [MAX_BREAKS];
	private static String[] strings = new String [2];
	
	static {
		strings[0] = unscramble("");
		strings[1] = unscramble("");
	}
	
	private static String unscramble (final String s) {
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0: key = 64; break;
				case 1: key = 38; break;
				case 2: key = 28; break;
				case 3: key = 23; break;
				default: key = 48; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public SecondaryBeamBreakMods (final Pdk fx) { super (fx, Extag.ED_SECONDARY_BEAM_BREAK_MODS); }
	
	public boolean getBreaks(final int index) { return breaks[index]; }
	public void setBreaks(final int index, final boolean breaks) { this.breaks[index] = breaks; }
	
	/**
	 * The getBeams method checks the beam breaks for a note. It returns the number of beams
	 * continuing up to the first secondary beam break.
	 * @param fx - Reference to the PDK interface instance
	 * @param entnum - The Finale entry number of the note
	 * @param beam - The beam value in use for the note
	 * @return Number of beams expected for the note.
	 */
	public static int getBeams (final Pdk fx, final int entnum, final int beam) {
		try {
			final SecondaryBeamBreakMods secondaryBeamBreakMods = new SecondaryBeamBreakMods(fx);
			if (secondaryBeamBreakMods.load(entnum)) {
				for (int i = 0; i < beam - 1; i++) {
					if (secondaryBeamBreakMods.breaks[i])
						return i + 1;
				}
			}
			return beam;
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings [0]);
		}
	}
	
	/**
	 * The add method adds one EDU_SECONDARY_BEAM_BREAK_MODS for the note.
	 * It initialize the break settings to connect (false) any level having
	 * a level below it present and break (true) any level without a level
	 * below it.
	 * @param fx - Reference to the PDK interface instance
	 * @param note - The Note having secondary beams
	 * @param beam - The beam value in use for the note
	 */
	public static void add (final Pdk fx, final Entry note, final int beam) {
		try {
			final SecondaryBeamBreakMods secondaryBeamBreakMods = new SecondaryBeamBreakMods(fx);
			for (int i = 0; i < SecondaryBeamBreakMods.MAX_BREAKS; i++)
				secondaryBeamBreakMods.breaks[i] = i >= beam - 1;
			secondaryBeamBreakMods.create(note.getEntnum());
			note.setSecondaryBeam(true);
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings [1]);
		}
	}
}
