/*
 * Converts barline, repeat and ending (volta) data in both directions between DOM measure elements
 * and per-measure records. createForFinale reads a measure's left and right child elements, sets
 * flags on its MeasureSpec and writes EndingRepeat, EndingRepeatText and BackwardRepeat records
 * keyed by the measure's cmper. createXml reads those flags and records back and rebuilds fresh
 * left and right elements, which getLeft and getRight then expose. An instance carries state from
 * one call to the next (backRepeatTarget, nextEndingStop, endingText), so it should see measures
 * in score order, and initializeSettings must fill the shared static settings before createXml
 * runs.
 */
package com.talvovia.finaletools;

import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Barlines {
	/**
	 * Built lazily by initLeft and initRight and set back to null at the start of each createXml
	 * call, so they only ever hold the current measure's elements; null means that side has no
	 * barline content.
	 */
	private Element left = null;
	private Element right = null;
	private boolean finalBarline = false;
	/**
	 * textPos and textLine are only copied onto each new EndingRepeat that createForFinale writes.
	 */
	private short textPos = 0;
	private short textLine = 0;
	private String rightBarStyle = "";
	private double rightBarWidth = 0;
	private final Version version;
	/**
	 * Measure that a backward repeat jumps back to, carried over between createForFinale calls: a
	 * forward repeat sets it to that measure's cmper, and any other right-side repeat child sets
	 * it to cmper + 1.
	 */
	private short backRepeatTarget = 0;
	/**
	 * Measure whose right side must close a bracket that began in an earlier createXml call; 0
	 * means none is pending.
	 */
	private short nextEndingStop = 0;
	/**
	 * Shared between both directions: createForFinale stores the raw ending text, and createXml
	 * replaces it when it finds a text or ending record, otherwise keeping the earlier value.
	 */
	private String endingText = "";
	/**
	 * Front-hook bracket length from the latest ending written by createXml, compared with the
	 * back-hook height to decide whether the stop element needs its own end length.
	 */
	private int endingLength = 0;
	private final Pdk fx;
	/**
	 * Applied in createXml to strip matching text from a stored ending text before it becomes the
	 * plain text attribute.
	 */
	private static final Pattern endingNumberStrip = Pattern.compile(decodeString(decodeChars("")));
	/**
	 * Shared by all instances and filled only by initializeSettings; until then they stay null or
	 * zero.
	 */
	private static DefaultFontPrefs endingRepeatFont = null;
	private static Settings67 settings67 = null;
	private static Settings58 settings58 = null;
	private static short defaultBackHookLength = 0;
	private static short defaultFrontHookLength = 0;
	private static short defaultEndingBracketHeight = 0;
	/**
	 * Table of element names, attribute names and values used throughout, each built once at class
	 * load through decodeChars and decodeString; code refers to entries by index only.
	 */
	private final static String[] strings = new String[] {decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars("")),
														  decodeString(decodeChars(""))
														  };
	
	public Barlines(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}

	/**
	 * Returns true if measure is a final barline
	 */
	public boolean isFinalBarline() {
		return finalBarline;
	}

	/**
	 * Set this measure as a final barline
	 * @param finalBarline true if final, false otherwise
	 */
	public void setFinalBarline(boolean finalBarline) {
		this.finalBarline = finalBarline;
	}

	/**
	 * Get barline data for left barline
	 * @return left Element
	 */
	public Element getLeft() {
		return left;
	}

	/**
	 * Get barline data for right barline
	 * @return right Element
	 */
	public Element getRight() {
		return right;
	}

	/**
	 * Returns the text line of the ending bracket (volta)
	 */
	public short getTextLine() {
		return textLine;
	}

	/**
	 * Set the text line of the ending bracket (volta)
	 */
	public void setTextLine(short textLine) {
		this.textLine = textLine;
	}

	/**
	 * Returns location of ending text (volta).
	 */
	public short getTextPos() {
		return textPos;
	}

	/**
	 * Sets location of ending text (volta).
	 */
	public void setTextPos(short textPos) {
		this.textPos = textPos;
	}

	/**
	 * Returns end barline style attribute of right barline
	 */
	public String getRightBarStyle() {
		return rightBarStyle;
	}

	/**
	 * Returns computed width of right barline.
	 */
	public double getRightBarWidth() {
		return rightBarWidth;
	}

	/**
	 * Get the Version object associated with this copy of Barlines
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Initializes the left barline
	 */
	private void initLeft(Document document) {
		// Creates the element only once per createXml call, so later steps append to the same left
		// element and their children keep the order they were added in.
		if (left == null) {
			left = document.createElement(strings[4]);
			left.setAttribute(strings[5], strings[3]);
		}
	}

	/**
	 * Initializes the right barline
	 */
	private void initRight(Document document) {
		if (right == null) {
			right = document.createElement(strings[4]);
			right.setAttribute(strings[5], strings[6]);
		}
	}
	
	// Helper function for Barlines.findNextEnd
	private short endValue(Element measure, MeasureSpec mspec, boolean isBarEnding) {
		// Scans the measure's ending elements in document order and returns on the first whose
		// type matches: cmper + 1 for a strings[20] type, 0 for strings[13], and cmper for
		// strings[21] only when isBarEnding is set; -1 means no match. Values come from mspec's
		// cmper, not from the measure being scanned.
		try {
			short cmper = mspec.getCmper();
			NodeList endingList = measure.getElementsByTagName(strings[22]);
			for (int i = 0, len = endingList.getLength(); i < len; ++i) {
				String type = ((Element)endingList.item(i)).getAttribute(strings[17]);
				if (type.equals(strings[20])) {
					return (short)(cmper + 1);
				} else if (type.equals(strings[13])) {
					return 0;
				} else if (isBarEnding && type.equals(strings[21])) {
					return cmper;
				}
			}
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[24]);
		}
		return -1;
	}
	
	/**
	 * Finds next ending stop (if any)
	 * @return >0: location of the ending stop; 0: open ending or none found within the next measures; <0: no following measure
	 */
	private short findNextEnd(Element currentMeasure, MeasureSpec mspec) {
		try {
			// The current measure is checked without isBarEnding, so its own strings[21] ending
			// does not count as a stop.
			short ret = endValue(currentMeasure, mspec, false);
			if (ret >= 0) {
				return ret;
			}

			// Looks at most 8 following siblings; a sibling that is missing or has a different tag
			// ends the search with -1. Example: cmper 5, nothing in the current measure, and the
			// second sibling has a strings[21] ending, so endValue gives 5 and the result is 5 + 2
			// = 7.
			int i = 1;
			for (Element measureNext = currentMeasure; i <= 8; ++i) {
				measureNext = DomTools.nextElementSibling(measureNext);
				if (measureNext != null && measureNext.getTagName().equals(strings[0])) {
					short val = endValue(measureNext, mspec, true);
					if (val > 0) {
						return (short)(val + i);
					} else if (val == 0) {
						return 0;
					}
				} else {
					return -1;
				}
			}
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[1]);
		}
		// Reached only after 8 siblings all returned -1, which reads as an open ending.
		return 0;
	}
	
	/**
	 * Creates/modifies Finale barline data from XML barline data
	 * @return true if barlines were created/modified
	 */
	public boolean createForFinale(Element currentMeasure, MeasureSpec mspec) {
		boolean repBars = false;

		try {
			short cmper = mspec.getCmper();
			
			// Every measure is reset to barline bits 16 and repeat bits 0 before the DOM data
			// below sets its flags.
			if (mspec.getBarlineBits() != 16) {
				mspec.setBarlineBits((short) 16);
			}
			
			if (mspec.getReptBits() != 0) {
				mspec.setReptBits((short) 0);
			}

			Element leftElem = DomTools.getFirstChildWithAttr(currentMeasure, strings[4], strings[5], strings[3]);
			if (leftElem != null) {
				// Handle left barline
				Element child = DomTools.getFirstChild(leftElem, strings[12]);
				if (child != null && child.getAttribute(strings[9]).equals(strings[7])) {
					mspec.setForRepBar(true);
					// Records this measure as the jump target for a later backward repeat.
					backRepeatTarget = cmper;
					repBars = true;
				}

				// Handle ending ([x]) bracket
				child = DomTools.getFirstChild(leftElem, strings[22]);
				if (child != null) {
					// Pass numbers parsed from the ending text, counted by numMultiPasses.
					short[] multiPasses = new short[256];	// More than enough entries
					short numMultiPasses = 0;
					endingText = child.getAttribute(strings[15]);
					String numspec = endingText.trim();
					String numstr = "";
					boolean endingTextComplete = false;

					if (numspec.length() > 0) {
						// Check for a trailing marker character
						endingTextComplete = numspec.substring(numspec.length() - 1).equals("");
						// Strip the marker before parsing
						if (endingTextComplete) {
							numspec = numspec.substring(0, numspec.length() - 1);
						}
					}
					
					// Look for number(s) in string; but numbers are not required
					boolean containsInvalidStuff = false;
					// Splits at the earliest ',', ' ' or ';' and parses each piece as a short.
					// Example: "1, 2" fails as a whole, splits at index 1 to store 1 and leave "
					// 2", which fails because of the space, then loses its leading separator and
					// parses as 2. Text like "1a" or "x,1" sets containsInvalidStuff.
					while (numspec.length() != 0) {
						boolean success = true;
						short num = 0;
						try {
							num = Short.parseShort(numspec);
						} catch (NumberFormatException nfe) {
							success = false;
						}
				
						if (success) {
							multiPasses[numMultiPasses] = num;
							++numMultiPasses;
							break;
						} else {
							int pos1 = numspec.indexOf(',');
							int pos2 = numspec.indexOf(' ');
							int pos3 = numspec.indexOf(';');
							int pos = pos1;
							if (pos2 >= 0 && (pos2 < pos || pos < 0)) {
								pos = pos2;
							}
							if (pos3 >= 0 && (pos3 < pos || pos < 0)) {
								pos = pos3;
							}
							
							if (pos == 0) {
								// deal with unusual case where someone enters "1,,2,3"
								numspec = numspec.substring(1);
							} else if (pos > 0) {	// Skip over unknown stuff (i.e. ",,,"-type garbage)
								numstr = numspec.substring(0, pos);
								numspec = numspec.substring(pos + 1);
								success = true;
				
								try {
									num = Short.parseShort(numstr);
								} catch (NumberFormatException nfe) {
									success = false;
								}
													
								if (success) {
									multiPasses[numMultiPasses] = num;
									++numMultiPasses;
								} else {
									containsInvalidStuff = true;
									break;
								}
							} else {	// No number found
								containsInvalidStuff = true;
								break;
							}
						}
					}
					
					// Any piece that is not a number drops every parsed pass, so the whole text is
					// kept only as a text record.
					if (containsInvalidStuff) {	// Treat the ending as plain text
						numMultiPasses = 0;
					}

					String topBracketRight = child.getAttribute(strings[17]);
					// Only a strings[21] type starts an ending record; other types leave the
					// ending text stored but write nothing.
					if (topBracketRight.equals(strings[21])) {
						mspec.setBarEnding(true);
						repBars = true;
						EndingRepeat endingRepeat = new EndingRepeat(fx, version);
						endingRepeat.setNumTotalPasses(numMultiPasses);
						for (int i = 0; i < numMultiPasses; ++i) {
							endingRepeat.setMultiTotalPasses(i, multiPasses[i]);
						}
						endingRepeat.setJumpOnActu(true);
						endingRepeat.setTextPos(textPos);
						endingRepeat.setTextLine(textLine);
						// The next-end location comes from findNextEnd, scanning this and up to 8
						// following sibling measures.
						endingRepeat.setNextEnd(findNextEnd(currentMeasure, mspec));
						
						// With no stop found and several passes, the record is turned into an
						// unnumbered ending that always jumps instead of jumping on listed passes.
						if (endingRepeat.getNextEnd() == 0 && numMultiPasses > 1) {
							// Support open-ended Ending Repeat
							numMultiPasses = 0;
							endingRepeat.setNumTotalPasses(numMultiPasses);
							endingRepeat.setMultiTotalPasses(0, (short)0);
							endingRepeat.setJumpOnActu(false);
							endingRepeat.setJumpAlways(true);
						}
						
						if (numMultiPasses > 1) {
							endingRepeat.setMultActuate(true);
						}
						
						endingRepeat.create(cmper);
						
						// Note: if ending text did not contain a number, then we need to record it in an EREP.
						// Or if there were no numbers, we need to record it in an EREP.
						if (endingTextComplete || numMultiPasses == 0) {
							EndingRepeatText endingRepeatText = new EndingRepeatText(fx);
							endingRepeatText.setText(endingText);
							endingRepeatText.create(cmper);
						}
					}
				}
			}

			Element rightElem = DomTools.getFirstChildWithAttr(currentMeasure, strings[4], strings[5], strings[6]);
			// Reset per measure so a style from the previous call never carries over.
			rightBarStyle = "";
			short xmlRepeatVal = 0;	
			if (rightElem != null) {
				Element child = DomTools.getFirstChild(rightElem, strings[12]);
				if (child != null) {
					if (child.getAttribute(strings[9]).equals(strings[16])) {
						mspec.setBackRepBar(true);
						repBars = true;
						rightBarStyle = strings[19];
					} else {
						// Any repeat child other than strings[16] points the next backward repeat
						// at the measure after this one.
						backRepeatTarget = (short)(cmper + 1);
					}
					
					xmlRepeatVal = DomTools.getShortAttribute(child, strings[8]);
				}

				boolean breakSyst = false;
				child = DomTools.getFirstChild(rightElem, strings[18]);

				// A style child is ignored when the measure is a backward repeat, whose style is
				// already strings[19].
				if (!mspec.isBackRepBar() && child != null) {
					rightBarStyle = DomTools.getText(child);
					mspec.setXmlBarline(rightBarStyle);
					breakSyst = rightBarStyle.equals(strings[25]);
					if (breakSyst) {
						mspec.setBreakRest(true);
					}
					repBars = true;
				}
				
				child = DomTools.getFirstChild(rightElem, strings[22]);
				if (child != null) {
					// Support for final Ending Repeat
					if (child.getAttribute(strings[17]).equals(strings[20])) {
						mspec.setBarEnding(true);
						BackwardRepeat rept = new BackwardRepeat(fx, version);
						rept.setActuate((short)0);	// Go to home repeat
						rept.setTarget(backRepeatTarget);
						rept.setJumpAlways(true);
						rept.create(cmper);
					}
					// Returning here skips the backward repeat below, so a measure with a
					// right-side ending never gets the repeat-until record.
					return repBars;
				}

				if (mspec.isBackRepBar()) {
					BackwardRepeat rept = new BackwardRepeat(fx, version);
					// The repeat count is at least 2: an attribute of 3 is stored as 3, while 0, 1
					// or 2 are stored as 2.
					rept.setActuate((short)(xmlRepeatVal > 2 ? xmlRepeatVal : 2));
					rept.setTarget(backRepeatTarget);
					rept.setRepUntilAct(true);
					rept.create(cmper);
				}
			}
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[26]);
		}
		
		return repBars;
	}
	
	/**
	 * Create XML barline elements
	 */
	public void createXml(Document document, MeasureSpec mspec, Layout layout) {
		try {
			left = null;
			right = null;
			short cmper = mspec.getCmper();
			StringBuffer multipassJump = new StringBuffer("");
			String xmlBarline = mspec.getXmlBarline();
	
			// Needs initializeSettings to have run, since the width is read from the static
			// settings records.
			rightBarWidth = computeRightBarWidth(mspec);
			
			// A final barline or backward repeat always gets the strings[19] style, which takes
			// priority over any stored XML style.
			if (finalBarline || mspec.isBackRepBar()) {
				initRight(document);
				Element barElem = DomTools.createTextElement(document, strings[18], strings[19]);
				right.appendChild(barElem);
			} else if (xmlBarline.length() > 0) {
				// XML Barlines
				initRight(document);
				Element barElem = DomTools.createTextElement(document, strings[18], xmlBarline);
				right.appendChild(barElem);
			}
	
			if (mspec.isForRepBar()) {
				initLeft(document);
				Element barElem = DomTools.createTextElement(document, strings[18], strings[14]);
				left.appendChild(barElem);
			}
	
			if (mspec.isBarEnding()) {
				EndingRepeat endingRepeat = new EndingRepeat(fx, version);
				EndingRepeatText endingRepeatText = new EndingRepeatText(fx);
				BackwardRepeat rept = new BackwardRepeat(fx, version);
				// All three records are loaded by cmper; each flag decides which of the steps
				// below can run.
				boolean erptLoaded = endingRepeat.load(cmper);
				boolean erptTxLoaded = endingRepeatText.load(cmper);
				boolean reptLoaded = rept.load(cmper);
				int endingBracketEndHeight = 0;
				int endingBracketEndLen = 0;
				nextEndingStop = 0;
				String endingTextFull = "";

				// Take the ending text from the text record if present
				if (erptTxLoaded) {
					endingTextFull = endingRepeatText.getText();
					// Text from the text record wins and has the strip pattern removed and is
					// trimmed; without it, pass numbers are joined with strings[11], so passes 1
					// and 2 give "1", strings[11], "2".
					endingText = endingNumberStrip.matcher(endingTextFull).replaceAll("");
					endingText = endingText.trim();	// Clean up extra or leading spaces
				} else if (erptLoaded) {	// If not then we can build the string
					short last = endingRepeat.getNumTotalPasses();
					for (int c = 0; c < last; ++c) {
						multipassJump.append(endingRepeat.getMultiTotalPasses(c));
						if (c < last - 1) {	// At least one more
							multipassJump.append(strings[11]);
						}
					}
					endingText = multipassJump.toString();
				}
				
				if (erptLoaded) {
					initLeft(document);
					Element barElem = null;
					if (erptTxLoaded) {
						barElem = DomTools.createTextElement(document, strings[22], endingTextFull);
					} else {
						barElem = document.createElement(strings[22]);	// Fallback to an element without content
					}
	
					barElem.setAttribute(strings[17], strings[21]);
					DomTools.setTextAttribute(barElem, strings[15], endingText, true);
					if (endingRepeatFont != null)	{
						double scale = Position.getPageAndSystemScalingFactor();
						layout.getWordFont().addFontAttributes(barElem, scale, endingRepeatFont);
					}
					
					// Bracket placement from the ending record and the static defaults. Example:
					// front hook default 24, getLine 10 and getLine2 4 give an end length of 24 -
					// 10 + 4 = 18.
					int yPos = defaultEndingBracketHeight + endingRepeat.getLine2();
					endingBracketEndLen = defaultFrontHookLength - endingRepeat.getLine() + endingRepeat.getLine2();
					endingBracketEndHeight = defaultBackHookLength - endingRepeat.getEndLine() + endingRepeat.getLine2();
					endingLength = endingBracketEndLen;
					DomTools.addDefaultY(barElem, yPos);
					DomTools.addEndLength(barElem, endingBracketEndLen);
					left.appendChild(barElem);
				}
				
				// A backward repeat in the same measure closes the bracket here with a strings[20]
				// stop.
				if (reptLoaded) {
					initRight(document);
					Element barElem = document.createElement(strings[22]);
					barElem.setAttribute(strings[17], strings[20]);
					DomTools.setTextAttribute(barElem, strings[15], endingText, true);
					right.appendChild(barElem);
				} else if (erptLoaded) {	// Sometimes an ERPT won't have a matching REPT
					short computedNextEnd = endingRepeat.getComputedNextEnd();
					// With no next end, or one equal to this measure, the bracket closes here:
					// strings[13] by default, or strings[20] when getPos2 is at most 24 and the
					// back-hook height exceeds 12.
					if (computedNextEnd == 0 || endingRepeat.getNextEnd() == cmper) {
						initRight(document);
						Element barElem = document.createElement(strings[22]);
						String endingBracketEnd = strings[13];
	
						if (endingRepeat.getPos2() <= 24 && endingBracketEndHeight > 12) {
							endingBracketEnd = strings[20];
						}
						barElem.setAttribute(strings[17], endingBracketEnd);
						
						if (endingBracketEnd.equals(strings[20])) {
							// An end length is added only when it differs from the front-hook
							// length already on the start element.
							if (endingBracketEndHeight != endingLength) {
								DomTools.addEndLength(barElem, endingBracketEndHeight);
							}
						}
						DomTools.setTextAttribute(barElem, strings[15], endingText, true);
						right.appendChild(barElem);
					} else if (computedNextEnd == cmper + 1) {
						initRight(document);
						Element barElem = document.createElement(strings[22]);
						barElem.setAttribute(strings[17], strings[20]);
						DomTools.setTextAttribute(barElem, strings[15], endingText, true);
						right.appendChild(barElem);
					} else if (computedNextEnd > cmper + 1) {
						nextEndingStop = (short)(computedNextEnd - 1);
					}
				}
			} else if (nextEndingStop == cmper) {
				// If in between two non-contiguous ERPTs, then we need to have a barline/bracket to end the ending bracket:
				initRight(document);
				Element barElem = document.createElement(strings[22]);
				barElem.setAttribute(strings[17], strings[20]);
				DomTools.setTextAttribute(barElem, strings[15], endingText, true);
				right.appendChild(barElem);
				nextEndingStop = 0;
			}
	
			// Repeat children are appended after style and ending children, which keeps that child
			// order within each barline element.
			if (mspec.isForRepBar()) {
				initLeft(document);
				Element barElem = document.createElement(strings[12]);
				barElem.setAttribute(strings[9], strings[7]);
				left.appendChild(barElem);
			} 
	
			if (mspec.isBackRepBar()) {
				initRight(document);
				Element barElem = document.createElement(strings[12]);
				barElem.setAttribute(strings[9], strings[16]);
				if (!mspec.isBarEnding()) {
					BackwardRepeat rept = new BackwardRepeat(fx, version);
					// The count attribute is written only above 2, matching createForFinale, which
					// stores 2 when no higher count is given.
					if (rept.load(cmper) && rept.isRepUntilAct() && rept.getActuate() > 2) {
						barElem.setAttribute(strings[8], Short.toString(rept.getActuate()));
					}
				}
				right.appendChild(barElem);
			}
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[10]);
		}
	}
	
	/*
	 * Computes the right barline width from the barline thickness settings, which are divided by 64.
	 */
	private double computeRightBarWidth(MeasureSpec mspec) {
		// Barline thicknesses are in 64ths, so thin 3 plus final space 10 plus heavy 19 gives 32 /
		// 64 = 0.5.
		double dw = 0.0;
		
		try {
			int barWidthOpts64 = 0;
			
			if (finalBarline) {
				barWidthOpts64 = settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness();
				dw = barWidthOpts64 / 64.0;
			} else {
				// Bits 0 give width 0; 32 gives two thin lines plus the double space; 80 is sized
				// like a final barline; 64 is heavy only; 16, 48, 96 and any other value use a
				// single thin line.
				switch (mspec.getBarlineBits()) {
				case 0:
					// No barline
					break;
				default:
				case 16:
				case 48:
				case 96:
					barWidthOpts64 = settings58.getBarlineThinThickness();
					break;
				case 32:
					barWidthOpts64 = settings58.getBarlineThinThickness() * 2 + settings67.getBarlineDblSpace();
					break;
				case 80:
					barWidthOpts64 = settings58.getBarlineThinThickness() + settings67.getBarlineFinalSpace() + settings67.getBarlineHeavyThickness();
					break;
				case 64:
					barWidthOpts64 = settings67.getBarlineHeavyThickness();
					break;
				}
				dw = barWidthOpts64 / 64.0;
			}
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[23]);
		}

		return dw;
	}
	
	/**
	 * Initializes default settings for converting the barlines and repeats.
	 */
	public static void initializeSettings(Pdk fx, Version version) {
		
		// Fills the static fields shared by every instance; calling it again replaces them for all
		// instances.
		try {
			endingRepeatFont = new DefaultFontPrefs(fx, version);
			endingRepeatFont.load((short) 6);
			
			Settings05 set5 = new Settings05(fx);
			set5.load();
			defaultEndingBracketHeight = set5.getEndingBracketHeight();
			
			settings58 = new Settings58(fx);
			settings58.load();
			
			settings67 = new Settings67(fx);
			settings67.load();
			
			Settings72 widthSetting72 = new Settings72(fx);
			widthSetting72.load();
			defaultFrontHookLength = widthSetting72.getFrontHookLength();
			
			Settings76 widthSetting76 = new Settings76(fx);
			widthSetting76.load();
			defaultBackHookLength = widthSetting76.getBackHookLength();
			
		} catch (Exception ex) {
			throw new DoletRuntimeException(ex, strings[2]);
		}
	}
	
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		// Single characters get an extra XOR pass
		if (chars.length == 1) {
			chars[0] ^= 110;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		// XORs each character with a key that repeats every five positions (110, 62, 42, 104,
		// 110), so running it twice restores the input; the interned result lets equal table
		// entries share one String.
		for (int a = 0; a < chars.length; ++a) {
			int m;
			switch (a % 5) {
			case 0:
				m = 110;
				break;
			case 1:
				m = 62;
				break;
			case 2:
				m = 42;
				break;
			case 3:
				m = 104;
				break;
			default:
				m = 110;
			}
			chars[a] = (char)(chars[a] ^ m);
		}
		return new String(chars).intern();
	}
}
