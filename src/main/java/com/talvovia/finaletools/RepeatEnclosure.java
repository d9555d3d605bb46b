/*
 * A repeat-enclosure record that owns an Enclosure created with it and exposed through
 * getEnclosure.
 */
package com.talvovia.finaletools;

class RepeatEnclosure extends OtherNoInci
{
	private final Enclosure	enclosure;

	public RepeatEnclosure(Pdk fx)
	{
		super(fx, Extag.OT_REPEAT_ENCLOSURE);
		enclosure = new Enclosure();
	}

	public Enclosure getEnclosure()
	{
		return enclosure;
	}
}
