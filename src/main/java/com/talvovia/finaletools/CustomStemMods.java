/*
 * Abstract base for stem-modification details, holding a shape id and horizontal and vertical
 * adjustments as plain shorts that start at 0. Subclasses supply only the Extag passed to the
 * constructor.
 */
package com.talvovia.finaletools;

abstract class CustomStemMods extends EntryDetailNoInci {

	private short shapeID = 0;

	private short horizAdjust = 0;

	private short vertAdjust = 0;

	CustomStemMods(Pdk pdk, Extag tag) {
		super(pdk, tag);
	}

	public short getShapeID() {
		return shapeID;
	}

	public void setShapeID(short shapeID) {
		this.shapeID = shapeID;
	}

	public short getHorizAdjust() {
		return horizAdjust;
	}

	public void setHorizAdjust(short horizAdjust) {
		this.horizAdjust = horizAdjust;
	}

	public short getVertAdjust() {
		return vertAdjust;
	}

	public void setVertAdjust(short vertAdjust) {
		this.vertAdjust = vertAdjust;
	}

}
