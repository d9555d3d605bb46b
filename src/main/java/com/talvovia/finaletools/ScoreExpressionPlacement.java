/*
 * A separate placement bound to the score-expression placement tag; everything else comes from
 * SeparatePlacement.
 */
package com.talvovia.finaletools;

final class ScoreExpressionPlacement extends SeparatePlacement
{
	public ScoreExpressionPlacement(Pdk fx)
	{
		super(fx, Extag.OT_SEPARATE_SCORE_EXPRESSION_PLACEMENT);
	}
}
