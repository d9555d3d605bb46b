package com.talvovia.finaletools;

import com.talvovia.util.IntIntHashMap;

final class CrossStaff extends EntryDetail {

	private short noteID = 0;

	private short instrument = 0;

	/** encoded error message */
	private static final String message = decode("");

	CrossStaff(Pdk pdk) {
		super(pdk, Extag.ED_CROSS_STAFF);
	}

	public short getInstrument() {
		return instrument;
	}

	public void setInstrument(short instrument) {
		this.instrument = instrument;
	}

	public short getNoteID() {
		return noteID;
	}

	public void setNoteID(short noteID) {
		this.noteID = noteID;
	}

	/** 
	 * Create a map of note ids to slots for the cross staff
	 * notes in an entry.
	 * @param pdk
	 * @param entnum
	 * @return
	 */
	static IntIntHashMap createSlotMap(Pdk pdk, int entnum) {
		final IntIntHashMap map = new IntIntHashMap(-1);
		short inci = 0;
		final CrossStaff staff = new CrossStaff(pdk);
		while (staff.load(entnum, inci)) {
			map.put(staff.noteID, pdk.instToSlot(staff.instrument));
			inci++;
		}
		return map;
	}

	/**
	 * Add a cross staff detail and updates the notation flags
	 * @param pdk
	 * @param entry
	 * @param instrument
	 * @param note
	 */
	public static void add(Pdk pdk, Entry entry, short instrument,
			Note note) {
		try {
			if (note == null) {
				return;
			}

			final CrossStaff staff = new CrossStaff(pdk);
			staff.noteID = note.getNoteID();
			staff.instrument = instrument;
			staff.create(entry.getEntnum(), (short) -1);

			entry.setSecondaryBeam(true);
			entry.setCrossStaff(true);
			note.setCrossStaff(true);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, message);
		}
	}

	/** Decodes a string stored in encoded form. */
	private static String decode(String s) {
		final char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 15;
				break;
			case 3:
				key = 98;
				break;
			default:
				key = 100;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
