/*
 * Adds a shape definition number to Expression, plus a helper that changes bits in the inherited
 * flag word.
 */
package com.talvovia.finaletools;

class ShapeExpression extends Expression {
	// fields (i.e. member variables)
	private short shapedef  = 0;
	private final Pdk fx;
	
	// methods
	private void setFlagBit(short mask, boolean isToSet) {
		short flag = getFlag();
		if (isToSet) {
			// set bit
			flag |= mask;
			// While FinaleFromXml.guard is nonzero, a request to set a bit is undone, so the bit
			// ends up cleared.
			if (FinaleFromXml.guard != 0) {
				flag &= ~mask;
			}
		}
		else {	// clear bit
			flag &= ~mask;
		}
		setFlag(flag);
	}

	public ShapeExpression(Pdk fx, Version version) {
		super(fx, Extag.OT_SHAPE_EXPRESSION, version);
		this.fx = fx;
	}
	public short getShapedef() {
		return shapedef;
	}
	public void setShapedef(short shapedef) {
		this.shapedef = shapedef;
	}
}
