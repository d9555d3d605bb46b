package com.talvovia.finaletools;

/**
 * The text an ending (cmper: its measure) shows where it differs from its list of passes.
 */
final class EndingRepeatText extends OtherString {

    EndingRepeatText(Pdk fx, Version version) {
        super(fx, Extag.OT_ENDING_REPEAT_TEXT, version);
    }
}
