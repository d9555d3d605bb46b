package com.talvovia.finaletools;

/**
 * This "hidden" OtherString "has-a-one" <code>InstDefinition</code> Element.
 */
final class InstDefinitionName extends OtherString {

	private static final String errorMessage = "".intern();

	/**
	 * A one line constructor.
	 * 
	 * @param pdk a Pdk value.
	 * @param version a Version value.
	 */
	InstDefinitionName(final Pdk pdk, final Version version) {
		super(pdk, Extag.OT_INST_DEFINITION_NAME, version);
	}

	/**
	 * Delete the entries reached by iterating from this cmper. A <code>catch all</code>
	 * Exception wrapper during our delete instrument iterations.
	 * 
	 * @param pdk a Pdk value.
	 * @param version a Version value.
	 * @param cmper a value of short. The cmper the iteration starts from.
	 */
	public static void deleteAfter(Pdk pdk, Version version, short cmper) {
		try {
			InstDefinitionName name = new InstDefinitionName(pdk, version);
			boolean finished = false;
			for (short nextCmper = cmper; !finished; ) {
				if (name.next(nextCmper)) {
					nextCmper = name.getCmper();
					name.delete();
				}
				else {
					finished = true;
				}
			}
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, errorMessage);
		}
	}

}
