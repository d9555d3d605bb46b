/*
 * Entry detail record under the ED_SMART_SHAPE_ENT_MARK tag that holds one shape number, which is
 * zero until set.
 */
package com.talvovia.finaletools;

class SmartShapeEntMark extends EntryDetail {
	// fields (i.e. instance variables)
	private short shapeNum  = 0;
	
	// constructors
	public SmartShapeEntMark(Pdk fx) {
		super(fx, Extag.ED_SMART_SHAPE_ENT_MARK);
	}
	// methods
	public short getShapeNum() {
		return shapeNum;
	}
	public void setShapeNum(short shapeNum) {
		this.shapeNum = shapeNum;
	}
}
