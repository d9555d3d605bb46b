package com.talvovia.finaletools;

import java.util.regex.Pattern;

final class CharsetChooser {
  private final Pdk fx;
  private final Version version;
  private Pattern lastPattern = null;
  private String lastEncoding = "";
  private static final Pattern ascii;
  private static final Pattern hebrew;
  private static final Pattern arabic;
  private static final Pattern win1250;
  private static final Pattern win1251;
  private static final Pattern win1252;
  private static final Pattern win1253;
  private static final Pattern win1254;
  private static final Pattern win1255;
  private static final Pattern win1256;
  private static final Pattern win1257;
  private static final Pattern win1258;
  private static final Pattern macRoman;
  private static final Pattern macCentralEurope;
  private static final Pattern macGreek;
  private static final Pattern macCyrillic;
  private static final Pattern macTurkish;
  private static final Pattern sjis;
  private static final Pattern big5;
  private static final Pattern eucKr;
  private static final Pattern eucCn;
  private static final Pattern ms874;
  private static final Pattern ms932;
  private static final Pattern ms936;
  private static final Pattern ms949;
  private static final Pattern ms950;
  private static final Pattern whitespace;
  // Encoded string table, decoded when the class is loaded.
  private static final String[] encodedStrings = { stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")),
    stringOf(charsOf("")) };
}
