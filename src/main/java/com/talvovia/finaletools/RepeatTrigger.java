/*
 * Codes for when a repeat takes effect: always, on a pass, or until a pass.
 */
package com.talvovia.finaletools;

interface RepeatTrigger
{
	// @ft.constant
	// 0
	short	ALWAYS		= (short)0;
	// @ft.constant
	// 1
	short	ON_PASS		= (short)1;
	// @ft.constant
	// 2
	short	UNTIL_PASS	= (short)2;
}
