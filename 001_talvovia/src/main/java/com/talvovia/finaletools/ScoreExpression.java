/*
 * Holds one score expression record, read and written through the Other base class, whose flag
 * word packs a ten-bit list number (mask 0x03ff) below four single-bit booleans at 0x0400 to
 * 0x2000. The boolean setters all go through setFlagBit, so each changes only its own bit.
 * deleteAll walks the records group by group by cmper and deletes every inci of each group before
 * moving on.
 */
package com.talvovia.finaletools;

final class ScoreExpression extends Other {
	private short dynumber = 0;
	private short posadd = 0;
	private short lineadd = 0;
	private short indivPos = 0;
	private short current = 0;
	private short flag = 0;
	private static String message = unscramble("");
	
	private static String unscramble (final String s) {
		final char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0: key = 7; break;
				case 1: key = 87; break;
				case 2: key = 105; break;
				case 3: key = 15; break;
				default: key = 123; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * ORs the mask in when set is true, otherwise ANDs with its complement; bits outside the mask
	 * keep their values.
	 */
	private void setFlagBit (final short bit, final boolean set) {
		if (set)
			flag |= bit;
		else
			flag &= (~bit);
	}
	
	public ScoreExpression (final Pdk fx) { super (fx, Extag.OT_SCORE_EXPRESSION); }
	public short getCurrent() { return current; }
	public void setCurrent(final short current) { this.current = current; }
	public short getDynumber() { return dynumber; }
	public void setDynumber(final short dynumber) { this.dynumber = dynumber; }
	public short getFlag() { return flag; }
	public void setFlag(final short flag) { this.flag = flag; }
	public short getIndivPos() { return indivPos; }
	public void setIndivPos(final short indivPos) { this.indivPos = indivPos; }
	public short getLineadd() { return lineadd; }
	public void setLineadd(final short lineadd) { this.lineadd = lineadd; }
	public short getPosadd() { return posadd; }
	public void setPosadd(final short posadd) { this.posadd = posadd; }
	public boolean isListInst() { return (flag & 0x1000) != 0; }
	public void setListInst(final boolean listInst) { setFlagBit ((short)0x1000, listInst); }
	public boolean isSeprPlace() { return (flag & 0x0800) != 0; }
	public void setSeprPlace(final boolean seprPlace) { setFlagBit ((short)0x0800, seprPlace); }
	public boolean isShapeObject() { return (flag & 0x2000) != 0; }
	public void setShapeObject(final boolean shapeObject) { setFlagBit ((short)0x2000, shapeObject); }
	public boolean isVectorStart() { return (flag & 0x0400) != 0; }
	public void setVectorStart(final boolean vectorStart) { setFlagBit ((short)0x0400, vectorStart); }
	public short getListNum() { return (short)(flag & 0x03ff); }

	/**
	 * Clears the low ten bits and then ORs in the masked value, so the upper flag bits survive and
	 * values above 1023 wrap, e.g. 1025 is stored as 1.
	 */
	public void setListNum(final short listNum) {
		flag &= ~0x03ff;
		flag |= listNum & 0x03ff;
	}
	
	public static void deleteAll (final Pdk fx) {
		try {
			final ScoreExpression scoreExpression = new ScoreExpression(fx);
			short cmper = 0;
			short inci = 0;
			while (scoreExpression.next(cmper, inci)) {
				cmper = scoreExpression.getCmper();
				// Steps forward while next stays on the same cmper, so inci ends as the last inci
				// seen for this group.
				do {
					inci = scoreExpression.getInci();
				} while (scoreExpression.next(cmper, inci) && scoreExpression.getCmper() == cmper);
				// Deletes from that inci down to zero; incis that fail to load are skipped.
				short n = inci;
				while (n >= 0) {
					if (scoreExpression.load(cmper, n))
						scoreExpression.delete();
					n--;
				}
			}
		}
		catch (Exception ex) {
			throw new DoletRuntimeException(ex, message);
		}
	}
}
