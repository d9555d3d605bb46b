/*
 * Entry detail record holding one shape number; unlike the entry-mark record, it passes
 * Version.FIN_2K4 to the superclass.
 */
package com.talvovia.finaletools;

class SmartShapeLyrMark extends EntryDetail {
	// fields (i.e. instance variables)
	private short shapeNum  = 0;
	
	// constructors
	public SmartShapeLyrMark(Pdk fx) {
		super(fx, Extag.ED_SMART_SHAPE_LYR_MARK, 
				Version.FIN_2K4);
	}
	// methods
	public short getShapeNum() {
		return shapeNum;
	}
	public void setShapeNum(short shapeNum) {
		this.shapeNum = shapeNum;
	}
}
