/*
 * Short codes for what a repeat does: codes 0 through 3 are kinds of jump, 4 stops and 5 means no
 * jump.
 */
package com.talvovia.finaletools;

final class RepeatAction
{
	// @ft.constant
	// 0
	static final short	JUMP_AUTO		= 0;
	// @ft.constant
	// 1
	static final short	JUMP_ABSOLUTE	= 1;
	// @ft.constant
	// 2
	static final short	JUMP_RELATIVE	= 2;
	// @ft.constant
	// 3
	static final short	JUMP_TO_MARK	= 3;
	// @ft.constant
	// 4
	static final short	STOP			= 4;
	// @ft.constant
	// 5
	static final short	NO_JUMP			= 5;

    /**
     * True only for 0 to 3, so STOP, NO_JUMP and any out-of-range value give false.
     */
    static boolean isJump(short action)
    {
        return ((action >= JUMP_AUTO) && (action <= JUMP_TO_MARK));
    }
}
