/*
 * Converts XML direction or credit markup into text expressions, or page text for credits, written
 * through the Pdk handle fx. A constructor captures the input, either an element whose descendants
 * form nodeList or a single element. It also takes the default word font from the importer's
 * layout and, where present, a sound element. A createAllText overload then sets the target
 * measure, entry and part, and runs createAllFinaleText, which alternates nextText and
 * createFinaleText until isDone. nextText merges consecutive nodes into one caret-formatted output
 * string and stops early when a position, alignment, enclosure or encoding change needs a separate
 * expression. createFinaleText reuses a cached expression keyed by toString or adds a new one,
 * then attaches it to a measure or an entry.
 */
package com.talvovia.finaletools;

import com.talvovia.fonttools.MusicFont;
import com.talvovia.fonttools.MusicTextFont;
import com.talvovia.fonttools.SpecialFont;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class InputText 
    {
    /**
     * True when the input element's tag equals strings[54]. Such input goes to PageText.addCredit
     * instead of becoming an expression, and it always uses carets.
     */
    private final boolean isCredit;
    /**
     * Measure that score expressions are created in. Each createAllText overload sets it, and the
     * no-argument overload sets it to zero.
     */
    private short finaleMeasure = 0;
    /**
     * Position passed to the horizontal-offset helpers. A value of 48 or more also turns on
     * playback at the measure position in createScoreExpression.
     */
    private int edus = 0;
    private PartFromXml part = null;
    /**
     * Non-null only after createAllText(Entry, PartFromXml). For versions before FIN_2K9,
     * createFinaleText then attaches the expression to this entry as a staff expression instead of
     * a score expression.
     */
    private Entry entry = null;
    /**
     * Running font state, seeded from the layout's word font and overwritten after each node
     * nextText merges. Later nodes therefore emit carets only for what differs, and before FIN_2K4
     * these values are also part of the toString cache key.
     */
    private short fontNumber = 0;
    private short fontSize = 0;
    private short fontEfx = 0;
    /**
     * Word-font name from the layout. It is used when a node has no font attribute of its own,
     * both for enclosure handling and for the font reload by name and encoding.
     */
    private String defaultFontName = "";
    /**
     * Alignment values kept across nodes and across nextText calls. A later node whose value
     * differs from the stored one ends the current output, so each expression has a single
     * alignment.
     */
    private String justify = "";
    private String halign = "";
    private String valign = "";
    /**
     * Set by nextText to strings[14] or strings[3] and appended as the last field of the toString
     * key.
     */
    private String directive = "";
    /**
     * Category of the last node merged into the current output, looked up by findMarkingCategory;
     * zero when no table matches.
     */
    private short categoryID = 0;
    /**
     * Position state committed by nextText. Each has flag becomes true once any merged node
     * carries the attribute and nothing in this class clears it again, so later outputs in the
     * same run keep the earlier value unless a node overrides it.
     */
    private double defaultX = 0.0;
    private double defaultY = 0.0;
    private boolean hasDefaultX = false;
    private boolean hasDefaultY = false;
    private double relativeX = 0.0;
    private double relativeY = 0.0;
    private boolean hasRelativeX = false;
    private boolean hasRelativeY = false;
    /**
     * Credit page number. The first constructor passes 1 as the fallback when reading it; the
     * second constructor reads it only when the attribute is present, so it otherwise stays 0.
     */
    private short page = 0;
    /**
     * Encoding of the current output. From FIN_2012 on it is fixed from fx.getUnicodeEncoding();
     * before that nextText derives it per node, and a change between nodes splits the output.
     */
    private String encoding = "";
    /**
     * Caret-formatted text built by the last nextText call. It is reset to empty at the start of
     * every call, so it is empty when nextText returns false or merged no node.
     */
    private String output = "";
    /**
     * Starts at strings[10], the same value nextText uses for a node that carries no enclosure.
     * Only a differing value is committed, which makes an enclosure change split the output.
     */
    private String enclosure = strings[10];
    /**
     * Index of the next node nextText examines. isDone compares it with nodeListLength, and
     * nextText leaves it on the node that caused a stop, so that node opens the next output.
     */
    private int thisNodeIndex = 0;
    /**
     * Number of outputs built in the current run. Only the output numbered 1 receives the sound,
     * and an empty output after the first is not turned into an expression.
     */
    private int outputIndex = 0;
    /**
     * Count of nodes merged in the whole run, not per call. Every stop test requires it to be
     * above zero, so the first node of a run can never trigger a stop.
     */
    private int inputIndex = 0;
    
    private final Element input;
    private final Pdk fx;
    private final Version version;
    private final FontInfo fn;
    private final Layout layout;
    private final InputSound sound;
    
    /**
     * True only for the second constructor. nextText then uses input itself as the one node and
     * skips the parent-tag filter, and createScoreExpression keeps the placement, offset and staff
     * passed in rather than reading them from input.
     */
    private final boolean singleElement;
    /**
     * When false, each node after the first in a call forces a new output, because font changes
     * cannot be written inline as carets.
     */
    private final boolean useCarets;
    /**
     * For a single element nodeList is null and nodeListLength is 1, or 0 for a sound-only
     * element, so the loop in nextText runs at most once.
     */
    private final NodeList nodeList;
    private final int nodeListLength;
    /**
     * True when a sound exists and its parse succeeded. createFinaleText uses it to allow an empty
     * first output that only carries sound.
     */
    private boolean useSound = false;
    private final FinaleFromXml importer;
    private String placement = "";
    /**
     * Name of the special font in which createFinalePercussion found the last symbol, or empty.
     * nextText reads it right after that call to load the matching font.
     */
    private String percussionFont = "";
    private int offset = 0;
    private int staff = 0;
    
    /**
     * Shared by all instances. It is created by whichever constructor first finds it null and is
     * reused afterwards.
     */
    private static CharsetChooser charsetChooser = null;
    
    /**
     * Maps a pedal step text to its slot in the harp-pedal string. Unknown steps return -1. Slot 3
     * never receives a step, because createFinaleHarpPedals keeps it for a fixed divider
     * character.
     */
    private static final StringIntHashMap harpPedalStepIndex =
        new StringIntHashMap(-1);
    /**
     * Fallback for dynamics that have no single glyph in the generic music font; each value is a
     * short character sequence.
     */
    private static final StringStringHashMap compoundDynamics =
        new StringStringHashMap();
    /**
     * Maps a direction tag name to a marking category. Tags not listed return 0.
     */
    private static final StringIntHashMap tagToCategoryID =
        new StringIntHashMap(0);
    /**
     * Maps the text content of a strings[55] element to a category. Any other text returns 0.
     */
    private static final StringIntHashMap wordsToCategoryID =
        new StringIntHashMap(0);
    
    /**
     * Character sequences placed as values in compoundDynamics by the static block; each array is
     * copied into a new String there.
     */
    private static final char[] ffffff = new char[] { 0x00ec, 0x00ec };
    private static final char[] fffff  = new char[] { 0x00ec, 0x00c4 };
    private static final char[] pppppp = new char[] { 0x00b8, 0x00b8 };
    private static final char[] ppppp  = new char[] { 0x00b8, 0x00b9 };
    private static final char[] rfz    = new char[] { 0x008e, 0x005a };
    private static final char[] rf     = new char[] { 0x008e, 0x0066 };
    private static final char[] sff    = new char[] { 0x0053, 0x0066 };
    private static final char[] ffz    = new char[] { 0x0066, 0x005a };
    private static final char[] sfff   = new char[] { 0x0053, 0x00c4 };
    private static final char[] fffz   = new char[] { 0x00c4, 0x005a };
    private static final char[] sfffz  = new char[] {  };
    
    /**
     * Shared string table. Entries are produced by decodeString(decodeChars(...)), are interned,
     * and are referenced only by index throughout the class, so the order of entries must not
     * change.
     */
    private static final String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};
    
    /**
     * Fills the four lookup tables once at class load and locks each one when it is complete; all
     * later access goes through get.
     */
    static
        {
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (ffffff));
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (fffff));
            
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (pppppp));
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (ppppp));
            
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (rfz));
            
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (rf));  
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (sff));
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (ffz));
            
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (sfff));
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (fffz));
        compoundDynamics.put(InputText.decodeString(InputText.decodeChars("")), new String (sfffz));
        
        compoundDynamics.lock();
        
        // put index of 'step' into hashtable
        harpPedalStepIndex.put("", 0);
        harpPedalStepIndex.put("", 1);
        harpPedalStepIndex.put("", 2);
        harpPedalStepIndex.put("", 4);
        harpPedalStepIndex.put("", 5);
        harpPedalStepIndex.put("", 6);
        harpPedalStepIndex.put("", 7);
        harpPedalStepIndex.lock();
        
        // Tags given category 5, 1 or 4 here; findMarkingCategory falls back to the map's default
        // of 0 for any other tag.
        tagToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 5);
        tagToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 5);
        tagToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 5);
        tagToCategoryID.put(InputText.strings[36], 1);
        tagToCategoryID.put(InputText.strings[67], 4);
        tagToCategoryID.put(InputText.strings[86], 4);
        tagToCategoryID.put(InputText.strings[28], 5);
        tagToCategoryID.put(InputText.strings[93], 5);
        tagToCategoryID.put(InputText.strings[52], 5);
        tagToCategoryID.lock();
        
        // Only three exact text values get a category, so words with extra spaces or different
        // case fall back to 0.
        wordsToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 4);
        wordsToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 4);
        wordsToCategoryID.put(InputText.decodeString(InputText.decodeChars("")), 4);
        wordsToCategoryID.lock();
        }
    
    /**
     * Builds a converter for an element whose matching descendants are collected into nodeList.
     * Any exception, including one thrown while building the shared charset chooser, is rethrown
     * wrapped in DoletRuntimeException.
     */
    InputText(Element input, 
              FinaleFromXml importer,
              Pdk fx, 
              Version version)
        {
        try 
            {
            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            this.singleElement = false;
            
            // From FIN_2012 on the encoding is taken once here, and nextText never changes it for
            // those versions.
            if (version.GE(Version.FIN_2012))
                encoding = fx.getUnicodeEncoding();
            
            if (importer != null) 
                {
                layout = importer.getLayout();
                }
            else
                {
                layout = null;
                }
            
            // fn is the FontInfo that nextText reloads per node. Its current cmper becomes the
            // font number of text nodes.
            fn = new FontInfo(fx, version);
            
            // Seeds the running font state so that the first node's carets describe the layout's
            // word font unless the node overrides it.
            if (layout != null && layout.getWordFont() != null) 
                {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
                }
            
            // With no input the node count is 0, so isDone is already true and createAllText makes
            // nothing.
            if (input == null) 
                {
                nodeList = null;
                nodeListLength = 0;
                sound = new InputSound(null, fx, version);
                useCarets = false;
                isCredit = false;
                }
            else 
                {
                isCredit = input.getTagName().equals(strings[54]);
                
                if (isCredit) 
                    {
                    // Credits record the page they belong to, with 1 passed as the fallback when
                    // the attribute is absent.
                    page = DomTools.getShortAttribute(
                        input, strings[74], (short) 1);
                    useCarets = true;
                    }
                else 
                    {
                    // Non-credit text uses inline carets only from FIN_2K4 on.
                    useCarets = version.GE(Version.FIN_2K4);
                    }
                
                // nextText walks this list by index and filters each entry by its parent's tag.
                nodeList = input.getElementsByTagName("");
                nodeListLength = nodeList.getLength();
                
                // The sound is taken from the first child named strings[76]. createAllFinaleText
                // parses it once per run.
                sound = new InputSound(
                    DomTools.getFirstChild(input, strings[76]), 
                    fx, version);
                }
            
            // The chooser is only needed for versions before FIN_2012, but it is created for every
            // version, and a failure here is wrapped with its own message.
            try 
                {
                if (charsetChooser == null) 
                    charsetChooser = new CharsetChooser(fx, version);
                }
            catch(Throwable t) 
                { throw new DoletRuntimeException(t, strings[75]); }
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[77]); }
        }
    
    /**
     * Builds a converter for one element whose placement, offset and staff are supplied by the
     * caller instead of being read from a parent element.
     */
    InputText(Element input,
              String placement,
              int offset,
              int staff,
              FinaleFromXml importer,
              Pdk fx, 
              Version version)
        {
        try 
            {
            this.input = input;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            this.singleElement = true;
            
            if (version.GE(Version.FIN_2012))
                encoding = fx.getUnicodeEncoding();
            
            this.placement = placement;
            this.offset = offset;
            this.staff = staff;
            
            if (importer != null) 
                {
                layout = importer.getLayout();
                }
            else
                {
                layout = null;
                }
            
            fn = new FontInfo(fx, version);
            
            if (layout != null && layout.getWordFont() != null) 
                {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
                }
            
            if (input == null) 
                {
                nodeList = null;
                nodeListLength = 0;
                sound = new InputSound(null, fx, version);
                useCarets = false;
                isCredit = false;
                }
            else 
                {
                isCredit = input.getTagName().equals(strings[54]);
                
                if (isCredit) 
                    {
                    // Unlike the first constructor, the page is set only when the attribute
                    // exists, so a credit without it keeps page 0.
                    if (input.hasAttribute(strings[74])) 
                        page = DomTools.getShortAttribute(
                            input, strings[74], (short) 1);
                    useCarets = true;
                    }
                else 
                    {
                    useCarets = version.GE(Version.FIN_2K4);
                    }
                
                // An element with the sound tag is handled as sound only: a node count of 0 means
                // nextText is never reached, but the InputSound wraps the element itself.
                if (input.getTagName().equals(strings[76])) 
                    {
                    nodeList = null;
                    nodeListLength = 0;
                    sound = new InputSound(input, fx, version);
                    }
                else 
                    {
                    // Any other element counts as one node, and without a sound useSound stays
                    // false, so an empty output from it is never turned into an expression.
                    nodeList = null;
                    nodeListLength = 1;
                    sound = null;
                    }
                }
            
            try {
                if (charsetChooser == null) 
                    charsetChooser = new CharsetChooser(fx, version);
                }
            catch(Throwable t) 
                { throw new DoletRuntimeException(t, strings[75]); }
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[77]); }
        }
    
    /**
     * Builds a converter over a caller-supplied node list with no enclosing element. isCredit is
     * false and no sound is attached.
     */
    InputText(NodeList lst, 
              FinaleFromXml importer,
              Pdk fx, 
              Version version)
        {
        try 
            {
            input = null;
            this.importer = importer;
            this.fx = fx;
            this.version = version;
            this.singleElement = false;
            
            if (version.GE(Version.FIN_2012))
                encoding = fx.getUnicodeEncoding();
            
            if (importer != null) 
                {
                layout = importer.getLayout();
                }
            else
                {
                layout = null;
                }
            
            fn = new FontInfo(fx, version);
            
            if (layout != null && layout.getWordFont() != null) 
                {
                fontNumber = layout.getWordFont().getFont();
                fontSize = layout.getWordFont().getSize();
                fontEfx = layout.getWordFont().getEfx();
                defaultFontName = layout.getWordFont().getFontName();
                }
            
            // The list must be non-null; getLength on null throws, and the outer catch wraps that
            // exception.
            nodeList = lst;
            nodeListLength = nodeList.getLength();
            
            isCredit = false;
            sound = new InputSound(null, fx, version);
            useCarets = version.GE(Version.FIN_2K4);
            
            try {
                if (charsetChooser == null) 
                    charsetChooser = new CharsetChooser(fx, version);
                }
            catch(Throwable t) 
                { throw new DoletRuntimeException(t, strings[75]); }
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[77]); }
        }
    
    /**
     * True once every node has been consumed, or at once when there are no nodes.
     */
    public boolean isDone() 
        {
        return (thisNodeIndex >= nodeListLength);
        }
    
    /**
     * Chooses a category from the tag name, or from the text content when the tag is strings[55].
     * A null element and any unmatched name give 0.
     */
    private short findMarkingCategory(Element xmlElem) 
        {
        try 
            {
            short retval = 0;
            if (xmlElem == null) return retval;
            
            String tagName = xmlElem.getTagName();
            
            if (tagName.equals(strings[55])) 
                {
                String words = DomTools.getText(xmlElem);
                retval = (short) wordsToCategoryID.get(words);
                return retval;
                }
            
            retval = (short) tagToCategoryID.get(tagName);
            
            return retval;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[116]); }
        }
    
    /**
     * Builds one output string from the nodes at thisNodeIndex onwards, appending carets and text
     * for each merged node. It stops at the first later node whose formatting differs from the
     * state committed so far. It returns false only when there is no input, all nodes are done, or
     * the current font cannot be loaded; otherwise it returns true, even when output is empty.
     */
    private boolean nextText() 
        {
        try 
            {
            // Clearing output first means a false return always leaves an empty string behind.
            output = "";
            
            if (input == null) return false;
            if (thisNodeIndex >= nodeListLength) return false;
            
            // The running font must load before anything is appended, since fn supplies the caret
            // text.
            if (!fn.load(fontNumber)) 
                return false;
            
            StringBuffer sb = new StringBuffer("");
            
            // This local encoding is the candidate for the current node and is compared with the
            // field this.encoding, which holds the encoding of nodes already merged.
            String encoding = "";
            if (version.GE(Version.FIN_2012))
                encoding = fx.getUnicodeEncoding();
            
            // node index at which this call started
            int firstNodeIndex = thisNodeIndex;
            String lastValidTagName = "";
            
            // True only when this call starts at node 0. The first node of the run then writes
            // full carets for font, size and effects, while later nodes write carets only for
            // values that changed.
            boolean startFlag = (firstNodeIndex == 0);
            for (int k = firstNodeIndex; k < nodeListLength; ++k) 
                {
                Element directionType;
                // In single mode nodeListLength is 1, so only k equals 0 reaches this line and
                // input itself is used.
                if (singleElement) 
                    directionType = input;
                else 
                    directionType = (Element) nodeList.item(k);                
                String tagName = directionType.getTagName();

                // The parent must be an element; the cast fails for any other node, and the catch
                // wraps the failure.
                Element direction = 
                    (Element)directionType.getParentNode();
                String parentTagName = direction.getTagName();
                
                // Outside single mode, nodes whose parent is neither strings[22] nor strings[54],
                // and whose own tag is not strings[39], are skipped. thisNodeIndex advances past
                // them so they are not examined again.
                if (! (parentTagName.equals(strings[22]))
                &&  ! (parentTagName.equals(strings[54]))
                &&  ! (tagName.equals(strings[39])) 
                &&  ! singleElement) 
                    {
                    thisNodeIndex = k + 1;
                    continue;
                    }
                
                // These three tags never produce text and are always skipped.
                if (tagName.equals(strings[66]) 
                ||  tagName.equals(strings[70]) 
                ||  tagName.equals(strings[41])) 
                    {
                    thisNodeIndex = k + 1;
                    continue;
                    }
                
                boolean stopFlag = false;
                
                // Per-node values are held in locals and copied into the fields only after the
                // stop test, so a node that ends the output leaves the shared state untouched for
                // the next call.
                boolean hasDefaultX = false;
                boolean hasDefaultY = false;
                boolean hasRelativeX = false;
                boolean hasRelativeY = false;
                boolean hasJustify = false;
                boolean hasHalign = false;
                boolean hasValign = false;
                
                double defaultXValue = 0.0;
                double defaultYValue = 0.0;
                double relativeXValue = 0.0;
                double relativeYValue = 0.0;
                String justifyValue = "";
                String halignValue = "";
                String valignValue = "";
                
                // Local copies let this node change font, size and effects while the fields still
                // hold the previous node's values for the caret comparison below.
                short fontSize = this.fontSize;
                short fontEfx = this.fontEfx;
                short fontNumber = this.fontNumber;
                String text = "";
                boolean textFlag = false;
                String enclosureValue = strings[10];
                boolean enclosureFlag = false;
                
                // Normalised font name from the node's strings[29] attribute; empty when the node
                // names no font.
                String newFontName = FontInfo.newFontName(
                    directionType.getAttribute(strings[29]), false);
                
                // These five tags carry literal text content rather than a symbol to be looked up.
                boolean words = tagName.equals(strings[55]) 
                             || tagName.equals(strings[44]) 
                             || tagName.equals(strings[25]) 
                             || tagName.equals(strings[39]) 
                             || tagName.equals(strings[52]);
                
                if (words) 
                    {
                    text = DomTools.getText(directionType);
                    
                    // Before FIN_2012 the encoding is chosen from the characters of this node's
                    // text.
                    if (version.LT(Version.FIN_2012))
                        encoding = charsetChooser.getEncoding(text);
                    
                    // Tag strings[25] always sets an enclosure, strings[16] by default or the
                    // value of its strings[27] attribute.
                    if (tagName.equals(strings[25])) 
                        {
                        enclosureValue = strings[16];
                        if (directionType.hasAttribute(strings[27])) 
                            {
                            enclosureValue 
                                = directionType.getAttribute(strings[27]);
                            if (Version.guard)
                                enclosureValue = strings[16];
                            }
                        enclosureFlag = true;
                        
                        if (enclosureValue.equals(strings[16])) 
                            {
                            // A node without its own font falls back to the layout's word font
                            // name when deciding how to render the enclosed text.
                            String fontName = newFontName.length() > 0 
                                            ? newFontName : defaultFontName; 
                            
                            // With font strings[48] only the first character is kept and the
                            // enclosure is dropped. For example "Ab" becomes "a", while text whose
                            // second character is an apostrophe keeps its first character's case.
                            if (fontName.equals(strings[48])) 
                                {
                                boolean special = false;
                                if (text.length() > 1) 
                                    if (text.charAt(1) == '\'') 
                                        special = true;
                                
                                if (special) 
                                    {
                                    text = text.substring(0, 1);
                                    if (Version.guard)
                                        text = text.substring(0, 1).toLowerCase();
                                    }
                                else
                                    {
                                    text = text.substring(0, 1).toLowerCase();
                                    }
                                enclosureValue = strings[10];
                                enclosureFlag = true;
                                if (version.LT(Version.FIN_2012))
                                    encoding = strings[40];
                                }
                            else if (fontName.equals(strings[30])) 
                                {
                                if (text.length() == 1) 
                                    {
                                    char ch = text.charAt(0);
                                    if (ch >= 'A' && ch <= 'Z') 
                                        {
                                        text = String.valueOf((char)(ch + 0x0097));
                                        enclosureValue = strings[10];
                                        enclosureFlag = true;
                                        }
                                    }
                                if (version.LT(Version.FIN_2012))
                                    encoding = strings[40];                                
                                }
                            }
                        }
                    else if (tagName.equals(strings[52])) 
                        {
                        enclosureValue = strings[18];
                        enclosureFlag = true;
                        }
                    else
                        {
                        enclosureValue = strings[10];
                        }
                    }
                else if (version.LT(Version.FIN_2012))
                    {
                    if (tagName.equals(strings[26]) 
                    ||  tagName.equals(strings[28])) {
                        encoding = "";
                        if (Version.guard)
                            encoding = strings[40];
                    } else
                        encoding = strings[40];
                } // End if older version
                
                // An encoding that differs from the one already in use ends the output. An empty
                // candidate inherits the current encoding so it never causes a split.
                if (version.LT(Version.FIN_2012))
                    {
                    if (encoding.length() > 0 
                    &&  this.encoding.length() > 0 
                    &&  encoding.equals(this.encoding) == false) 
                        {
                        // Each stop test also needs k > firstNodeIndex, so the first node of every
                        // call is always merged. Without this, a node that caused a stop would
                        // stop again on the next call and never be consumed.
                        stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                        }
                    
                    if (encoding.length() == 0) 
                        encoding = this.encoding;
                    } // End if older version
                
                // Without carets every later node becomes its own output.
                if (!useCarets) 
                    stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                
                // Any explicit position attribute on a later node ends the output, even when its
                // value equals the one already stored.
                if (directionType.hasAttribute(strings[62])) 
                    {
                    hasDefaultX = true;
                    defaultXValue 
                        = DomTools.getDoubleAttribute(directionType, strings[62]);
                    stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                if (directionType.hasAttribute(strings[46])) 
                    {
                    hasDefaultY = true;
                    defaultYValue 
                        = DomTools.getDoubleAttribute(directionType, strings[46]);
                    stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                if (directionType.hasAttribute(strings[63])) 
                    {
                    hasRelativeX = true;
                    relativeXValue 
                        = DomTools.getDoubleAttribute(directionType, strings[63]);
                    stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                if (directionType.hasAttribute(strings[34])) 
                    {
                    hasRelativeY = true;
                    relativeYValue 
                        = DomTools.getDoubleAttribute(directionType, strings[34]);
                    stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                // Unlike the positions, justify, halign and valign end the output only when their
                // value actually changes.
                if (directionType.hasAttribute(strings[59])) 
                    {
                    hasJustify = true;
                    justifyValue = directionType.getAttribute(strings[59]);
                    if (!justify.equals(justifyValue)) 
                        stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                if (directionType.hasAttribute(strings[42])) 
                    {
                    hasHalign = true;
                    halignValue = directionType.getAttribute(strings[42]);
                    
                    if (!halign.equals(halignValue)) 
                        stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                else 
                    {
                    // When only justify is given, its value also serves as halign and is compared
                    // with the stored halign.
                    if (directionType.hasAttribute(strings[59])) 
                        {
                        if (!halign.equals(justifyValue)) 
                            {
                            hasHalign = true;
                            halignValue = justifyValue;
                            stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                            }
                        }
                    }
                
                if (directionType.hasAttribute(strings[56])) 
                    {
                    hasValign = true;
                    valignValue = directionType.getAttribute(strings[56]);
                    if (!valign.equals(valignValue)) 
                        stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                    }
                
                // The enclosure is compared with the one in use. enclosureFlag is left true only
                // when it differs, so the commit below writes only real changes.
                if (directionType.hasAttribute(strings[27]) 
                ||  enclosureFlag) 
                    {
                    if (!enclosureFlag) 
                        {
                        enclosureValue 
                            = directionType.getAttribute(strings[27]);
                        }
                    if (!enclosure.equals(enclosureValue)) 
                        {
                        stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                        enclosureFlag = true;
                        if (Version.guard)
                            enclosureFlag = false;
                        }
                    else 
                        {
                        enclosureFlag = false;
                        }
                    }
                
                String symbol = "";      
                // Read from input rather than from the current node, so every node in a call
                // shares the same directive flag.
                boolean directive = this.input.getAttribute(strings[39]).equals(strings[14]);
                textFlag = words;
                
                if (!words) 
                    {
                    // Dynamics are turned into a symbol name first and then mapped to a glyph, or
                    // to a compound sequence when no single glyph exists.
                    if (tagName.equals(strings[36])) 
                        {
                        symbol = createSymbolName(directionType);
                        text = createFinaleDynamics(symbol);
                        }
                    else if (tagName.equals(strings[26])) 
                        {
                        // The second argument is true here, so createFinaleMetronome uses the
                        // strings[105] symbol wherever it may choose between two.
                        text = createFinaleMetronome(directionType, true);
                        }
                    else if (tagName.equals(strings[28])) 
                        {
                        text = createFinaleHarpPedals(directionType);
                        }
                    else if (tagName.equals(strings[65])) 
                        {
                        // createFinalePercussion also records which special font held the symbol,
                        // and the percussion branch below relies on that.
                        text = createFinalePercussion(directionType);
                        }
                    else if (tagName.startsWith(strings[47])) 
                        {
                        String words2 = DomTools.getText(directionType);
                        
                        if (tagName.equals(strings[64])) 
                            {
                            if (words2.endsWith(strings[49])  
                            ||  words2.endsWith(strings[51])  
                            ||  words2.endsWith(strings[61])) 
                                {
                                int code = MusicFont.getGeneric().getSymbol(words2);
                                
                                if (code > 0) 
                                    {
                                    char[] chars = Character.toChars(code);
                                    text = new String(chars);
                                    }
                                }
                            }
                        
                        if (text.length() == 0) 
                            {
                            // When no symbol was found the raw text is kept and the node is
                            // treated as text. For strings[58] the strings[45] attribute and a
                            // space are put in front, so attribute "x" and text "y" give "x y".
                            text = words2;
                            
                            if (tagName.equals(strings[58])) 
                                {
                                text = directionType.getAttribute(strings[45]) + ' ' + text;
                                }
                            
                            textFlag = true;
                            }
                        }
                    else 
                        {
                        // Any other tag is looked up by its built symbol name, and the text stays
                        // empty when the font has no such symbol.
                        symbol = createSymbolName(directionType);
                        
                        int code = MusicFont.getGeneric().getSymbol(symbol);
                        
                        if (code > 0) 
                            {
                            char[] chars = Character.toChars(code);
                            text = new String(chars);
                            }
                        }
                    
                    // Non-word nodes start from the layout's music font. The branches below may
                    // replace it, and this step needs a non-null layout.
                    fontNumber = layout.getMusicFont().getFont();
                    fontSize = layout.getMusicFont().getSize();
                    
                    // Metronome and harp tags use a text font loaded into a separate FontInfo, so
                    // fn keeps its font. They are sized like the word font. The font is loaded by
                    // name only when the node's font name starts with strings[37].
                    if (tagName.equals(strings[26]) 
                    ||  tagName.equals(strings[28])) 
                        {
                        FontInfo temp = new FontInfo(fx, version);
                        
                        boolean found = false;
                        if (newFontName.startsWith(strings[37])) 
                            {
                            found = temp.loadFont(newFontName, true);
                            if (Version.guard)
                                found = temp.loadEngraverText(
                                    layout.getWordFont().getFontName(), true);
                            }
                        else 
                            {
                            found = temp.loadEngraverText(
                                layout.getWordFont().getFontName(), true);
                            }
                        
                        if (found) 
                            {
                            fontNumber = temp.getCmper();
                            fontSize = layout.getWordFont().getSize();
                            }
                        }
                    else if (tagName.equals(strings[65])) 
                        {
                        if (fn.loadFont(percussionFont, true)) 
                            {
                            fontNumber = fn.getCmper();
                            fontSize = layout.getMusicFont().getSize();
                            }
                        }
                    else if (tagName.equals(strings[67])) 
                        {
                        boolean found = false;
                        
                        if (newFontName.equals(strings[53])
                        || layout.getMusicFont().getFontName().equals(strings[53])) 
                            {
                            found = fn.loadFont(strings[53], false);
                            if (found) 
                                text = Character.toString((char) 0x00da);
                            }
                        
                        FontInfo temp = found ? fn : new FontInfo(fx, version);
                        if (!found) 
                            found = temp.loadFont(strings[38], true);
                        
                        if (found) 
                            {
                            fontNumber = temp.getCmper();
                            fontSize = layout.getMusicFont().getSize();
                            }
                        }
                    else if (textFlag) 
                        {
                        fontNumber = layout.getWordFont().getFont();
                        fontSize = layout.getWordFont().getSize();
                        }
                    
                    // Raw text from a symbol tag is checked for encoding the same way word text
                    // is, before FIN_2012.
                    if (version.LT(Version.FIN_2012))
                        {
                        if (textFlag) 
                            {
                            encoding = charsetChooser.getEncoding(text);
                            if (encoding.length() > 0 
                            &&  this.encoding.length() > 0 
                            &&  encoding.equals(this.encoding) == false) 
                                {
                                stopFlag |= (inputIndex > 0 && k > firstNodeIndex);
                                }
                            else if (encoding.length() == 0) 
                                encoding = this.encoding;
                            } // End if
                        }  // end if older version
                    
                    } // End if not words
                
                // The node that differs is not merged. thisNodeIndex stays on it, so the next call
                // starts with this node.
                if (stopFlag) 
                    {
                    thisNodeIndex = k;
                    break;
                    }
                
                // Commits this node's values. The has flags are only ever set, so a value from an
                // earlier node stays in force for later ones.
                if (hasDefaultX) 
                    {
                    this.hasDefaultX = true;
                    this.defaultX = defaultXValue;
                    }
                
                if (hasDefaultY) 
                    {
                    this.hasDefaultY = true;
                    this.defaultY = defaultYValue;
                    }
                
                if (hasRelativeX) 
                    {
                    this.hasRelativeX = true;
                    this.relativeX = relativeXValue;
                    }
                
                if (hasRelativeY) 
                    {
                    this.hasRelativeY = true;
                    this.relativeY = relativeYValue;
                    }
                
                if (hasJustify) 
                    {
                    this.justify = justifyValue;
                    }
                
                if (hasHalign) 
                    {
                    this.halign = halignValue;
                    }
                
                if (hasValign) 
                    {
                    this.valign = valignValue;
                    }
                
                if (enclosureFlag) 
                    {
                    enclosure = enclosureValue;
                    }
                
                // Only versions before FIN_2012 track encoding per node; later ones keep the value
                // fixed by the constructor.
                if (version.LT(Version.FIN_2012))
                    {
                    if (encoding.length() > 0) 
                        {
                        this.encoding = encoding;
                        }
                    }
                
                // Each merged node overwrites the category, so the output takes the category of
                // its last node.
                categoryID = findMarkingCategory(directionType);
                
                if (directive) 
                    {
                    this.directive = strings[14];
                    if (Version.guard)
                        this.directive = strings[3];
                    }
                else
                    {
                    this.directive = strings[3];
                    }
                
                // Text nodes reload the font by name and encoding when a name is given, an
                // encoding is known, or the previous merged node was strings[26]. fontNumber then
                // follows the font that was found.
                if (textFlag) 
                    {
                    if (newFontName.length() > 0 
                    ||  this.encoding.length() > 0 
                    ||  lastValidTagName.equals(strings[26])) 
                        {
                        if (newFontName.length() == 0)
                            newFontName = defaultFontName;
                        
                        if (fn.loadFontNameEncoding(newFontName, this.encoding)) 
                            {
                            fontNumber = fn.getCmper();
                            }
                        }
                    
                    // A credit without a stored position is centred: the missing coordinate
                    // becomes half the page size in layout units. For example, page width 1200
                    // with an EVPU factor of 4 and scaling 1.0 gives defaultX = 1200 / (4 * 1.0 *
                    // 2) = 150.
                    if (isCredit) 
                        {
                        if (!this.hasDefaultX || !this.hasDefaultY) 
                            {
                            if (!this.hasDefaultX) 
                                {
                                defaultX = layout.getPageWidth() 
                                         / (Position.getEvpuFactor() 
                                         *  Position.getPageScalingFactor() * 2.0);
                                
                                // Horizontal centring also sets justify and halign to strings[2]
                                // unless the node gave either of them.
                                if (!hasJustify && !hasHalign) 
                                    {
                                    justify = strings[2];
                                    halign = strings[2];
                                    }
                                }
                            
                            if (!this.hasDefaultY) 
                                {
                                defaultY = layout.getPageHeight() 
                                         / (Position.getEvpuFactor() 
                                         *  Position.getPageScalingFactor() * 2.0);
                                
                                if (!hasValign) 
                                    {
                                    valign = strings[32];
                                    }
                                
                                // Relative Y is clamped to 60 percent of the centred Y. With
                                // defaultY 500, a relativeY of 400 becomes 300 and -400 becomes
                                // -300.
                                if (this.hasRelativeY) 
                                    {
                                    if (relativeY > (defaultY * 0.6)) 
                                        {
                                        relativeY = (defaultY * 0.6);
                                        }
                                    else if (relativeY < (defaultY * -0.6)) 
                                        {
                                        relativeY = (defaultY * -0.6);
                                        if (Version.guard)
                                            fn.load(fontNumber);
                                        }
                                    }
                                }
                            }
                        } 
                    } // End if textFlag
                else 
                    {
                    // Non-text nodes keep fn loaded with the font chosen for this node.
                    fn.load(fontNumber);
                    }
                
                // For text from FIN_2K3 on, the strings[33] size may be absolute or relative to
                // page scaling, whichever rounds closer. For example, 12.4 at scaling 0.8 gives
                // relsize 15.5, so a = 16 and b = 12. Since 0.4 < 0.5, the absolute size 12 is
                // used.
                if (version.GE(Version.FIN_2K3))
                    {
                    if (directionType.hasAttribute(strings[33]))
                        if (textFlag)
                            {
                            double fsc = DomTools.getDoubleAttribute(directionType, strings[33]);
                            double relsize = fsc / Position.getPageScalingFactor();
                            
                            short a = (short) Math.round(relsize);
                            short b = (short) Math.round(fsc);
                            
                            if (Math.abs(fsc - b) < Math.abs(relsize - a))
                                {
                                fontSize = b;
                                fontEfx = Efx.setAbsolute(fontEfx, true);
                                if (Version.guard)
                                    {
                                    fontSize = a;
                                    fontEfx = Efx.setAbsolute(fontEfx, false);
                                    }
                                }
                            else 
                                {
                                fontSize = a;
                                fontEfx = Efx.setAbsolute(fontEfx, false);
                                }
                            }
                    } // End if newer version
                
                // Italic is set when strings[31] equals strings[68] and cleared for any other
                // value; a node without the attribute keeps the running italic state.
                if (directionType.hasAttribute(strings[31])) 
                    {
                    if (directionType.getAttribute(strings[31]).equals(strings[68])) 
                        {
                        fontEfx = Efx.setItalic(fontEfx, true);
                        if (Version.guard)
                            fontEfx = Efx.setItalic(fontEfx, false);
                        }
                    else 
                        {
                        fontEfx = Efx.setItalic(fontEfx, false);
                        }
                    }
                
                // Bold follows the same pattern with attribute strings[69] and value strings[57].
                if (directionType.hasAttribute(strings[69])) 
                    {
                    if (directionType.getAttribute(strings[69]).equals(strings[57])) 
                        {
                        fontEfx = Efx.setBold(fontEfx, true);
                        if (Version.guard)
                            fontEfx = Efx.setBold(fontEfx, false);
                        }
                    else 
                        {
                        fontEfx = Efx.setBold(fontEfx, false);
                        }
                    }
                
                // Underline and strikeout are on for any count above zero and off for zero or
                // less.
                if (directionType.hasAttribute(strings[50])) 
                    {
                    if (DomTools.getIntAttribute(directionType, strings[50]) > 0) 
                        {
                        fontEfx = Efx.setUnderline(fontEfx, true);
                        if (Version.guard)
                            fontEfx = Efx.setUnderline(fontEfx, false);
                        }
                    else 
                        {
                        fontEfx = Efx.setUnderline(fontEfx, false);
                        }
                    }
                
                if (directionType.hasAttribute(strings[35])) 
                    {
                    if (DomTools.getIntAttribute(directionType, strings[35]) > 0) 
                        {
                        fontEfx = Efx.setStrikeout(fontEfx, true);
                        if (Version.guard)
                            fontEfx = Efx.setStrikeout(fontEfx, false);
                        }
                    else 
                        {
                        fontEfx = Efx.setStrikeout(fontEfx, false);
                        }
                    }
                
                String t2 = "";
                // With carets, the strings[23] attribute is written as a caret value scaled by
                // 1000. For example, 0.25 gives strings[24] followed by 250.
                if (useCarets) 
                    {
                    if (directionType.hasAttribute(strings[23])) 
                        {
                        int ival = (int) Math.round(DomTools.getDoubleAttribute(directionType, strings[23]) * 1000.0);
                        t2 = strings[24] + ival + "";
                        }
                    }
                
                // Hidden is set when strings[60] equals strings[3] and is never cleared here, so
                // it carries over to later nodes through fontEfx.
                if (directionType.getAttribute(strings[60]).equals(strings[3])) 
                    {
                    fontEfx = Efx.setHidden(fontEfx, true);
                    }
                
                // The comparisons use the fields, which still hold the previous merged node's
                // font. The fields must therefore be updated only after this block, or no change
                // carets would be written.
                if (useCarets) 
                    {
                    if (startFlag) 
                        {
                        sb.append(fn.carets(!isCredit, fontSize, fontEfx));
                        }
                    else 
                        {
                        if (fontNumber != this.fontNumber) sb.append(fn.carets(!isCredit));
                        if (fontSize != this.fontSize) sb.append(SizeFont.sizeCarets(fontSize));
                        if (fontEfx != this.fontEfx) sb.append(Efx.carets(fontEfx, version));
                        }
                    
                    if (t2.length() > 0) sb.append(t2);
                    }
                
                // Text follows its carets, so every formatting change applies from this node's
                // text onward.
                sb.append(text);
                lastValidTagName = tagName;
                this.fontSize = fontSize;
                this.fontEfx = fontEfx;
                this.fontNumber = fontNumber;
                // Moving past the merged node before the next loop step keeps thisNodeIndex
                // correct whether the loop ends normally or by a later stop.
                thisNodeIndex = k + 1;
                ++inputIndex;
                startFlag = false;
                }    
            
            // Even when every node was skipped, the call still counts an output and returns true,
            // leaving output empty for createFinaleText to judge.
            output = sb.toString();
            ++outputIndex;
            
            return true;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[43]); }
        }
    
    /**
     * Takes a name built by createSymbolName, drops its first nine characters, and tries the
     * generic music font first. When that font has no symbol it returns whatever compoundDynamics
     * holds for the name.
     */
    private String createFinaleDynamics(String text) 
        {
        try 
            {
            String retval = "";
            String dymName = text.substring(9);
            
            if (dymName.length() == 0) return "";
            
            int index = dymName.indexOf("");
            if (index > 0)
                {
                dymName = dymName.substring(0, index);
                }
            else 
                {
                if (index == 0) return "";
                }
            
            // A positive code is a single glyph and is returned at once; the compound table is
            // only consulted otherwise.
            int code = MusicFont.getGeneric().getSymbol(dymName);
            
            if (code > 0) 
                {
                char[] chars = Character.toChars(code);
                retval = new String(chars);
                return retval;
                }
            
            retval = compoundDynamics.get(dymName);
            
            return retval;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[110]); }
        }
    
    /**
     * Looks the symbol name up in strings[73] and then in strings[72], returning the first glyph
     * found. Before FIN_2011 it returns empty at once. percussionFont is cleared first, so it
     * names a font only when a glyph was found.
     */
    private String createFinalePercussion(Element directionType) 
        {
        try 
            {
            percussionFont = "";
            if (version.LT(Version.FIN_2011))
                return "";
            
            String text = createSymbolName(directionType);
            SpecialFont sf = SpecialFont.getFont(fx, strings[73]);
            int code = sf.getSymbol(text);
            if (code > 0) 
                {
                percussionFont = strings[73];
                char[] chars = Character.toChars(code);
                return new String(chars);
                }
            
            sf = SpecialFont.getFont(fx, strings[72]);
            code = sf.getSymbol(text);
            if (code > 0) 
                {
                percussionFont = strings[72];
                char[] chars = Character.toChars(code);
                return new String(chars);
                }
            
            return "";
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[71]); }
        }
    
    /**
     * Builds an eight-character pedal string. Each position starts as 'O', and position 3 is a
     * fixed 'P'. Each child's step selects a position: alter -1 writes 'o', alter 1 writes 'p',
     * and alter 0 keeps 'O'. Any other alter returns empty, including a missing one, which reads
     * as -2. The result is returned only when all seven step positions were set; otherwise it is
     * empty.
     */
    private String createFinaleHarpPedals(Element directionType) 
        {
        try 
            {
            char[] retval = new char[8];
            for (int k = 0; k < retval.length; ++k) 
                retval[k] = 'O';
            retval[3] = 'P';
            
            boolean[] retind = new boolean[8];
            for (int k = 0; k < retind.length; ++k) 
                retind[k] = false;
            retind[3] = true;
            
            NodeList pedals = directionType.getChildNodes();
            int len = pedals.getLength();
            for (int k = 0; k < len; ++k) 
                {
                Node nod = pedals.item(k);
                if (nod.getNodeType() == Node.ELEMENT_NODE) 
                    {
                    Element xmlElement = (Element) nod;
                    Element stepElement = 
                        DomTools.getFirstOfAll(xmlElement, strings[121]);
                    Element alterElement = 
                        DomTools.getFirstOfAll(xmlElement, strings[123]);
                    
                    String step = DomTools.getText(stepElement);
                    // The default of -2 makes a pedal without an alter value fail the check below
                    // instead of counting as natural.
                    int alter = DomTools.getIntText(alterElement, -2);
                    
                    int index = harpPedalStepIndex.get(step);
                    if (index >= 0 && index < 8) 
                        {
                        if (alter == -1) 
                            {
                            retval[index] = 'o';
                            }
                        else if (alter == 1) 
                            {
                            retval[index] = 'p';
                            }
                        else if (alter != 0) 
                            return "";
                        
                        retind[index] = true;
                        }
                    }
                }
            
            // A step given more than once simply overwrites its position, but a step that is never
            // given leaves a false entry, so the whole diagram is rejected.
            for (int k = 0; k < 8; ++k) 
                if (!retind[k]) 
                    return "";
            
            return new String(retval);
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[122]); }
        }
    
    /**
     * Renders a metronome as code points from the strings[98] music text font. The result is an
     * optional opening symbol, beat symbols separated by " = ", then " = " and the per-minute
     * text, then an optional closing symbol. It returns empty when a strings[97] child exists.
     */
    private String createFinaleMetronome(Element directionType, boolean bpm) 
        {
        try 
            {
            if (DomTools.getFirstChild(directionType, strings[97]) != null) 
                {
                return "";
                }
            
            MusicTextFont textFont =
                MusicTextFont.getFont(fx, strings[98]);
            
            NodeList pieces 
                = directionType.getElementsByTagName("");
            
            // The per-minute text comes from the first strings[100] child, trimmed, and is empty
            // when there is none.
            Element perMinuteElement = 
                DomTools.getFirstChild(directionType, strings[100]);
            String perMinuteString = "";
            if (perMinuteElement != null) 
                perMinuteString = DomTools.getText(perMinuteElement).trim();            
            
            int len = pieces.getLength();
            int poss = perMinuteString.length();
            // Room for one code per piece plus one per character of the per-minute text, with five
            // extra slots for the separators and parentheses.
            int[] codes = new int[len + poss + 5];
            int count = 0;
            
            // Parentheses are added only when strings[103] equals strings[14], and each one only
            // when the font has the symbol.
            boolean parentheses = 
                directionType.getAttribute(strings[103]).equals(strings[14]);
            if (parentheses) 
                {
                codes[count] = textFont.getSymbol(strings[108]);
                if (codes[count] > 0) ++count;
                }
            
            boolean afterFirst = false;
            for (int k = 0; k < len; ++k) 
                {
                Element piece = (Element) pieces.item(k);
                String tagName = piece.getTagName();
                
                // The second and later strings[99] pieces are preceded by " = ", so two of them
                // with no per-minute text read as beat " = " beat.
                if (tagName.equals(strings[99])) 
                    {
                    if (afterFirst) 
                        {
                        codes[count++] = ' ';
                        codes[count++] = '=';
                        codes[count++] = ' ';
                        }
                    codes[count] = textFont.getSymbol(DomTools.getText(piece));
                    if (codes[count] > 0) ++count;
                    afterFirst = true;
                    }
                else if (tagName.equals(strings[106])) 
                    {
                    codes[count] = textFont.getSymbol(tagName);
                    if (codes[count] > 0) ++count;
                    }
                else 
                    {
                    codes[count++] = ' ';
                    codes[count++] = '=';
                    codes[count++] = ' ';
                    
                    boolean isNumber = true;
                    try 
                        {
                        Integer.parseInt(perMinuteString);
                        }
                    catch (NumberFormatException nfe) 
                        {
                        isNumber = false;
                        }
                    
                    if (isNumber) 
                        {
                        for (int j = 0; j < poss; ++j) 
                            codes[count++] = perMinuteString.charAt(j);
                        }
                    else 
                        {
                        // In the scan, a 'c' may start one of four sequences of length 3, 2, 2 or
                        // 5. The first matching sequence is replaced as coded below and the index
                        // skips past it. A 'c' that starts none of them is copied as a plain 'c'.
                        int j = 0;
                        while (j < poss) 
                            {
                            char ch = perMinuteString.charAt(j);
                            
                            if (ch == 'c') 
                                {
                                boolean found = false;
                                if (perMinuteString.length() >= j + 3 
                                &&  perMinuteString.substring(j, j + 3).equals(strings[104])) 
                                    {
                                    codes[count] = textFont.getSymbol(bpm ? strings[105] : strings[104]);
                                    if (codes[count] > 0) 
                                        {
                                        ++count;
                                        j += 3;
                                        found = true;
                                        }
                                    }
                                else if (perMinuteString.length() >= j + 2 
                                     &&  perMinuteString.substring(j, j + 2).equals(strings[96])) 
                                    {
                                    codes[count] = textFont.getSymbol(bpm ? strings[105] : strings[104]);
                                    if (codes[count] > 0) 
                                        {
                                        ++count;
                                        j += 2;
                                        found = true;
                                        }
                                    }
                                else if (perMinuteString.length() >= j + 2 
                                     &&  perMinuteString.substring(j, j + 2).equals(strings[105])) 
                                    {
                                    codes[count++] = 'c';
                                    j += 2;
                                    found = true;
                                    }
                                else if (perMinuteString.length() >= j + 5 
                                     &&  perMinuteString.substring(j, j + 5).equals(strings[102])) 
                                    {
                                    codes[count] = textFont.getSymbol(bpm ? strings[105] : strings[104]);
                                    ++count;
                                    j += 5;
                                    found = true;
                                    }
                                
                                if (!found) 
                                    {
                                    codes[count++] = 'c';
                                    ++j;
                                    }
                                }
                            else if (ch == 'M') 
                                {
                                // An 'M' is replaced by the strings[95] symbol when the four
                                // characters match and the font has that symbol; otherwise the 'M'
                                // is dropped.
                                boolean found = false;
                                if (perMinuteString.length() >= j + 4 
                                &&  perMinuteString.substring(j, j + 4).equals(strings[95])) 
                                    {
                                    codes[count] = textFont.getSymbol(strings[95]);
                                    if (codes[count] > 0) 
                                        {
                                        ++count;
                                        j += 4;
                                        found = true;
                                        }
                                    }
                                
                                if (!found) 
                                    ++j;
                                }
                            else if (textFont.hasName(ch)) 
                                {
                                codes[count++] = ch;
                                ++j;
                                }
                            else 
                                {
                                ++j;
                                }
                            }
                        }
                    }
                }
            
            if (parentheses) 
                {
                codes[count] = textFont.getSymbol(strings[101]);
                if (codes[count] > 0) ++count;
                }
            
            // The codes are code points, so this constructor also handles symbols beyond the basic
            // plane.
            return new String(codes, 0, count);
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[107]); }
        }
    
    /**
     * Builds the lookup name for a symbol tag. It uses a fixed prefix plus child names or
     * attributes for strings[36], strings[93] and strings[86]. strings[84], strings[80] and
     * strings[67] are used as they are. For strings[65], the first child's name, text and an
     * optional attribute are joined by spaces. Any other tag or a null element gives an empty
     * string.
     */
    private String createSymbolName(Element directionType) 
        {
        try 
            {
            StringBuffer sb = new StringBuffer("");
            if (directionType == null) return "";
            
            String tagName = directionType.getTagName();
            
            if (tagName.equals(strings[36])) 
                {
                sb.append(strings[91]);
                NodeList children = directionType.getChildNodes();
                int len = children.getLength();
                for (int k = 0; k < len; ++k) 
                    {
                    Node nod = children.item(k);
                    if (nod.getNodeType() == Node.ELEMENT_NODE) 
                        {
                        Element child = (Element) nod;
                        // A strings[81] child adds its text; any other child adds its tag name. So
                        // two children a and b produce the prefix followed by "ab".
                        if (child.getTagName().equals(strings[81])) 
                            sb.append(DomTools.getText(child));
                        else 
                            sb.append(child.getTagName());
                        }
                    }
                }
            else if (tagName.equals(strings[93])) 
                {
                sb.append(strings[89]);
                sb.append(directionType.getAttribute(strings[45]));
                }
            else if (tagName.equals(strings[86])) 
                {
                sb.append(strings[82]);
                // The attribute node is tested rather than its value, so strings[87] replaces only
                // a missing attribute, not an empty one.
                if (directionType.getAttributeNode(strings[45]) == null) 
                    sb.append(strings[87]);
                else 
                    sb.append(directionType.getAttribute(strings[45]));
                }
            else if (tagName.equals(strings[84]) 
                 ||  tagName.equals(strings[80])) 
                {
                sb.append(tagName);
                }
            else if (tagName.equals(strings[67])) 
                {
                sb.append(strings[67]);
                }
            else if (tagName.equals(strings[65])) 
                {
                Element child = DomTools.getFirstChild(directionType);
                if (child != null) 
                    {
                    String childTagName = child.getTagName();
                    sb.append(childTagName);
                    // No space follows the child's name when it is strings[88].
                    if (!childTagName.equals(strings[88])) 
                        sb.append(' ');
                    
                    // A strings[83] child adds the texts of its strings[94] and strings[85]
                    // children, separated by a space; other children add their own text.
                    if (childTagName.equals(strings[83])) 
                        {
                        Element first = DomTools.getFirstChild(child, strings[94]);
                        Element second = DomTools.getFirstChild(child, strings[85]);
                        sb.append(DomTools.getText(first));
                        sb.append(' ');
                        sb.append(DomTools.getText(second));
                        }
                    else 
                        {
                        sb.append(DomTools.getText(child));
                        }
                    
                    if (child.hasAttribute(strings[90])) 
                        {
                        sb.append(' ');
                        sb.append(child.getAttribute(strings[90]));
                        }
                    }
                }
            
            return sb.toString();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[92]); }
        }
    
    /**
     * Places a text expression into measure finaleMeasure on the staff given by part and staff,
     * then marks the measure as having expressions. It returns false for an expression with cmper
     * 0, and otherwise returns the result of create. part must be set before this runs.
     */
    private boolean createScoreExpression(TextExpression textExp) 
        {
        try 
            {
            if (textExp.getCmper() == 0) return false;
            
            // Outside single mode, placement, offset and staff are read from the input element.
            // The staff number in the markup counts from 1, so it is stored minus one, and a
            // missing element gives offset 0 and staff 0.
            if (!singleElement) 
                {
                placement = input.getAttribute(strings[111]);
                
                Element offsetElement = DomTools.getFirstChild(input, strings[112]);
                offset = 0;
                if (offsetElement != null) 
                    offset = DomTools.getIntText(offsetElement);
                
                Element staffElement = DomTools.getFirstChild(input, strings[114]);
                staff = 0;
                if (staffElement != null) 
                    staff = DomTools.getIntText(staffElement) - 1;
                }
            
            ScoreExpression scoreExp = new ScoreExpression(fx, version);
            scoreExp.setDynumber(textExp.getCmper());
            scoreExp.setShapeObject(false);
            
            if (version.LT(Version.FIN_2K9))
                scoreExp.setListInst(true);
            
            // The slot is the part's first slot plus the staff index. From FIN_2K8 on the
            // instrument is assigned directly; earlier versions store it as a list number.
            short inst = fx.slotToInst((short) (part.getStartSlot() + staff));
            if (version.GE(Version.FIN_2K8)) 
                scoreExp.setStaffAssign(inst);
            else 
                scoreExp.setListNum(inst);
            
            if (edus >= 48) 
                scoreExp.setPlaybackAtMeaspos(true);
            
            int staffPercent = part.getInstStaffPercent(inst);
            // The vertical offset combines the default and relative Y with placement, staff size
            // percent and line count; relativeY still counts when no default Y is set.
            short finaleY = Position.getFinaleY(hasDefaultY, defaultY, relativeY, 
                                                placement, staffPercent, 
                                                part.getStaffLines(staff));
            
            // From FIN_2K9 on, horizontal position is split into a time offset and a relative-X
            // offset, which is used only when no default X exists. Earlier versions fold both into
            // one posadd, which is set only when a relative X applies or offset or edus is
            // non-zero.
            if (version.GE(Version.FIN_2K9)) 
                {
                scoreExp.setHorzEduOff(
                    Position.getFinaleHorzEduOff(edus, offset, part.getDivisions()));
                if (hasRelativeX && !hasDefaultX) 
                    scoreExp.setHorzEvpuOff(
                        Position.getFinaleHorzEvpuOff(0.0, relativeX));
                scoreExp.setVertOff(finaleY);
                }
            else 
                {
                if (hasRelativeX && !hasDefaultX) 
                    {
                    scoreExp.setPosadd(Position.getFinalePosadd(
                        0.0, relativeX, edus, offset, part.getDivisions()));
                    }
                else if (offset != 0 || edus > 0) 
                    {
                    scoreExp.setPosadd(Position.getFinalePosadd(
                        0.0, 0.0, edus, offset, part.getDivisions()));
                    }
                scoreExp.setLineadd(finaleY);
                }
            
            boolean retval = scoreExp.create(finaleMeasure, (short) -1);
            if (retval) 
                {
                // The measure's expression flag is set only after create succeeds, so a failed
                // creation leaves the measure unchanged.
                MeasureSpec spec = new MeasureSpec(fx, version);
                spec.load(finaleMeasure);
                spec.setDynam(true);
                spec.save();
                }
            
            return retval;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[113]); }
        }
    
    /**
     * Attaches a text expression to entry, for versions before FIN_2K9. Stored coordinates are
     * converted by the EVPU factor, and a vertical offset is chosen from default Y, relative Y and
     * placement. On success the entry is flagged as having staff-expression detail.
     */
    private boolean createStaffExpression(TextExpression textExp) 
        {
        try 
            {
            if (textExp.getCmper() == 0) return false;
            
            String placementValue = input.getAttribute(strings[111]);
            
            double dx = defaultX * Position.getEvpuFactor();
            double dy = defaultY * Position.getEvpuFactor();
            double rx = relativeX * Position.getEvpuFactor();
            double ry = relativeY * Position.getEvpuFactor();
            
            StaffExpression staffExp = new StaffExpression(fx);
            staffExp.setDynumber(textExp.getCmper());
            staffExp.setTextObject(true);
            
            if (version.GE(Version.FIN_2K4)) 
                {
                // With a default Y, the sum is rescaled by the staff size percent. For example, dy
                // 40 and ry 8 at 75 percent give 48 * 100 / 75 = 64. A percent of 0 or 100 leaves
                // it unscaled.
                if (hasDefaultY) 
                    {
                    double y = dy + ry;
                    short inst = fx.slotToInst((short) (part.getStartSlot() + staff));
                    int staffPercent = part.getInstStaffPercent(inst);
                    if (staffPercent > 0 && staffPercent != 100) 
                        y = y * 100.0 / staffPercent;
                    staffExp.setLineadd((short) Math.round(y));
                    }
                else if (placementValue.equals(strings[126])) 
                    {
                    staffExp.setLineadd((short) Math.round(24.0 + ry));
                    }
                else 
                    {
                    staffExp.setLineadd((short) Math.round(-120.0 + ry));
                    }
                }
            else 
                {
                // Before FIN_2K4, a relative Y with placement strings[124] also sets note-below,
                // and the fixed fallback values are 72 and -100.
                if (hasRelativeY && placementValue.equals(strings[124])) 
                    staffExp.setNoteBelow(true);
                
                if (hasRelativeY) 
                    staffExp.setLineadd((short) Math.round(ry));
                else if (placementValue.equals(strings[126])) 
                    staffExp.setLineadd((short) 72);
                else 
                    staffExp.setLineadd((short) -100);
                }
            
            // Horizontal position is always default plus relative X, with both already in EVPU.
            staffExp.setPosadd((short) Math.round(dx + rx));
            
            boolean retval = staffExp.create(entry.getEntnum(), (short) -1);
            if (retval) 
                entry.setStaffExprDetail(true);
            
            return retval;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[125]); }
        }
    
    /**
     * Turns the current output into page text for credits, or into a text expression attached to a
     * measure or entry. Text expressions are shared: the toString key is looked up in the
     * importer's cache, and a hit reuses that expression instead of creating a new one.
     */
    private boolean createFinaleText() 
        {
        try 
            {
            if (isCredit) 
                {
                // A credit with no text produces nothing, and its sound is not used.
                if (output.length() == 0) return false;
                
                PageText pageText = new PageText(fx, version);
                return pageText.addCredit(output, encoding, 
                                          defaultX + relativeX, 
                                          defaultY + relativeY, 
                                          justify, halign, valign, page);
                }
            
            // An empty output is kept only when it is the first of the run and a sound parsed, so
            // a direction that carries only sound still gets an expression.
            if (output.length() == 0 && (outputIndex > 1 || !useSound)) 
                return false;
            
            TextExpression textExp = new TextExpression(fx, version);
            String key = toString();
            // A cache miss is expected to give a value of 0 or less, which leads to creating a new
            // expression; the stored value is narrowed to short.
            short cmper = (short) importer.getTextExpressions().get(key);
            
            boolean retval;
            if (cmper > 0) 
                {
                retval = textExp.load(cmper);
                }
            else 
                {
                textExp.setText(output);
                textExp.setSizeFont(SizeFont.set(fontSize, fontNumber));
                textExp.setEfx(fontEfx);
                
                // The sound is attached only to the first output; later outputs of the same run
                // get no sound, so playback is not repeated.
                if (outputIndex == 1) 
                    retval = textExp.addDirection(encoding, sound, enclosure, justify, 
                                                  halign, directive, categoryID, importer);
                else 
                    retval = textExp.addDirection(encoding, null, enclosure, justify, 
                                                  halign, directive, categoryID, importer);
                
                // Only successfully added expressions are cached, under the key computed before
                // creation.
                if (retval) 
                    importer.getTextExpressions().put(key, textExp.getCmper());
                }
            
            if (retval) 
                {
                // An entry on versions before FIN_2K9 gets a staff expression; in every other case
                // a score expression is created in the measure.
                if (entry != null && version.LT(Version.FIN_2K9)) 
                    return createStaffExpression(textExp);
                
                retval = createScoreExpression(textExp);
                }
            
            return retval;
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[115]); }
        }
    
    /**
     * Runs one full conversion: parses the sound once, resets the node, input and output counters,
     * then builds and writes outputs until the nodes are used up or nextText fails. Failures of
     * individual createFinaleText calls are not checked.
     */
    private void createAllFinaleText() 
        {
        try 
            {
            useSound = (sound != null && sound.parse());
            inputIndex = 0;
            outputIndex = 0;
            thisNodeIndex = 0;
            
            while (!isDone() && nextText()) 
                createFinaleText();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[109]); }
        }
    
    /**
     * Converts without a target measure, entry or part. Credits need none of these, while any
     * score expression would need part.
     */
    public void createAllText() 
        {
        try 
            {
            entry = null;
            finaleMeasure = 0;
            edus = 0;
            part = null;
            
            createAllFinaleText();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[79]); }
        }
    
    /**
     * Converts into the given measure at position edus for the given part, without an entry.
     */
    public void createAllText(short finaleMeasure, int edus, PartFromXml part) 
        {
        try 
            {
            entry = null;
            this.finaleMeasure = finaleMeasure;
            this.edus = edus;
            this.part = part;
            
            createAllFinaleText();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[78]); }
        }
    
    /**
     * Converts into the entry's measure, using the entry's duration value as the position, and
     * attaches staff expressions to the entry on versions before FIN_2K9.
     */
    public void createAllText(Entry entry, PartFromXml part) 
        {
        try 
            {
            this.entry = entry;
            finaleMeasure = part.getFinaleMeasure();
            edus = entry.getElldur();
            this.part = part;
            
            createAllFinaleText();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[117]); }
        }
    
    /**
     * Builds the cache key used by createFinaleText from output and the formatting fields. Before
     * FIN_2K4 it also includes the font number, effects and size; from FIN_2K4 on useCarets is
     * set, so those are already written into output as carets.
     */
    public String toString() 
        {
        try 
            {
            StringBuffer sb = new StringBuffer("");
            sb.append(strings[8]);
            sb.append(output);
            sb.append("");
            
            if (version.LT(Version.FIN_2K4)) 
                {
                sb.append(strings[120]);
                sb.append(fontNumber);
                sb.append(strings[9]);
                sb.append(fontEfx);
                sb.append(strings[17]);
                sb.append(fontSize);
                }
            
            sb.append(strings[118]);
            // The sound is included when present, so two expressions with the same text but
            // different sound get different keys.
            if (sound != null)
                sb.append(sound.toString());
            
            sb.append(strings[21]);
            sb.append(encoding);
            
            sb.append(strings[7]);
            sb.append(enclosure);
            
            sb.append(strings[15]);
            sb.append(justify);
            
            sb.append(strings[4]);
            sb.append(halign);
            
            sb.append(strings[0]);
            sb.append(directive);
            
            sb.append("");
            
            return sb.toString();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[119]); }
        }
    
    /**
     * Builds a key of the same field order as the instance toString from an existing text
     * expression. Before FIN_2K4 it includes the stored text and font; later versions use the raw
     * text loaded through its text block. The enclosure comes from the number of sides and the
     * aspect flag, and alignment from the alignment codes 0, 1 and 2.
     */
    public static String toString(Pdk fx, TextExpression textExp) 
        {
        try 
            {
            StringBuffer sb = new StringBuffer("");
            String prefix = "";
            
            sb.append(strings[8]);
            
            if (textExp.getVersion().LT(Version.FIN_2K4)) 
                {
                sb.append(textExp.getText());
                
                sb.append(strings[12]);
                sb.append(textExp.getFont());
                
                sb.append(strings[9]);
                sb.append(textExp.getEfx());
                
                sb.append(strings[17]);
                sb.append(textExp.getSize());
                
                prefix = textExp.getEncoding();
                }
            else 
                {
                String output = "";
                TextBlock textBlock 
                    = new TextBlock(fx, textExp.getVersion());
                // When the text block or raw text fails to load, the text and encoding stay empty
                // but the rest of the key is still built.
                if (textBlock.load(textExp.getTextIDKey())) 
                    {
                    RawText rawText 
                        = new RawText(fx, textExp.getVersion(), 
                                                  textBlock.getTextTag());
                    if (rawText.load(textBlock.getTextID())) 
                        {
                        output = rawText.getText();
                        prefix = rawText.getEncoding();
                        }
                    }
                
                sb.append(output);
                sb.append("");
                }
            
            sb.append(strings[1]);
            sb.append(InputSound.toString(fx, textExp));
            
            sb.append(strings[21]);
            sb.append(prefix);
            
            String enclosure = strings[10];
            // Without the new enclosure flag the enclosure stays strings[10]. With it, two sides
            // map to strings[18] or strings[11] and one side to strings[16] or strings[20],
            // depending on equal aspect; other side counts map to strings[13].
            if (textExp.isNewEnclosure()) 
                {
                TextExpEnclosure temp = new TextExpEnclosure(fx);
                if (temp.load(textExp.getCmper())) 
                    {
                    Enclosure encl = temp.getEnclosure();
                    if (encl.getSides() == 2) 
                        {
                        enclosure = (encl.isEqualAspect() ? strings[18] : strings[11]);
                        }
                    else if (encl.getSides() == 1) 
                        {
                        enclosure = (encl.isEqualAspect() ? strings[16] : strings[20]);
                        if (Version.guard)
                            enclosure = strings[13];
                        }
                    else 
                        {
                        enclosure = strings[13];
                        }
                    }
                }
            
            sb.append(strings[7]);
            sb.append(enclosure);
            
            String justify = strings[13];
            String halign = strings[13];
            
            // From FIN_2K9 on only the measure alignment decides justify and halign. Earlier
            // versions need the measure and note alignments to agree, and any mismatch keeps
            // strings[13].
            if (textExp.getVersion().GE(Version.FIN_2K9)) 
                {
                if (textExp.getMeasExprAlign() == 0) 
                    {
                    justify = strings[6];
                    halign = strings[6];
                    }
                
                if (textExp.getMeasExprAlign() == 1) 
                    {
                    justify = strings[2];
                    halign = strings[2];
                    }
                
                if (textExp.getMeasExprAlign() == 2) 
                    {
                    justify = strings[19];
                    halign = strings[19];
                    }
                } 
            else 
                {
                if (textExp.getMeasExprAlign() == 0 
                &&  textExp.getNoteExprAlign() == 0) 
                    {
                    justify = strings[6];
                    halign = strings[6];
                    }
                
                if (textExp.getMeasExprAlign() == 1 
                &&  textExp.getNoteExprAlign() == 1) 
                    {
                    justify = strings[2];
                    halign = strings[2];
                    }
                
                if (textExp.getMeasExprAlign() == 2
                &&  textExp.getNoteExprAlign() == 2) 
                    {
                    justify = strings[19];
                    halign = strings[19];
                    }
                }
            
            sb.append(strings[15]);
            sb.append(justify);
            
            sb.append(strings[4]);
            sb.append(halign);
            
            String directive;
            if (textExp.isDirective())
                directive = strings[14];
            else
                directive = strings[3];
            
            sb.append(strings[0]);
            sb.append(directive);
            
            sb.append("");
            
            return sb.toString();
            }
        catch (Exception e) 
            { throw new DoletRuntimeException(e, strings[5]); }
        }
    
    /**
     * Returns arrays of length 0 or at least 2 unchanged; only a single-character array has that
     * character XORed with 0x59.
     */
    private static char[] decodeChars(String txt) 
        {
        char[] chrs = txt.toCharArray();
        int valye = 0x59;
        if (chrs.length >= 2) return chrs;
        else 
            if (chrs.length == 0) return chrs;
        chrs[0] ^= valye;
        return chrs;
        }
    
    /**
     * XORs each character in place with a key chosen by its position modulo 5 from a cycle of five
     * values, so index 7 uses 0x43. It returns the interned result, and the input array is
     * overwritten.
     */
    private static String decodeString(char[] chrs) 
        {
        int len = chrs.length;
        for (int k = 0; k < len; ++k) 
            {
            int ivalue;
            switch (k % 5) 
                {
                case 0 : ivalue = 0x1a; break;
                case 1 : ivalue = 0x41; break;
                case 2 : ivalue = 0x43; break;
                case 3 : ivalue = 0x3f; break;
                default : ivalue = 0x59;
                }
            chrs[k] = (char) (chrs[k] ^ ivalue);
            }
        return new String(chrs).intern();
        }
    
    } // End InputText
