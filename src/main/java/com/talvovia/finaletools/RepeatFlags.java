package com.talvovia.finaletools;

interface RepeatFlags
{
	// @ft.constant
	// 0x4000
	short	MARKER			= (short)0x4000;

	// @ft.constant
	// 0x2000
	short	JUMP_IGNORE		= (short)0x2000;
	// @ft.constant
	// 0x1000
	short	JUMP_RELATIVE	= (short)0x1000;
	// @ft.constant
	// 0x0000
	short	JUMP_ALWAYS		= (short)0x0000;
	// @ft.constant
	// 0x0400
	short	JUMP_ON_ACTU	= (short)0x0400;
	// @ft.constant
	// 0x0800
	short	REP_UNTIL_ACT	= (short)0x0800;
	// @ft.constant
	// 0x0200
	short	JUMP_TO_MARK	= (short)0x0200;

	// @ft.flag
	// 0x0040
	short	CLR_ON_CHANGE	= (short)0x0040;
	// @ft.flag
	// 0x0008
	short	MULT_ACTUATE	= (short)0x0008;
	// @ft.flag
	// 0x0001
	short	INDIV_PLAC		= (short)0x0001;
}
