package com.talvovia.finaletools;

/**
 * The baseline of expressions placed above the staff.
 */
final class ExprBaselineAbove extends Baseline {

    ExprBaselineAbove(Pdk fx) {
        super(fx, Extag.XDT_EXPR_BASELINE_ABOVE);
    }
}
