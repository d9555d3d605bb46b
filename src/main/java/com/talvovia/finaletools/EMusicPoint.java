package com.talvovia.finaletools;

public final class EMusicPoint {

	private short iuList;

	private short iuSlot;

	private short meas;

	private int duraPos;

	public EMusicPoint() {
		iuList = 0;
		iuSlot = 0;
		meas = 0;
		duraPos = 0;
	}

	/**
	 * @return the iuList
	 */
	public short getIuList() {
		return this.iuList;
	}

	/**
	 * @param iuList the iuList to set
	 */
	public void setIuList(short iuList) {
		this.iuList = iuList;
	}

	/**
	 * @return the iuSlot
	 */
	public short getIuSlot() {
		return this.iuSlot;
	}

	/**
	 * @param iuSlot the iuSlot to set
	 */
	public void setIuSlot(short iuSlot) {
		this.iuSlot = iuSlot;
	}

	/**
	 * @return the meas
	 */
	public short getMeas() {
		return this.meas;
	}

	/**
	 * @param meas the meas to set
	 */
	public void setMeas(short meas) {
		this.meas = meas;
	}

	/**
	 * @return the duraPos
	 */
	public int getDuraPos() {
		return this.duraPos;
	}

	/**
	 * @param duraPos the duraPos to set
	 */
	public void setDuraPos(int duraPos) {
		this.duraPos = duraPos;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EMusicPoint other = (EMusicPoint) obj;
		if (duraPos != other.duraPos)
			return false;
		if (iuList != other.iuList)
			return false;
		if (iuSlot != other.iuSlot)
			return false;
		if (meas != other.meas)
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = iuList;
		result = prime * result + iuSlot;
		result = prime * result + meas;
		result = prime * result + duraPos;
		return result;
	}

	public void clear() {
		iuList = 0;
		iuSlot = 0;
		meas = 0;
		duraPos = 0;
	}

}
