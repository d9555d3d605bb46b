/*
 * Masks for the shape-expression flag word, each a distinct single bit in the upper byte.
 */
package com.talvovia.finaletools;

interface ShapeExpression$Flags {
	// flags for shape expressions
	public static final short LOCKDOWN = 0x0100;
	public static final short NO_PRINT = 0x0400;
	public static final short MASTER_SHAPE = 0x0800;
	public static final short BREAK_MM_REST = 0x4000;
	public static final short OBJ_BRACKET = 0x0200;
}
