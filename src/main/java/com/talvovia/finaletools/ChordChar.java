/*
 * Turns a character code drawn in a named font into a string. It first looks the font name up in
 * fontNameMap to get that font's IntStringHashMap, then looks the code up in that table. The
 * static initializer fills seven tables and calls lock() on each after its last put. It then
 * registers every table under a font-name key built with toText(toChars(...)) and sets
 * failureMessage. Java runs that initializer before the first call to fromFont, so the tables and
 * message are in place before any lookup. fromFont only reads this shared state.
 */
package com.talvovia.finaletools;

import com.talvovia.util.IntStringHashMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, and callers reach the tables only through fromFont.
 */
final class ChordChar {
   /**
    * The largest table, with keys from 33 to 254 and gaps between them. Some values are stored as
    * literals and others are built through toChars then toText.
    */
   private static final IntStringHashMap jazzCordNames = new IntStringHashMap();
   /**
    * maestroNames, jazzNames, petrucciNames and engraverNames each hold nine codes. They share 35,
    * 40, 41, 43, 98, 111, 177 and 191, and differ only in whether the ninth code is 33 or 45.
    */
   private static final IntStringHashMap maestroNames = new IntStringHashMap();
   private static final IntStringHashMap jazzNames = new IntStringHashMap();
   private static final IntStringHashMap petrucciNames = new IntStringHashMap();
   private static final IntStringHashMap engraverNames = new IntStringHashMap();
   /**
    * kousakuNames holds twelve codes: the eight shared ones plus 45, 68, 127 and 133.
    */
   private static final IntStringHashMap kousakuNames = new IntStringHashMap();
   /**
    * chaconneNames holds eleven codes: the eight shared ones plus 33, 180 and 231.
    */
   private static final IntStringHashMap chaconneNames = new IntStringHashMap();
   /**
    * Raw Map from font-name String to IntStringHashMap, so fromFont must cast each value it reads.
    */
   private static final Map fontNameMap = new HashMap();
   /**
    * Assigned as the last step of the static block and used only as the message for the exception
    * that fromFont throws.
    */
   private static String failureMessage;

   /**
    * Returns "" when fontName has no registered table. A null fontName also gives "", since
    * HashMap.get(null) returns null when no null key was put. Otherwise the result is whatever the
    * font's table returns for the code.
    */
   public static String fromFont(char code, String fontName) {
      try {
         // A value that is not an IntStringHashMap would make this cast throw ClassCastException,
         // which the catch below wraps.
         IntStringHashMap names = (IntStringHashMap)fontNameMap.get(fontName);

         // An unknown font is answered here, so the table lookup below never runs on a null
         // reference.
         if (names == null) {
            return "";
         }

         // The char widens to int for the key, so '!' (code 33) looks up key 33.
         return names.get(code);
      } catch (Exception e) {
         // Any exception from the cast or the lookup is passed with failureMessage to
         // DoletRuntimeException, so callers see one unchecked exception type.
         throw new DoletRuntimeException(e, failureMessage);
      }
   }

   static {
      // Each table is filled in ascending key order and locked right after its last put, before
      // the next table starts.
      jazzCordNames.put(33, "");
      jazzCordNames.put(34, "");
      jazzCordNames.put(35, "");
      jazzCordNames.put(45, "");
      jazzCordNames.put(47, "");
      jazzCordNames.put(48, "");
      jazzCordNames.put(49, "");
      jazzCordNames.put(50, "");
      jazzCordNames.put(51, "");
      jazzCordNames.put(52, "");
      jazzCordNames.put(53, "");
      jazzCordNames.put(54, "");
      jazzCordNames.put(55, "");
      jazzCordNames.put(56, "");
      jazzCordNames.put(57, "");
      // Here and below, toChars runs first and toText second, and each call gets a fresh array
      // from its literal.
      jazzCordNames.put(58, toText(toChars("")));
      jazzCordNames.put(59, toText(toChars("")));
      jazzCordNames.put(60, "");
      jazzCordNames.put(62, "");
      jazzCordNames.put(64, "");
      jazzCordNames.put(65, "");
      jazzCordNames.put(66, "");
      jazzCordNames.put(67, "");
      jazzCordNames.put(68, "");
      jazzCordNames.put(69, "");
      jazzCordNames.put(70, "");
      jazzCordNames.put(71, "");
      jazzCordNames.put(72, toText(toChars("")));
      jazzCordNames.put(73, toText(toChars("")));
      jazzCordNames.put(74, toText(toChars("")));
      jazzCordNames.put(75, toText(toChars("")));
      jazzCordNames.put(76, toText(toChars("")));
      jazzCordNames.put(77, toText(toChars("")));
      jazzCordNames.put(78, toText(toChars("")));
      jazzCordNames.put(79, toText(toChars("")));
      jazzCordNames.put(80, toText(toChars("")));
      jazzCordNames.put(81, toText(toChars("")));
      jazzCordNames.put(82, toText(toChars("")));
      jazzCordNames.put(83, toText(toChars("")));
      jazzCordNames.put(84, toText(toChars("")));
      jazzCordNames.put(85, toText(toChars("")));
      jazzCordNames.put(86, toText(toChars("")));
      jazzCordNames.put(87, toText(toChars("")));
      jazzCordNames.put(88, toText(toChars("")));
      jazzCordNames.put(89, toText(toChars("")));
      jazzCordNames.put(90, toText(toChars("")));
      jazzCordNames.put(91, toText(toChars("")));
      jazzCordNames.put(92, toText(toChars("")));
      jazzCordNames.put(93, toText(toChars("")));
      jazzCordNames.put(94, toText(toChars("")));
      jazzCordNames.put(96, toText(toChars("")));
      jazzCordNames.put(97, "");
      jazzCordNames.put(98, "");
      jazzCordNames.put(99, "");
      jazzCordNames.put(100, "");
      jazzCordNames.put(101, "");
      jazzCordNames.put(102, "");
      jazzCordNames.put(103, "");
      jazzCordNames.put(104, "");
      jazzCordNames.put(105, "");
      jazzCordNames.put(106, "");
      jazzCordNames.put(107, "");
      jazzCordNames.put(108, "");
      jazzCordNames.put(109, "");
      jazzCordNames.put(110, "");
      jazzCordNames.put(111, "");
      jazzCordNames.put(112, "");
      jazzCordNames.put(113, "");
      jazzCordNames.put(114, "");
      jazzCordNames.put(115, "");
      jazzCordNames.put(116, "");
      jazzCordNames.put(117, "");
      jazzCordNames.put(118, "");
      jazzCordNames.put(119, "");
      jazzCordNames.put(120, "");
      jazzCordNames.put(121, "");
      jazzCordNames.put(122, "");
      jazzCordNames.put(131, toText(toChars("")));
      jazzCordNames.put(132, toText(toChars("")));
      jazzCordNames.put(133, toText(toChars("")));
      jazzCordNames.put(134, toText(toChars("")));
      jazzCordNames.put(135, toText(toChars("")));
      jazzCordNames.put(136, toText(toChars("")));
      jazzCordNames.put(137, toText(toChars("")));
      jazzCordNames.put(138, toText(toChars("")));
      jazzCordNames.put(139, toText(toChars("")));
      jazzCordNames.put(140, toText(toChars("")));
      jazzCordNames.put(141, toText(toChars("")));
      jazzCordNames.put(142, toText(toChars("")));
      jazzCordNames.put(143, toText(toChars("")));
      jazzCordNames.put(144, toText(toChars("")));
      jazzCordNames.put(145, toText(toChars("")));
      jazzCordNames.put(146, toText(toChars("")));
      jazzCordNames.put(147, toText(toChars("")));
      jazzCordNames.put(148, toText(toChars("")));
      jazzCordNames.put(149, toText(toChars("")));
      jazzCordNames.put(150, toText(toChars("")));
      jazzCordNames.put(151, toText(toChars("")));
      jazzCordNames.put(152, toText(toChars("")));
      jazzCordNames.put(153, toText(toChars("")));
      jazzCordNames.put(154, toText(toChars("")));
      jazzCordNames.put(155, toText(toChars("")));
      jazzCordNames.put(156, toText(toChars("")));
      jazzCordNames.put(157, toText(toChars("")));
      jazzCordNames.put(158, toText(toChars("")));
      jazzCordNames.put(159, toText(toChars("")));
      jazzCordNames.put(160, toText(toChars("")));
      jazzCordNames.put(161, toText(toChars("")));
      jazzCordNames.put(162, toText(toChars("")));
      jazzCordNames.put(163, toText(toChars("")));
      jazzCordNames.put(164, toText(toChars("")));
      jazzCordNames.put(165, toText(toChars("")));
      jazzCordNames.put(166, toText(toChars("")));
      jazzCordNames.put(167, toText(toChars("")));
      jazzCordNames.put(168, toText(toChars("")));
      jazzCordNames.put(169, toText(toChars("")));
      jazzCordNames.put(170, toText(toChars("")));
      jazzCordNames.put(171, toText(toChars("")));
      jazzCordNames.put(172, toText(toChars("")));
      jazzCordNames.put(173, toText(toChars("")));
      jazzCordNames.put(174, toText(toChars("")));
      jazzCordNames.put(175, toText(toChars("")));
      jazzCordNames.put(176, toText(toChars("")));
      jazzCordNames.put(179, toText(toChars("")));
      jazzCordNames.put(180, toText(toChars("")));
      jazzCordNames.put(181, "");
      jazzCordNames.put(182, toText(toChars("")));
      jazzCordNames.put(183, toText(toChars("")));
      jazzCordNames.put(184, toText(toChars("")));
      jazzCordNames.put(185, toText(toChars("")));
      jazzCordNames.put(186, toText(toChars("")));
      jazzCordNames.put(187, "");
      jazzCordNames.put(188, toText(toChars("")));
      jazzCordNames.put(190, toText(toChars("")));
      jazzCordNames.put(191, toText(toChars("")));
      jazzCordNames.put(192, toText(toChars("")));
      jazzCordNames.put(193, toText(toChars("")));
      jazzCordNames.put(194, toText(toChars("")));
      jazzCordNames.put(195, toText(toChars("")));
      jazzCordNames.put(197, toText(toChars("")));
      jazzCordNames.put(199, toText(toChars("")));
      jazzCordNames.put(200, toText(toChars("")));
      jazzCordNames.put(201, toText(toChars("")));
      jazzCordNames.put(203, toText(toChars("")));
      jazzCordNames.put(204, toText(toChars("")));
      jazzCordNames.put(205, toText(toChars("")));
      jazzCordNames.put(206, toText(toChars("")));
      jazzCordNames.put(207, toText(toChars("")));
      jazzCordNames.put(208, toText(toChars("")));
      jazzCordNames.put(209, toText(toChars("")));
      jazzCordNames.put(210, toText(toChars("")));
      jazzCordNames.put(211, toText(toChars("")));
      jazzCordNames.put(212, toText(toChars("")));
      jazzCordNames.put(213, toText(toChars("")));
      jazzCordNames.put(214, toText(toChars("")));
      jazzCordNames.put(215, toText(toChars("")));
      jazzCordNames.put(216, toText(toChars("")));
      jazzCordNames.put(217, toText(toChars("")));
      jazzCordNames.put(218, toText(toChars("")));
      jazzCordNames.put(219, toText(toChars("")));
      jazzCordNames.put(220, toText(toChars("")));
      jazzCordNames.put(221, toText(toChars("")));
      jazzCordNames.put(222, toText(toChars("")));
      jazzCordNames.put(223, toText(toChars("")));
      jazzCordNames.put(224, toText(toChars("")));
      jazzCordNames.put(225, toText(toChars("")));
      jazzCordNames.put(226, toText(toChars("")));
      jazzCordNames.put(227, toText(toChars("")));
      jazzCordNames.put(229, toText(toChars("")));
      jazzCordNames.put(230, toText(toChars("")));
      jazzCordNames.put(231, toText(toChars("")));
      jazzCordNames.put(232, toText(toChars("")));
      jazzCordNames.put(233, toText(toChars("")));
      jazzCordNames.put(234, toText(toChars("")));
      jazzCordNames.put(235, toText(toChars("")));
      jazzCordNames.put(236, toText(toChars("")));
      jazzCordNames.put(237, toText(toChars("")));
      jazzCordNames.put(238, toText(toChars("")));
      jazzCordNames.put(239, toText(toChars("")));
      jazzCordNames.put(240, toText(toChars("")));
      jazzCordNames.put(241, toText(toChars("")));
      jazzCordNames.put(242, toText(toChars("")));
      jazzCordNames.put(243, toText(toChars("")));
      jazzCordNames.put(244, toText(toChars("")));
      jazzCordNames.put(245, toText(toChars("")));
      jazzCordNames.put(246, toText(toChars("")));
      jazzCordNames.put(247, toText(toChars("")));
      jazzCordNames.put(248, toText(toChars("")));
      jazzCordNames.put(249, toText(toChars("")));
      jazzCordNames.put(250, toText(toChars("")));
      jazzCordNames.put(251, toText(toChars("")));
      jazzCordNames.put(252, toText(toChars("")));
      jazzCordNames.put(253, toText(toChars("")));
      jazzCordNames.put(254, toText(toChars("")));
      // lock() comes only after every jazzCordNames entry has been added, and nothing in this
      // class puts into a table after locking it.
      jazzCordNames.lock();
      // The six smaller tables follow the same put-then-lock pattern with far fewer codes.
      maestroNames.put(35, "");
      maestroNames.put(40, "");
      maestroNames.put(41, "");
      maestroNames.put(43, "");
      maestroNames.put(45, "");
      maestroNames.put(98, "");
      maestroNames.put(111, "");
      maestroNames.put(177, "");
      maestroNames.put(191, "");
      maestroNames.lock();
      jazzNames.put(33, "");
      jazzNames.put(35, "");
      jazzNames.put(40, "");
      jazzNames.put(41, "");
      jazzNames.put(43, "");
      jazzNames.put(98, "");
      jazzNames.put(111, "");
      jazzNames.put(177, "");
      jazzNames.put(191, "");
      jazzNames.lock();
      petrucciNames.put(33, "");
      petrucciNames.put(35, "");
      petrucciNames.put(40, "");
      petrucciNames.put(41, "");
      petrucciNames.put(43, "");
      petrucciNames.put(98, "");
      petrucciNames.put(111, "");
      petrucciNames.put(177, "");
      petrucciNames.put(191, "");
      petrucciNames.lock();
      engraverNames.put(33, "");
      engraverNames.put(35, "");
      engraverNames.put(40, "");
      engraverNames.put(41, "");
      engraverNames.put(43, "");
      engraverNames.put(98, "");
      engraverNames.put(111, "");
      engraverNames.put(177, "");
      engraverNames.put(191, "");
      engraverNames.lock();
      // Unlike most of the small tables, this one has no entry for 33.
      kousakuNames.put(35, "");
      kousakuNames.put(40, "");
      kousakuNames.put(41, "");
      kousakuNames.put(43, "");
      kousakuNames.put(45, "");
      kousakuNames.put(68, "");
      kousakuNames.put(98, "");
      kousakuNames.put(111, "");
      kousakuNames.put(127, "");
      kousakuNames.put(133, "");
      kousakuNames.put(177, "");
      kousakuNames.put(191, "");
      kousakuNames.lock();
      // This is the only table besides jazzCordNames with entries for 180 and 231.
      chaconneNames.put(33, "");
      chaconneNames.put(35, "");
      chaconneNames.put(40, "");
      chaconneNames.put(41, "");
      chaconneNames.put(43, "");
      chaconneNames.put(98, "");
      chaconneNames.put(111, "");
      chaconneNames.put(177, "");
      chaconneNames.put(180, "");
      chaconneNames.put(191, "");
      chaconneNames.put(231, "");
      chaconneNames.lock();
      // There are seven registrations, one per table, and each key is built the same way as the
      // stored values. Because HashMap compares keys with equals, fromFont matches any equal
      // string, not only the interned instance.
      fontNameMap.put(toText(toChars("")), jazzCordNames);
      fontNameMap.put(toText(toChars("")), maestroNames);
      fontNameMap.put(toText(toChars("")), jazzNames);
      fontNameMap.put(toText(toChars("")), petrucciNames);
      fontNameMap.put(toText(toChars("")), engraverNames);
      fontNameMap.put(toText(toChars("")), kousakuNames);
      fontNameMap.put(toText(toChars("")), chaconneNames);
      // failureMessage is set last, after every table is registered.
      failureMessage = toText(toChars(""));
   }

   // A one-character string additionally has its only char masked with 0x2a.
   private static char[] toChars(String obf) {
      // toCharArray returns a new array, so the in-place changes here and in toText never alter
      // the string literal.
      char[] arr = obf.toCharArray();

      // Only a single-character input gets this extra step. Empty and longer inputs pass through
      // unchanged. A one-char input is later also XORed with 39 at index 0 in toText, so its net
      // change is XOR 13 (42 ^ 39).
      if (arr.length == 1) {
         arr[0] ^= 42;
      }

      return arr;
   }

   // Unmasks each char with a repeating five-value key and interns the result.
   private static String toText(char[] it) {
      // Rewrites the caller's array in place and builds the String from the changed array.
      int len = it.length;

      for (int i = 0; i < len; i++) {
         // The key repeats every five positions: index 0 uses 39, 1 uses 50, 2 uses 86, 3 uses 74
         // and 4 uses 42. Index 7 gives 7 % 5 = 2, so it uses 86. XOR is its own inverse, so
         // applying the same key twice restores the chars.
         it[i] = (char)(it[i] ^ (i % 5 == 0 ? 39 : (i % 5 == 1 ? 50 : (i % 5 == 2 ? 86 : (i % 5 == 3 ? 74 : 42)))));
      }

      // intern returns the canonical pooled instance, so equal results built anywhere in this
      // class share one String object.
      return (new String(it)).intern();
   }
}
