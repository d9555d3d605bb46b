package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handle the conversions between Finale's fixed instrument UUIDs' raw and
 * string forms, and deliver an XML name useful for MusicXML.
 */
final class InstUUID {
	
	private static final String[] strings = {
		"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),
		"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),
		"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),
		"".intern(),"".intern()
	};
	
	/**
	 * This array holds where to place a dash in the conversion of a Finale instrument GUID
	 * from bytes to a standard representation (UUID) of such a number. Count from 0.
	 */
	static final boolean[] hyphensAfter = {
		false, false, false, true, false, true, false, true,
		false, true, false, false, false, false, false, false
	};

	/** Length of a Finale instrument UUID. */
	static final int UUID_STRING_SIZE = 36;
	
	/** Length of a raw Finale instrument UUID. */
	static final int INST_UUID_SIZE = 16;

	/**
	 * Hold the interesting instrument UUIDs and their
	 * MusicXML <code>instrument-sound</code>-value counterpart (hopefully): solo sounds.
	 */
	private final static StringStringHashMap xmlToFinaleSolo = new StringStringHashMap();
		
	/**
	 * Hold the interesting instrument UUIDs and their
	 * MusicXML <code>instrument-sound</code>-value counterpart (hopefully): reverses.
	 */
	private final static StringStringHashMap finaleSoloToXml = new StringStringHashMap();

	/**
	 * Hold the interesting instrument UUIDs and their
	 * MusicXML <code>instrument-sound</code>-value counterpart (hopefully): ensemble sounds.
	 */
	private final static StringStringHashMap xmlToFinaleEnsemble = new StringStringHashMap();
	
	/**
	 * Hold the interesting instrument UUIDs and their
	 * MusicXML <code>instrument-sound</code>-value counterpart (hopefully): reverses.
	 */
	private final static StringStringHashMap finaleEnsembleToXml = new StringStringHashMap();

	/**
	 * Hold the interesting MusicXML <code>instrument-sound</code>-values and their
	 * MIDI program numbers.
	 */
	private final static StringIntHashMap xmlToGm = new StringIntHashMap();
	
	/**
	 * These instruments each get one staff in Finale but multiple staves in
	 * MusicXML.
	 */
	private final static StringHashSet multiStaffInst = new StringHashSet();
	
	// Initialize the instruments that go in this set.
	static {
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.add("".intern());
		multiStaffInst.lock();
	}

	/**
	 * A non-instantiable class.
	 */
	private InstUUID() {}

	/**
	 * Return the UUID in "standard" form, back into the inadvisable hyphen-filled
	 * version.
	 * 
	 * @param raw An array with the actual bytes (not just their numeric forms)
	 * of the UUID.
	 * @return A hexadecimal String which is an instrument UUID which looks like
	 * <code>8cf5a880-ddd5-11db-bd13-0800200c9a66</code>.
	 */
	public static String uuidToString(byte[] raw) {
		try {
			StringBuffer sb = new StringBuffer(UUID_STRING_SIZE);
			if (raw.length != INST_UUID_SIZE) {
				return "".intern();
			}
			for (int i = 0; i < INST_UUID_SIZE; i++) {
				String hexByte = Integer.toHexString(raw[i] & 0xff);
				if (hexByte.length() == 1) {
					sb.append('0');
				}
				sb.append(hexByte);
				if (hyphensAfter[i]) {
					sb.append('-');
				}
			}
			return sb.toString();
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[14]);
		}
	}

	/**
	 * Return the UUID in an inadvisable form, without the hyphen which is too easy to lose,
	 * into a byte[]
	 * 
	 * @param str A UUID as a hexadecimal String, <code>8cf5a880-ddd5-11db-bd13-0800200c9a66</code>.
	 * @return An array with the actual bytes (not just their numeric forms)
	 * of the UUID.
	 */
	public static byte[] stringToUuid(String str) {
		try {
			if (str.length() != UUID_STRING_SIZE) {
				return null;
			}
			byte[] raw = new byte[INST_UUID_SIZE];
			int rawIx = 0, stringIx = 0;
			while (rawIx < INST_UUID_SIZE) {
				String hexByte = str.substring(stringIx, stringIx + 2);
				raw[rawIx++] = (byte) Integer.parseInt(hexByte, 16);
				stringIx += 2;
				if (stringIx < UUID_STRING_SIZE && str.charAt(stringIx) == '-') {
					stringIx += 1;
				}
			}
			return raw;
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[12]);
		}
	}

	/**
	 * Relate a particular Finale-format UUID to an XML
	 * <code>instrument-sound</code> value (hopefully.)
	 * 
	 * @param str The UUID at hand.
	 * @return true if this UUID is in the list.
	 */
	public static boolean isEnsembleUuid(String str) {
		return finaleEnsembleToXml.containsKey(str);
	}

	/**
	 * Relate a particular Finale-format UUID to an XML
	 * <code>instrument-sound</code> value (hopefully.)
	 * 
	 * @param str The UUID at hand.
	 * @return true if this UUID is in the list.
	 */
	public static boolean isSoloUuid(String str) {
		return finaleSoloToXml.containsKey(str);
	}

	/**
	 * Relate a particular XML <code>instrument-sound</code> value to a Finale-format UUID
	 * (hopefully.)
	 * 
	 * @param str The XML <code>instrument-sound</code> value.
	 * @return true if it's in the list.
	 */
	public static boolean isEnsembleXml(String str) {
		return xmlToFinaleEnsemble.containsKey(str);
	}

	/**
	 * Relate a particular XML <code>instrument-sound</code> value to a Finale-format UUID
	 * (hopefully.)
	 * 
	 * @param str The XML <code>instrument-sound</code> value.
	 * @return true if it's in the list;
	 */
	public static boolean isSoloXml(String str) {
		return xmlToFinaleSolo.containsKey(str);
	}

	/**
	 * Determine if this UUID is one of the special instruments that
	 * is 1:n with staves in Finale and MusicXML.
	 * 
	 * @param uuid An array containing the bytes of the UUID.
	 * @return true if this instrument UUID is one of the special ones.
	 */
	public static boolean isMultiStaffInst(byte[] uuid) {
		return multiStaffInst.contains(uuidToString(uuid));
	}

	/**
	 * The default instrument.
	 * 
	 * @return The bytes of the default instrument's UUID.
	 */
	public static byte[] uuidDefaultInstrument() {
		return stringToUuid(strings[13]);
	}
	
	/**
	 * Either find some other XML name to use for an XML instrument-sound value, or fallback.
	 * Valid XML names are identified by ensemble or (default, no qualifier) solo names.
	 * 
	 * @param xml An XML name, including any namespace prefixes.
	 * @param wantEnsemble true if ensemble instruments are wanted, false if solo are (i.e. concert) wanted.
	 * @return The bytes that represent this UUID.
	 */
	public static byte[] uuidFromXml(String xml, boolean wantEnsemble) {
		try {
			String finaleUuid = "".intern();
	
			if (wantEnsemble) {
				finaleUuid = xmlToFinaleEnsemble.get(xml);
				if (finaleUuid.length() == 0) {
					finaleUuid = xmlToFinaleSolo.get(xml);
				}
			}
			else {
				finaleUuid = xmlToFinaleSolo.get(xml);
				if (finaleUuid.length() == 0) {
					finaleUuid = xmlToFinaleEnsemble.get(xml);
				}
			}
			if (finaleUuid.length() == 0) {
				int lastPart = xml.lastIndexOf('.');
				if (lastPart > 0) {
					xml = xml.substring(0, lastPart);
					if (wantEnsemble) {
						finaleUuid = xmlToFinaleEnsemble.get(xml);
						if (finaleUuid.length() == 0) {
							finaleUuid = xmlToFinaleSolo.get(xml);
						}
					}
					else {
						finaleUuid = xmlToFinaleSolo.get(xml);
						if (finaleUuid.length() == 0) {
							finaleUuid = xmlToFinaleEnsemble.get(xml);
						}
					}
				}
			}
			if (finaleUuid.length() > 0) {
				return stringToUuid(finaleUuid);
			}
			else {
				return uuidDefaultInstrument();
			}
		}
		catch (final Exception ex) {
			throw new DoletRuntimeException(ex, strings[15]);
		}
	}

	/**
	 * Relate a particular Finale-format UUID to an XML
	 * <code>instrument-sound</code> value (hopefully.)
	 * 
	 * @param uuid The UUID at hand.
	 * @return XML name including its qualifier prefix.
	 */
	public static String xmlFromUuidEnsemble(String uuid) {
		return finaleEnsembleToXml.get(uuid);
	}

	/**
	 * Relate a particular Finale-format UUID to an XML
	 * <code>instrument-sound</code> value (hopefully.)
	 * 
	 * @param uuid The UUID at hand.
	 * @return XML name including its qualifier prefix.
	 */
	public static String xmlFromUuidSolo(String uuid) {
		return finaleSoloToXml.get(uuid);
	}

	/**
	 * Determine whether this XML name corresponds to a GM
	 * instrument.
	 * 
	 * @param xml the XML "name" of the instrument.
	 * @return true if it's in the GM map.
	 */
	public static boolean isGmXml(String xml) {
		return xmlToGm.containsKey(xml);
	}
	
	/**
	 * The MIDI GM program number corresponding to this XML name.
	 * 
	 * @param xml The XML "name" of the instrument.
	 * @return The MIDI program number.
	 */
	public static short gmFromXml(String xml) {
		return (short) xmlToGm.get(xml);
	}
	
	/**
	 * Read the XML file with the Finale solo, ensemble, and GM hints.
	 * @param pdk a Pdk value.
	 * @param midiInstXml The filespec for the XML file full of MIDI
	 * 	program names and their Finale instrument UUID counterparts.
	 * @return true if the file was read, false if it could not be parsed or has the wrong root.
	 */
	private static boolean initializeGmMap(Pdk pdk, String midiInstXml) {
		try {
			InputSource invalidatableInputSource = new InputSource(midiInstXml);
			DocumentBuilderFactory invalidatableDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			invalidatableDocumentBuilderFactory.setNamespaceAware(false);
			invalidatableDocumentBuilderFactory.setValidating(true);
			DocumentBuilder invalidatableDocumentBuilder = invalidatableDocumentBuilderFactory.newDocumentBuilder();
			ParserErrorHandler errorHandler = new ParserErrorHandler(pdk, midiInstXml);
			ParserEntityResolver entityResolver = new ParserEntityResolver(pdk);
			invalidatableDocumentBuilder.setErrorHandler(errorHandler);
			invalidatableDocumentBuilder.setEntityResolver(entityResolver);
			Document invalidatableDocument = invalidatableDocumentBuilder.parse(invalidatableInputSource);

			Element root = invalidatableDocument.getDocumentElement();
			if (!root.getTagName().equals(strings[5])) {
				return false;
			}
			NodeList instList = root.getElementsByTagName(strings[9]);
			for (int nodeIx = 0, nodeLength = instList.getLength(); nodeIx < nodeLength; nodeIx += 1) {
				Element inst = (Element) instList.item(nodeIx);
				String name = inst.getAttribute(strings[6]);
				Element gmPatch = DomTools.getFirstChild(inst, strings[16]);
				if (gmPatch != null) {
					String gmString = DomTools.getText(gmPatch).trim();
					if (gmString.startsWith("")) {
						gmString = gmString.substring(1);
						try {
							short gmInt = Short.parseShort(gmString);
							if (gmInt > 0) {
								xmlToGm.put(name, gmInt);
							}
						}
						catch (NumberFormatException ex) {
							// Do not put do not log.
						}	
					}
				}
			}
		}
		catch (ParserConfigurationException ex) {
			return false;
		}
		catch (SAXException ex) {
			return false;
		}
		catch (IOException ex) {
			return false;
		}
		catch (Exception ex) {
			return false;
		}
		return true;
	}

	private static boolean mapsInitialized = false;

	/**
	 * Read in the XML file of instruments and their UUIDs.
	 * 
	 * @param pdk a Pdk value.
	 * @param version a Version value.
	 * @return true if the maps are initialized.
	 */
	public static boolean initializeMaps(Pdk pdk, Version version) {
		try {
			if (mapsInitialized) {
				return true;
			}
			String finaleFilespec = pdk.getPreferences().get(strings[11], "");
			if (0 == finaleFilespec.length()) {
				return false;
			}
			int lastSep = finaleFilespec.lastIndexOf(strings[0]);
			String uuidXmlSpec = finaleFilespec.substring(0, lastSep) + strings[3]; 
			String midiInstXml = finaleFilespec.substring(0, lastSep) + strings[4]; 
			
			if (version.GE(Version.FIN_2012)) {
				InputSource invalidatableInputSource = new InputSource(uuidXmlSpec);
				DocumentBuilderFactory invalidatableDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
				invalidatableDocumentBuilderFactory.setNamespaceAware(false);
				invalidatableDocumentBuilderFactory.setValidating(true);
				DocumentBuilder invalidatableDocumentBuilder = invalidatableDocumentBuilderFactory.newDocumentBuilder();
				ParserErrorHandler errorHandler = new ParserErrorHandler(pdk, uuidXmlSpec);
				ParserEntityResolver entityResolver = new ParserEntityResolver(pdk);
				invalidatableDocumentBuilder.setErrorHandler(errorHandler);
				invalidatableDocumentBuilder.setEntityResolver(entityResolver);
				Document invalidatableDocument = invalidatableDocumentBuilder.parse(invalidatableInputSource);

				Element root = invalidatableDocument.getDocumentElement();
				if (!root.getTagName().equals(strings[5])) {
					return false;
				}
				NodeList instList = root.getElementsByTagName(strings[9]);
				for (int nodeIx = 0, nodeLength = instList.getLength(); nodeIx < nodeLength; nodeIx += 1) {
					Element inst = (Element) instList.item(nodeIx);
					boolean isPrimary = inst.getAttribute(strings[10]).equals(strings[1]);
					String name = inst.getAttribute(strings[6]);
					Element solo = DomTools.getFirstChild(inst, strings[2]);
					Element ensemble = DomTools.getFirstChild(inst, strings[7]);
					if (null != solo) {
						String soloId = DomTools.getText(solo).trim();
						xmlToFinaleSolo.put(name, soloId);
						if (isPrimary
							&& solo.getAttribute(strings[10]).equals(strings[8])) {
							isPrimary = false;
						}
						if (isPrimary || !finaleSoloToXml.containsKey(soloId)) {
							finaleSoloToXml.put(soloId, name);
						}
					}
					if (null != ensemble) {
						String ensembleId = DomTools.getText(ensemble).trim();
						xmlToFinaleEnsemble.put(name, ensembleId);
						if (isPrimary
							&& ensemble.getAttribute(strings[10]).equals(strings[8])) {
							isPrimary = false;
						}
						if (isPrimary || !finaleEnsembleToXml.containsKey(ensembleId)) {
							finaleEnsembleToXml.put(ensembleId, name);
						}
					}
				}
			}
			else if (pdk.isFullVersion()) {
				initializeGmMap(pdk, midiInstXml);
			}
		}
		catch (ParserConfigurationException ex) {
			return false;
		}
		catch (SAXException ex) {
			return false;
		}
		catch (IOException ex) {
			return false;
		}
		catch (Exception ex) {
			return false;
		}
		// Allow no more changes to the StringStringHashMaps.
		xmlToFinaleSolo.lock();
		xmlToFinaleEnsemble.lock();
		finaleSoloToXml.lock();
		finaleEnsembleToXml.lock();
		xmlToGm.lock();
		mapsInitialized = true;
		return mapsInitialized;
	}
}
