/*
 * Record under the OT_SMART_SHAPE_MEAS_MARK tag, built on Other, holding two separate shape
 * numbers. Both numbers start at zero and are set independently.
 */
package com.talvovia.finaletools;

class SmartShapeMeasMark extends Other {
	// fields (i.e. instance variables)
	private short shapeNum  = 0;
	private short centerShapeNum = 0;
	
	// constructors
	public SmartShapeMeasMark(Pdk fx) {
		super(fx, Extag.OT_SMART_SHAPE_MEAS_MARK);
	}
	// methods
	public short getCenterShapeNum() {
		return centerShapeNum;
	}
	public void setCenterShapeNum(short centerShapeNum) {
		this.centerShapeNum = centerShapeNum;
	}
	public short getShapeNum() {
		return shapeNum;
	}
	public void setShapeNum(short shapeNum) {
		this.shapeNum = shapeNum;
	}
}
