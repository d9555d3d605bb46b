package com.talvovia.finaletools;

/**
 * The baseline of expressions placed below the staff.
 */
final class ExprBaselineBelow extends Baseline {

    ExprBaselineBelow(Pdk fx) {
        super(fx, Extag.XDT_EXPR_BASELINE_BELOW);
    }
}
