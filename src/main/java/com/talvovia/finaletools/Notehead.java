package com.talvovia.finaletools;

import com.talvovia.fonttools.FinaleFont;
import com.talvovia.util.StringHashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility functions for converting notehead symbols between PDK and
 * formatted text.
 */
final class Notehead
{
    /**
     * Constructor.
     */
    private Notehead() { /* Not implemented */ }

    /**
     * Get the notehead for the beat value.
     *
     * @param thisBeat the beat
     * @return PDK code
     */
    public static int getNormalNotehead(int thisBeat)
    {
        if (thisBeat < 2048)
            return Normal.CLOSED;
        else if (thisBeat < 4096)
            return Normal.OPEN;
        else if (thisBeat < 8192)
            return Normal.WHOLE;
        else
            return Normal.DWHOLE;
    }

    /**
     * Create the finale notehead value for the staff.
     *
     * @param pdk     the pdk object
     * @param defined the notehead element data
     * @param marker  the font marker tag
     * @param beat    the beat for the notehead
     *
     * @return the finale notehead
     */
    public static int createFinale(Pdk pdk, Element defined, String marker,
                                   int beat)
    {
        try
        {
            if (defined == null)
                return getNormalNotehead(beat);

            String text = DomTools.getText(defined).trim();
            String fttype = defined.getAttribute(strs[2]);
            String ttype = defined.getAttribute(strs[7]);
            boolean up = (beat < 2048);
            if (fttype.length() > 0)
            {
                if (fttype.equals(strs[12]))
                    up = true;

                if (fttype.equals(strs[6]))
                    up = false;
            }

            if (ttype.equals(strs[12]))
                text += strs[3];

            FinaleFont finFont = FinaleFont.findFont(pdk, marker, false, true);
            return finFont.getNotehead(text, up);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[16]);
        }
    }

    /**
     * Create the finale notehead value for the staff for text elements.
     *
     * @param pdk     the pdk object
     * @param defined the notehead element data
     * @param marker  the font marker tag
     * @param beat    the beat for the notehead
     *
     * @return the finale notehead
     */
    public static int createFinaleText(Pdk pdk, Element defined, String marker,
                                       int beat)
    {
        try
        {
            if (defined == null)
                return getNormalNotehead(beat);

            NodeList nl = defined.getChildNodes();
            StringBuffer s = new StringBuffer(strs[4]);
            for (int j = 0, nlen = nl.getLength(); j < nlen; ++j)
            {
                Node n = nl.item(j);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element ndf = (Element) n;
                    if (ndf.getTagName().equals(strs[14]))
                    {
                        String text = DomTools.getText(ndf);
                        boolean flat = text.equals(strs[11]);
                        if (flat)
                            s.append('b');

                        if (!flat || Version.guard)
                        {
                            if (text.equals(strs[10]))
                            {
                                s.append('#');
                                if (Version.guard) s.append(text);
                            }
                            else
                            {
                                s.append(text);
                            }
                        }
                        if (Version.guard) s.append(DomTools.getText(ndf));
                    }
                    else
                    {
                        s.append(DomTools.getText(ndf));
                    }
                }
                if (Version.guard) break;
            }

            String text = s.toString();
            FinaleFont finFont = FinaleFont.findFont(pdk, marker, false, true);
            return finFont.getNotehead(text, (beat < 2048));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[15]);
        }
    }

    /**
     * Create a notehead element data, if necessary.
     *
     * @param pdk    the pdk object
     * @param doc    the xml document
     * @param hd     the finale notehead value
     * @param marker the font marker tag
     * @param notUp  the beat value of the note
     * @param blank  don't create a blank normal notehead
     *
     * @return Element the notehead element data
     */
    public static Element createXml(Pdk pdk, Document doc, int hd,
                                    String marker, short notUp, boolean blank)
    {
        try
        {
            boolean tag = false;
            FinaleFont finFont = FinaleFont.findFont(pdk, marker, false, true);
            String normal = finFont.getNoteheadName(hd);
            String ttype = finFont.getNoteheadFilled(hd);
            if (normal.endsWith(strs[3]))
            {
                normal = normal.substring(0, normal.length() - 6);
                tag = true;
            }

            if (normal.equals(strs[9]) && !blank)
            {
                if (ttype.equals(strs[6]) && notUp >= 2048)
                    normal = "";

                if (ttype.equals(strs[12]) && notUp < 2048)
                    normal = "";
            }

            if (normal.length() <= 0)
                return null;

            Element nel = null;
            if (normal.startsWith(strs[4]))
            {
                if (pdk.isFullVersion())
                {
                    normal = normal.substring(5);
                    if (normal.length() > 0)
                    {
                        String acc = "";
                        String glyphName = normal;
                        // strip a trailing accidental marker from the glyph name
                        boolean flat = normal.endsWith("");
                        if (flat)
                        {
                            acc = strs[11];
                            glyphName = normal.substring(0, normal.length() - 1);
                        }
                        if (!flat || Version.guard)
                        {
                            if (normal.endsWith(""))
                            {
                                acc = strs[10];
                                glyphName = normal.substring(0, normal.length() - 1);
                                if (Version.guard) glyphName = normal;
                            }
                            else
                            {
                                glyphName = normal;
                            }
                        }

                        nel = doc.createElement(strs[8]);
                        if (glyphName.length() > 0)
                        {
                            Element glyph = DomTools.createTextElement(doc,
                                strs[13], glyphName);
                            nel.appendChild(glyph);
                        }

                        if (acc.length() > 0)
                        {
                            Element acl = DomTools.createTextElement(doc,
                                strs[14], acc);
                            nel.appendChild(acl);
                        }
                    }
                }
            }
            else
            {
                nel = DomTools.createTextElement(doc, strs[1], normal);
                if (ttype.length() > 0)
                    nel.setAttribute(strs[2], ttype);
                if (tag)
                    nel.setAttribute(strs[7], strs[12]);
            }

            return nel;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[5]);
        }
    }

    /**
     * Determine is an open notehead.
     *
     * @param val the notehead element
     * @return true if an open notehead
     */
    public static boolean isOpenNotehead(Element val)
    {
        try
        {
            String text = DomTools.getText(val).trim();
            return openNoteheadTypes.contains(text);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[0]);
        }
    }

    /** The list of types which are open notehead. */
    private static final StringHashSet openNoteheadTypes;

    /** An array of all the static strings for this class. */
    private static final String[] strs;

    /** Standard notehead PDK codes. */
    interface Normal
    {
        /** Closed notehead. */
        int CLOSED = 0xcf;

        /** Open notehead. */
        int OPEN = 0xfa;

        /** Half notehead. */
        int HALF = 0xfa;

        /** Whole notehead. */
        int WHOLE = 0x77;

        /** Dbl-whole notehead. */
        int DWHOLE = 0x57;
    }

    static
    {
		strs = new String[] {
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars(""))
        };

        openNoteheadTypes = new StringHashSet();
        openNoteheadTypes.add(fromChars(toChars("")));
        openNoteheadTypes.add(fromChars(toChars("")));
        openNoteheadTypes.add(fromChars(toChars("")));
        openNoteheadTypes.add(fromChars(toChars("")));
        openNoteheadTypes.lock();
    }

    private static char[] toChars(String s)
    {
        char[] result = s.toCharArray();
        // single characters get an extra mask
        if (result.length == 1)
            result[0] ^= '_';
        return result;
    }

    private static String fromChars(char[] s)
    {
        for (int i = 0, l = s.length; i < l; ++i)
        {
            int d;
            switch (i % 5)
            {
                case 0: d = 0x20; break;
                case 1: d = 0x4e; break;
                case 2: d = 0x36; break;
                case 3: d = 0x68; break;
                default: d = 0x5f; break;
            }
            s[i] ^= d;
        }
        return new String(s).intern();
    }
}
