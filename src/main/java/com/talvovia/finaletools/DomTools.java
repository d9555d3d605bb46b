package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Collection of DOM-related methods and variables.
 * 
 */
public final class DomTools
{
    private DomTools()
    {
    }
    
    /** String constants array. Must be initialized before the sets below use it. */
    private final static String []strings =
    {
        unmaskString(unmaskChars("")), // 0
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 5
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 10
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 15
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 20
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 25
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 30
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 35
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 40
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 45
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 50
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 55
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 60
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 65
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 70
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 75
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 80
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 85
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 90
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 95
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 100
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 105
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 110
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 115
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 120
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 125
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")),
        unmaskString(unmaskChars("")), // 130
        unmaskString(unmaskChars(""))  // 131
    };
    
    /** Attribute names that mark a repeat sound when found on a child element of a measure. */
    private final static StringHashSet repeatSoundAttributes = new StringHashSet();
    /* Static initializer for repeatSoundAttributes. */
    static
    {
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.add(unmaskString(unmaskChars("")));
        repeatSoundAttributes.lock();
    }
    
    private final static StringHashSet halignDirections = new StringHashSet();
    
    static
    {
        halignDirections.add(strings[74]);
        halignDirections.add(strings[79]);
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(strings[96]);
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.add(unmaskString(unmaskChars("")));
        halignDirections.lock();
    }
    
    /* XPath flag. When set, the lookup methods return empty results. */
    private static boolean useXPath = false;
    
    /** Number formatter. */
    private static final NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US); // Use US numbers for attribute values
    
    /* Patterns used to clean up and normalize text content. */
    
    private final static Pattern ctrlChars = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern cr = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern lf = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern crLf = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern hardSpace = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern onlyCrLf = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern onlySpaceCrLf = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern onlyHardSpaceCrLf = Pattern.compile(unmaskString(unmaskChars("")));
    
    private final static Pattern bareLf = Pattern.compile(unmaskString(unmaskChars("")));

    /** 
     * Normalize line breaks in a string to line feeds. If the result matches onlyCrLf,
     * a hard space is put in front of it; otherwise, if it matches onlySpaceCrLf,
     * its spaces are replaced with hard spaces.
     * @param str string to fix up
     * @return corrected string
     */
    private static String formatLineBreaks(String str)
    {
        try
        {
            String newStr = str;
            
            newStr = crLf.matcher(newStr).replaceAll("\n");
            newStr = cr.matcher(newStr).replaceAll("\n");
            
            Matcher onlyCrLfMatcher = onlyCrLf.matcher(newStr);
            if (onlyCrLfMatcher.matches())
            {
                newStr = "\u00a0" + newStr;
                return newStr;
            }
            
            Matcher onlySpaceCrLfMatcher = onlySpaceCrLf.matcher(newStr);
            if (onlySpaceCrLfMatcher.matches())
            {
                newStr = newStr.replace(' ', '\u00a0');
            }
            
            return newStr;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[32]);
        }
    }
    
    /**
     * Create text element. Characters matched by ctrlChars are removed from the text.
     * If replaceLbs is true, the line breaks in the text are normalized by
     * formatLineBreaks.
     *
     * @param dom Document object
     * @param tagName name of the tag, for example title
     * @param textContent the text itself
     * @param replaceLbs normalize line breaks
     * @return an element with the tag and text
     */
    static Element createTextElement(Document dom, String tagName, String textContent, boolean replaceLbs)
    {
        try
        {
            String fixedTextContent = ctrlChars.matcher(textContent).replaceAll("");
            
            if (replaceLbs)
            {
                fixedTextContent = formatLineBreaks(fixedTextContent);
            }

            Element elem = dom.createElement(tagName);
            elem.appendChild(dom.createTextNode(fixedTextContent));
            return elem;
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, DomTools.strings[29]);
        }
    }
    
    /**
     * Create text element. See comments in variant above for details.
     * 
     * @param dom Document object
     * @param tagName name of the tag, for example title
     * @param textContent the text itself
     * @return an element with the tag and text
     */
    static Element createTextElement(Document dom, String tagName, String textContent)
    {
        return createTextElement(dom, tagName, textContent, false);
    }
    
    /**
     * Create text element from an integer.
     * @param dom root doc
     * @param tagName name of tag
     * @param textContent number
     * @return element
     */
    static Element createTextElement(Document dom, String tagName, int textContent)
    {
        try
        {
            Element elem = dom.createElement(tagName);
            elem.appendChild(dom.createTextNode(Integer.toString(textContent)));
            return elem;
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[48]);
        }
    }
    
    /**
     * Create text element with namespace. See comments in variant above for details. This one
     * takes a qualified name and a namespace URI.
     *
     * @param dom Document object
     * @param namespaceUri namespace URI
     * @param name qualified name of the tag
     * @param textContent the text itself
     * @param replaceLbs if true, normalize line breaks
     * @return an element with the tag and text
     */
    static Element createTextElementNS(Document dom, String namespaceUri, String name, String textContent, boolean replaceLbs)
    {
        try
        {
            String fixedTextContent = ctrlChars.matcher(textContent).replaceAll("");
            
            if (replaceLbs)
            {
                fixedTextContent = formatLineBreaks(fixedTextContent);
            }
            
            Element elem = dom.createElementNS(namespaceUri, name);
            elem.appendChild(dom.createTextNode(fixedTextContent));
            return elem;
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[11]);
        }
    }
    
    /**
     * Create text element with namespace. See comments in variant above for details. This one
     * takes a qualified name and a namespace URI.
     *
     * @param dom Document object
     * @param namespaceUri namespace URI
     * @param name qualified name of the tag
     * @param textContent the text itself
     * @return an element with the tag and text
     */
    public static Element createTextElementNS(Document dom, String namespaceUri, String name, String textContent)
    {
        return createTextElementNS(dom, namespaceUri, name, textContent, false);
    }
    
    /**
     * Replace text in element.
     * @param elem Element already populated
     * @param newText string to replace
     */
    static void replaceText(Element elem, String newText)
    {
        try
        {
            String fixedNewText = ctrlChars.matcher(newText).replaceAll("");
            Text textNode = (Text)elem.getFirstChild();
            textNode.setNodeValue(fixedNewText);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[67]);
        }
    }
    
    /**
     * Replace integer text in element.
     * @param elem Element already populated
     * @param newText string to replace
     */
    static void replaceText(Element elem, int newText)
    {
        try
        {
            Text textNode = (Text)elem.getFirstChild();
            textNode.setNodeValue(Integer.toString(newText));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[81]);
        }
    }
    
    /**
     * Add an attribute to an element. If allowEmpty is false, empty string attributes 
     * will not be added to the element.
     * @param elem Element already populated
     * @param attrName name of added attribute
     * @param textAttrValue value of the added attribute 
     * @param allowEmpty allow an empty-string attribute 
     */
    static void setTextAttribute(Element elem, String attrName, String textAttrValue, boolean allowEmpty)
    {
        try
        {
            String fixedAttrValue = ctrlChars.matcher(textAttrValue).replaceAll("");
            
            if (allowEmpty || fixedAttrValue.length() > 0)
            {
                elem.setAttribute(attrName, fixedAttrValue);
            }
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, DomTools.strings[122]);
        }
    }
    
    /**
     * Get text from DOM.
     * @param node text containing node
     * @return text
     */
    static String getText(Node node)
    {
        try
        {
            if (node == null)
            {
                return "";
            }
            if (!useXPath)
            {
                DocumentTraversal dt = (DocumentTraversal)node.getOwnerDocument();
                NodeIterator nIt = dt.createNodeIterator(node, NodeFilter.SHOW_TEXT | NodeFilter.SHOW_CDATA_SECTION, null, true);
                StringBuffer stringBuffer = new StringBuffer();
                Node n;
                
                
                while ((n = nIt.nextNode()) != null)
                {
                    stringBuffer.append(n.getNodeValue());
                }
                
                String returnString = stringBuffer.toString();
                
                returnString = bareLf.matcher(returnString).replaceAll(strings[127]);
                
                // Text matching onlyHardSpaceCrLf gets its hard spaces turned into plain spaces.
                
                Matcher onlyHardSpaceCrLfMatcher = onlyHardSpaceCrLf.matcher(returnString);
                if (onlyHardSpaceCrLfMatcher.matches())
                {
                    returnString = hardSpace.matcher(returnString).replaceAll(" ");
                }
                
                // A leading line feed gets a carriage return in front of it
               
                if (returnString.startsWith("\n"))
                {
                    returnString = '\r' + returnString;
                }
                
                return returnString;
            }
            else
            {
                return "";
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[126]);
        }
    }
    
    /**
     * Get credit text. Collects text and CDATA content of the matching descendants.
     * @param creditElement credit element
     * @return collected text
     */
    static String getCreditText(Element creditElement)
    {
        try
        {
            StringBuffer textBuf = new StringBuffer();
            NodeList creditWordsNodes = creditElement.getElementsByTagName(strings[25]);
            
            for (int creditWordsNodeIndex = 0, creditWordsNodesLength = creditWordsNodes.getLength(); 
            creditWordsNodeIndex < creditWordsNodesLength; creditWordsNodeIndex++)
            {
                Element creditWordsElement = (Element)creditWordsNodes.item(creditWordsNodeIndex);
                textBuf.append(getText(creditWordsElement));
            }
            return textBuf.toString();
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[24]);
        }
    }
    
    /**
     * Get int value from Node text
     * @param node text-containing node
     * @param defaultVal value to return if get fails
     * @return int value
     */
    static int getIntText(Node node, int defaultVal)
    {
        try
        {
            String val = getText(node).trim();
            
            if (val.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return (int)Math.round(Double.parseDouble(val));
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[26]);
        }
    }
    
    /**
     * Get int value from Node text
     * @param node containing a number
     * @return int value
     */
    static int getIntText(Node node)
    {
        return getIntText(node, 0);
    }
    

    /**
     * Does node contain an integer?
     * @param node containing a number
     * @return true if integer
     */
    static boolean isInteger(Node node)
    {
        try
        {
            String val = getText(node).trim();
            
            if (val.length() == 0)
            {
                return false;
            }
            try
            {
                Integer.parseInt(val);
                return  true;
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return false;
            
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[6]);
        }
    }

    /**
     * Does node contain a short?
     * @param node containing a number
     * @return true if short
     */
    static boolean isShort(Node node)
    {
        try
        {
            String val = getText(node).trim();

            if (val.length() == 0)
            {
                return false;
            }
            try
            {
                Short.parseShort(val);
                return true;
            } 
            catch (NumberFormatException ex)
            {
                // no value
            }
            return false;

        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[6]);
        }
    }

    /**
     * Get short value from Node text
     * @param node text-containing node
     * @param defaultVal value to return if get fails
     * @return short value
     */
    static short getShortText(Node node, short defaultVal)
    {
        try
        {
            String val = getText(node).trim();
            
            if (val.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return (short)Math.round(Double.parseDouble(val));
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[125]);
        }
    }

    /**
     * Get short value from Node text
     * @param node containing a number
     * @return short value
     */
    static short getShortText(Node node)
    {
        return getShortText(node, (short)0);
    }
    
    /**
     * Get double value from Node text
     * @param node text-containing node
     * @param defaultVal value to return if get fails
     * @return double value
     */
    static double getDoubleText(Node node, double defaultVal)
    {
        try
        {
            String val = getText(node).trim();
            
            if (val.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return Double.parseDouble(val);
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[37]);
        }
    }
    
    /**
     * Get double from Node text
     * @param node containing a number
     * @return double value
     */
    static double getDoubleText(Node node)
    {
        return getDoubleText(node, 0.0);
    }
    
    /**
     * Does value contain a double? Also returns true if value contains
     * an integer.
     * @param node node to check
     * @return true if double
     */
    static boolean isDouble(Node node)
    {
        try
        {
            String val = getText(node).trim();
            
            if (val.length() == 0)
            {
                return false;
            }
            try
            {
                Double.parseDouble(val);
                return true;
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return false;
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[128]);
        }
    }

    /**
     * Get double from Element attribute
     * @param element current element
     * @param attr name of attribute holding double value
     * @param defaultVal value to use if cannot parse value
     * @return value in double
     */
    static double getDoubleAttribute(Element element, String attr, double defaultVal)
    {
        try
        {
            String elementAttrVal = element.getAttribute(attr);
            if (elementAttrVal.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return Double.parseDouble(elementAttrVal);
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[94]);
        }
    }

    /**
     * Get double from Element attribute
     * @param element current element
     * @param attr name of attribute holding double value
     * @return value in double or 0.0 if not found or could not parse
     */
    static double getDoubleAttribute(Element element, String attr)
    {
        return getDoubleAttribute(element, attr, 0.0);
    }
    
    /**
     * Get integer from Element attribute
     * @param element current element
     * @param attr name of attribute holding integer value
     * @param defaultVal value to use if cannot parse value
     * @return value in int
     */
    static int getIntAttribute(Element element, String attr, int defaultVal)
    {
        try
        {
            String elementAttrVal = element.getAttribute(attr);
            if (elementAttrVal.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return (int)Math.round(Double.parseDouble(elementAttrVal));
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[55]);
        }
    }

    /**
     * Get integer from Element attribute
     * @param element current element
     * @param attr name of attribute
     * @return value in int, or 0 if cannot be parsed
     */
    static int getIntAttribute(Element element, String attr)
    {
        return getIntAttribute(element, attr, 0);
    }
    
    /**
     * Get short from Element attribute
     * @param element current element
     * @param attr name of attribute holding short value
     * @param defaultVal value to use if cannot parse value
     * @return value in short
     */
    static short getShortAttribute(Element element, String attr, short defaultVal)
    {
        try
        {
            String elementAttrVal = element.getAttribute(attr);
            if (elementAttrVal.length() == 0)
            {
                return defaultVal;
            }
            try
            {
                return (short)Math.round(Double.parseDouble(elementAttrVal));
            }
            catch (NumberFormatException ex)
            {
                // no value
            }
            return defaultVal;
            
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[38]);
        }
    }

    /**
     * Get short from Element attribute
     * @param element current element
     * @param attr name of attribute
     * @return value in short or 0 if not found or could not parse
     */
    static short getShortAttribute(Element element, String attr)
    {
        return getShortAttribute(element, attr, (short)0);
    }
    
    /**
     * Get the alter text from the value found in the element
     * @param alterElement current element
     * @return alter text
     */
    static String getAlterText(Element alterElement)
    {
        try
        {
            final int intText = getIntText(alterElement);
            
            switch (intText)
            {
                case -2:
                    return strings[106];
                case -1:
                    return "";
                case 1:
                    return "";
                case 2:
                    return "";
                default:
                    return "";
           }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[105]);
        }
    }
    

    /**
     * Get the attribute value, or the default value if the element has no such attribute.
     * @param from element holding the attribute
     * @param attrib attribute name
     * @param defaultVal default value to return
     * @return attribute value, or default
     */
    static String getAttributeWithDefault(Element from, String attrib, String defaultVal)
    {
        try
        {
            Attr attr =  from.getAttributeNode(attrib);
            if (attr == null)
                return defaultVal;
            return from.getAttribute(attrib);
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[23]);
        }
    }

    /**
     * Get number of child elements of this element
     * @param element to count children for
     * @return number of child elements
     */
    static int getElementChildCount(Element element)
    {
        try
        {
            int childCount = 0;
            NodeList children = element.getChildNodes();
            
            for (int index = 0, len = children.getLength(); index < len; index++)
            {
                Node child = children.item(index);
                
                if (child.getNodeType() == Node.ELEMENT_NODE)
                    childCount++;
            }
           return childCount;
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[17]);
        }
    }
    
    /**
     * Goes down the tree from the starting element and returns its leaf, if and only if
     * every level on the way has exactly one child element.
     * @param element Starting element 
     * @return element found at bottom of the tree
     */
    static Element getSingleLeaf(Element element)
    {
        try
        {
            Element returnElement = element;
            
            while (returnElement != null)
            {
                NodeList children = returnElement.getChildNodes();
                Element singleChild = null;
                int childCount = 0;
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node child = children.item(index);
                    
                    if (child.getNodeType() == Node.ELEMENT_NODE)
                    {
                        singleChild = (Element)child;
                        childCount++;
                    }
                }
                
                if (childCount == 1 && singleChild != null)
                {
                    if (singleChild.hasChildNodes())
                    {
                        returnElement = singleChild;
                    }
                    else
                    {
                        return singleChild;
                    }
                }
                else if (singleChild == null && element != returnElement)
                {
                    return returnElement;
                }
                else
                {
                    break;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[91]);
        }
    }
    
    /**
     * Get the first descendant element with the specified name
     * @param parentElement parent element
     * @param elementName tag name to find
     * @return element found or null
     */
    static Element getFirstOfAll(Element parentElement, String elementName)
    {
        try
        {
            if (useXPath)
            {
                return null;
            }
            else
            {
                NodeList nodes = parentElement.getElementsByTagName(elementName);
                if (nodes.getLength() == 0)
                    return null;
                
                return (Element)nodes.item(0);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[51]);
        }
    }
    
    /**
     * Get all child elements with the specified name
     * @param parentElement parent element
     * @param elementName tag name to find
     * @return elements found or null
     */
    static Element[] getChildren(Element parentElement, String elementName)
    {
        try
        {
            NodeList nodes = parentElement.getChildNodes();
            ArrayList elements = new ArrayList();
            int elementCount = 0;
            
            for (int index = 0, len = nodes.getLength(); index < len; index++)
            {
                Node child = nodes.item(index);
                
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element elementChild = (Element)child;
                    
                    if (elementChild.getTagName().equals(elementName))
                    {
                        elements.add(elementChild);
                        elementCount++;
                    }
                }
            }
            if (elementCount == 0)
            {
                return null;
            }
            
            Element [] foundElements = new Element[elementCount];
            
            for (int index = 0; index < elementCount; index++)
            {
                foundElements[index] = (Element)elements.get(index);
            }
            
            return foundElements;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[66]);
        }
    }
    
    /**
     * Get first child that's an element, not just a node
     * @param tempelem element to search under
     * @return first child element 
     */
    static Element getFirstChild(Element tempelem)
    {
        try
        {
            NodeList nl  = tempelem.getChildNodes();
            
            for (int index = 0, len = nl.getLength(); index < len; index++)
            {
                Node n  = nl.item(index);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    return (Element) n;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[114]);
        }
    }
    
    /**
     * Get last child that's an element, not just a node
     * @param tempelem element to search under
     * @return last child element 
     */
    static Element getLastChild(Element tempelem)
    {
        try
        {
            NodeList nl  = tempelem.getChildNodes();
            
            for (int index = nl.getLength() - 1; index >= 0; index--)
            {
                Node n  = nl.item(index);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    return (Element) n;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[30]);
        }
    }
    
    /**
     * Get first child with the specified name tag
     * @param tempelem element to search under
     * @param name tag name
     * @return first child element with the matching tag 
     */
    static Element getFirstChild(Element tempelem, String name)
    {
        try
        {
            if (useXPath)
            {
                return null;
            }
            else
            {
                NodeList nodes = tempelem.getElementsByTagName(name);
                
                for (int index = 0, len = nodes.getLength(); index < len; index++)
                {
                    Element node = (Element)nodes.item(index);
                    
                    if (node.getParentNode() == tempelem)
                    {
                        return node;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[69]);
        }
    }
    
    /**
     * Get first child with the specified name tag
     * @param tempelem element to search under
     * @param name tag name
     * @param getAny if true, scan the child nodes directly instead of searching by tag name
     * @return first child element with the matching tag
     */
    static Element getFirstChild(Element tempelem, String name, boolean getAny)
    {
        try
        {
            if (getAny)
            {
                NodeList nodes = tempelem.getChildNodes();
                
                for (int index = 0, len = nodes.getLength(); index < len; index++)
                {
                    Node node = nodes.item(index);
                    
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                    ((Element)node).getTagName().equals(name))
                        
                        return (Element)node;
                }
                return null;
            }
            else
            {
                return getFirstChild(tempelem, name);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[82]);
        }
    }
    
    /**
     * Get first of all elements with specified name having an attribute with the specified name
     * @param tempelem element to search under
     * @param name tag name
     * @param attrName attribute name
     * @return first element with the matching tag and attribute
     */
    static Element getFirstWithAttr(Element tempelem, String name, String attrName)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(strings[12]);
                buf.append(name);
                buf.append(strings[10]);
                buf.append(attrName);
                buf.append("");
                
                return null;
            }
            else
            {
                NodeList nodes = tempelem.getElementsByTagName(name);
                
                for (int index = 0, len = nodes.getLength(); index < len; index++)
                {
                    Element node = (Element)nodes.item(index);
                    
                    if (node.getAttributeNode(attrName) != null)
                    {
                        return node;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[15]);
        }
    }
    
    /**
     * Get first of all the elements in the NodeList with the specified attribute value.
     * @param nodes List of element nodes
     * @param attrName name of attribute to match
     * @param attrValue value of the specified attribute value
     * @return the first element with the matching attribute
     */
    static Element getFirstWithAttr(NodeList nodes, String attrName, String attrValue)
    {
        try
        {
            for (int index = 0, len = nodes.getLength(); index < len; index++)
            {
                Element node = (Element)nodes.item(index);
                if (node.getAttribute(attrName).equals(attrValue))
                {
                    return node;
                }
            }
            return null;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[15]);
        }
    }
    
    
    
    /**
     * Get the first of the elements with the specified tag name and attribute value
     * @param tempelem element to search under
     * @param name tag name
     * @param attrName attribute name
     * @param attrValue attribute value
     * @return first element with the matching tag and attribute
     */
    static Element getFirstWithAttr(Element tempelem, String name, String attrName, String attrValue)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(strings[12]);
                buf.append(name);
                buf.append(strings[10]);
                buf.append(attrName);
                buf.append(strings[14]);
                buf.append(attrValue);
                buf.append(strings[13]);
                
                return null;
            }
            else
            {
                NodeList nodes = tempelem.getElementsByTagName(name);
                return getFirstWithAttr(nodes, attrName, attrValue);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[15]);
        }
    }
    
    /**
     * Get the first of the elements with the specified tag name and attribute integer value
     * @param tempelem element to search under
     * @param name tag name
     * @param attrName attribute name
     * @param n attribute value
     * @return first element with the matching tag and attribute
     */
    static Element getFirstWithAttr(Element tempelem, String name, String attrName, int n)
    {
        return getFirstWithAttr(tempelem, name, attrName, Integer.toString(n));
    }
    
    /**
     * Get the first of the elements with the specified tag name and text value
     * @param tempelem element to search under
     * @param name tag name
     * @param val value of the element
     * @return first element with the matching tag and value
     */
    static Element getFirstWithValue(Element tempelem, String name, String val)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(strings[12]);
                buf.append(name);
                buf.append(strings[108]);
                buf.append(val);
                buf.append(strings[13]);
                
                return null;
            }
            else
            {
                NodeList nodes = tempelem.getElementsByTagName(name);
                
                for (int index = 0, len = nodes.getLength(); index < len; index++)
                {
                    Element node = (Element)nodes.item(index);
                    
                    if (getText(node).equals(val))
                    {
                        return node;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[107]);
        }
    }
    
    /**
     * Get the first of the elements with the specified tag name and integer text value
     * @param tempelem element to search under
     * @param name tag name
     * @param n text value
     * @return first element with the matching tag and value
     */
    static Element getFirstWithValue(Element tempelem, String name, int n)
    {
        return getFirstWithValue(tempelem, name, Integer.toString(n));
    }
    
    /**
     * Get the first of the elements with the specified tag name and short text value
     * @param tempelem element to search under
     * @param name tag name
     * @param n text value
     * @return first element with the matching tag and value
     */
    static Element getFirstWithValue(Element tempelem, String name, short n)
    {
        return getFirstWithValue(tempelem, name, Short.toString(n));
    }
    
    /** 
     * Find first child with the given tag name that has an attribute with the given name.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithAttr(Element tempelem, String name, String attrName)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(name);
                buf.append(strings[10]);
                buf.append(attrName);
                buf.append("");
                
                return null;
            }
            else
            {
                NodeList children = tempelem.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    if (children.item(index).getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element elementChild = (Element)children.item(index);
                        
                        if (elementChild.getTagName().equals(name) && elementChild.hasAttribute(attrName))
                            return elementChild;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[9]);
        }
    }
    
    /** 
     * Find first child with the given tag name that has an attribute with the given value.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithAttr(Element tempelem, String name, String attrName, String attrValue)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(name);
                buf.append(strings[10]);
                buf.append(attrName);
                buf.append(strings[14]);
                buf.append(attrValue);
                buf.append(strings[13]);
                
                return null;
            }
            else
            {
                NodeList children = tempelem.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    if (children.item(index).getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element elementChild = (Element)children.item(index);
                        
                        if (elementChild.getTagName().equals(name) && elementChild.getAttribute(attrName).equals(attrValue))
                            return elementChild;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[9]);
        }
    }
    
    /** 
     * Find first child with the given tag name that has an attribute with the given integer value.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithAttr(Element tempelem, String name, String attrName, int n)
    {
        return getFirstChildWithAttr(tempelem, name, attrName, Integer.toString(n));
    }
    
    /** 
     * Find first child with the given tag name that has the given text value.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithValue(Element tempelem, String name, String val)
    {
        try
        {
            if (useXPath)
            {
                StringBuffer buf = new StringBuffer(name);
                buf.append(strings[36]);
                buf.append(val);
                buf.append(strings[13]);
                
                return null;
            }
            else
            {
                NodeList children = tempelem.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    if (children.item(index).getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element elementChild = (Element)children.item(index);
                        
                        if (elementChild.getTagName().equals(name) && getText(elementChild).equals(val))
                            return elementChild;
                    }
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[9]);
        }
    }
    
    /** 
     * Find first child with the given tag name that has the given integer value.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithValue(Element tempelem, String name, int n)
    {
        return getFirstChildWithValue(tempelem, name, Integer.toString(n));
    }
    
    /** 
     * Find first child with the given tag name that has the given short value.
     * 
     * @return element or null, if not found.
     */
    static Element getFirstChildWithValue(Element tempelem, String name, short n)
    {
        return getFirstChildWithValue(tempelem, name, Short.toString(n));
    }
    
    /**
     * Get single child
     * @param tempelem parent element
     * @param name name of child
     * @return the only child element, if it has the specified name
     */
    static Element getOneChild(Element tempelem, String name)
    {
        try
        {
            Element oneChild = null;
            int matchCount = 0;
            int childCount = 0;
            NodeList children = tempelem.getChildNodes();
            
            for (int index = 0, len = children.getLength(); index < len; index++)
            {
                Node node = children.item(index);
                
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    childCount++;
                    oneChild = (Element)node;
                    if (oneChild.getTagName().equals(name))
                    {
                        matchCount++;
                    }
                    else
                        oneChild = null;
                }
            }
            
            if (matchCount == 1 && childCount == matchCount)
                return oneChild;
            else
                return null;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[31]);
        }
    }
    
    
    /**
     * Get all of the elements beneath and including the parent element accepted by an
     * ElemAttrFilter for the specified tag name, attribute name and attribute value.
     * @param tempelem element to search under
     * @param name tag name
     * @param attrName attribute name
     * @param attrValue attribute value
     * @return the matching elements
     */
    static Element[] getAllWithAttr(Element tempelem, String name, String attrName, String attrValue)
    {
        try
        {
            
            DocumentTraversal dt = (DocumentTraversal)tempelem.getOwnerDocument();
            NodeIterator nIt = dt.createNodeIterator(tempelem, NodeFilter.SHOW_ELEMENT, new ElemAttrFilter(name, attrName, attrValue), true);
            Element n;
            ArrayList elements = new ArrayList();
            
            int elementCount = 0;
            
            while ((n = (Element)nIt.nextNode()) != null)
            {
                elements.add(n);
                elementCount++;
            }
            
            Element [] foundElements = new Element[elementCount];
            
            for (int index = 0; index < elementCount; index++)
            {
                foundElements[index] = (Element)elements.get(index);
            }
            
            return foundElements;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[123]);
        }
    }
    
    /**
     * Get all of the elements with the specified tag name and attribute name, with an
     * empty attribute value passed to the filter.
     * @param parent parent element
     * @param name tag name
     * @param attrName attribute name
     * @return the matching elements
     */
    static Element[] getAllWithAttr(Element parent, String name, String attrName)
    {
        return getAllWithAttr(parent, name, attrName, "");
    }
    
    /** Go to the next sibling element (skipping over text and comment nodes). */
    static Element nextElementSibling(Node n)
    {
        try
        {
            if (useXPath)
            {
                return null;
            }
            else
            {
                for (Node nextSibling = n.getNextSibling(); nextSibling != null; nextSibling = nextSibling.getNextSibling())
                {
                    if (nextSibling.getNodeType() == Node.ELEMENT_NODE)
                        return (Element)nextSibling;
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[70]);
        }
    }
    
    /** Go to the previous sibling element (skipping over text and comment nodes). */
    static Element previousElementSibling(Node n)
    {
        try
        {
            if (useXPath)
            {
                return null;
            }
            else
            {
                for (Node previousSibling = n.getPreviousSibling(); previousSibling != null; previousSibling = previousSibling.getPreviousSibling())
                {
                    if (previousSibling.getNodeType() == Node.ELEMENT_NODE)
                        return (Element)previousSibling;
                }
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[50]);
        }
    }
    
    /**
     * Take notations from the src element, and merge them into the dest
     * element. If dest has no notations element to merge into, src is
     * inserted into dest as a whole. Otherwise, children of src with one of
     * three special tags have their children appended to an existing element
     * of the same tag, when there is one; all other children are appended
     * as copies.
     * @param dest destination element
     * @param src src element
     */
    static void addNotations(Element dest, Element src)
    {
        try
        {
            Element destNotations = getFirstOfAll(dest, strings[63]);

            if (destNotations != null)
            {
                Element presentStuff = getFirstOfAll(destNotations, strings[56]);
                if (presentStuff == null)
                {
                    presentStuff = getFirstOfAll(destNotations, strings[62]);
                    if (presentStuff == null)
                    {
                        presentStuff = getFirstOfAll(src, strings[56]);
                        if (presentStuff == null)
                            presentStuff = getFirstOfAll(src, strings[62]);
                    }
                }
                if (presentStuff != null)
                    destNotations = null; // To force notations to be inserted whole.
            }
            if (destNotations == null)
            {
                dest.insertBefore(src, getFirstOfAll(dest, strings[64]));
            }
            else
            {
                NodeList srcChildren = src.getChildNodes();

                for (int index = 0, len = srcChildren.getLength(); index < len; index++)
                {
                    Node child = srcChildren.item(index);
                    String tagName = "";
                    Element elementChild = null;

                    if (child.getNodeType() == Node.ELEMENT_NODE)
                    {
                        elementChild = (Element)child;
                        tagName = elementChild.getTagName();
                    }
                    if (tagName.equals(strings[59])
                            || tagName.equals(strings[60])
                            || tagName.equals(strings[58]))
                    {
                        Element foundChild = getFirstOfAll(destNotations, tagName);

                        if (foundChild != null && tagName.equals(strings[58]))
                        {
                            // Don't merge if either side already holds a strings[61] element.

                            Element conflict = getFirstOfAll(foundChild, strings[61]);
                            if (conflict == null && elementChild != null)
                            {
                                conflict = getFirstOfAll(elementChild, strings[61]);
                            }

                            if (conflict != null)
                                foundChild = null;
                        }

                        if (foundChild == null)
                        {
                            destNotations.appendChild(child.cloneNode(true));
                        }
                        else
                        {
                            NodeList cChildren = child.getChildNodes();
                            for (int cindex = 0, clen = cChildren.getLength(); cindex < clen; cindex++)
                            {
                                foundChild.appendChild(cChildren.item(cindex).cloneNode(true));
                            }
                        }
                    }
                    else
                    {
                        destNotations.appendChild(child.cloneNode(true));
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[57]);
        }
    }
    
    /** 
     * Insert a duration element at the end of an element.
     * @param elem the parent element 
     * @param duration duration
     */
    static void appendDuration(Element elem, int duration)
    {
        try
        {
            if (elem == null)
                return;
            
            elem.appendChild(DomTools.createTextElement(elem.getOwnerDocument(), strings[129], duration));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[131]);
        }
    }
    
    /** Get duration value from a duration element; 0 if missing or not positive. */
    static int getDuration(Element elem)
    {
        try
        {
            if (elem == null)
                return 0;
            
            Element durationElement = getFirstChild(elem, strings[129]);
            
            if (durationElement == null)
                return 0;
            
            int duration = getIntText(durationElement);
            
            return (duration > 0) ? duration : 0;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[130]);
        }
    }
    
    /**
     * Insert a voice element at the end of an element.
     * @param elem the parent element 
     * @param voice voice number
     */
    static void appendVoice(Element elem, int voice)
    {
        try
        {
            if (elem == null)
                return;
            elem.appendChild(DomTools.createTextElement(elem.getOwnerDocument(), strings [1], voice));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings [0]);
        }
    }
    
    /** 
     * Insert a staff element at the end of an element, if staff is positive.
     * @param elem the parent element 
     * @param staff staff number
     */
    static void appendStaff(Element elem, int staff)
    {
        try
        {
            if (elem == null)
                return;
            
            if (staff > 0)
                 elem.appendChild(DomTools.createTextElement(elem.getOwnerDocument(), strings[83], staff));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[84]);
        }
    }
    
    /**
     * Insert a backup element.
     * @param elem destination element
     * @param n duration
     */
    static void appendBackup(Element elem, int n)
    {
        try
        {
            if (elem == null)
                return;
            
            Element backup = elem.getOwnerDocument().createElement(strings [8]);
            DomTools.appendDuration(backup, n);
            
            // Add it as a child of master element
            
            elem.appendChild(backup);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings [7]);
        }
    }
    
    /**
     * Insert a forward element.
     * @param elem destination element
     * @param n duration
     */
    static void appendForward(Element elem, int n)
    {
        try
        {
            if (elem == null)
                return;
            
            Element forward = elem.getOwnerDocument().createElement(strings [35]);
            DomTools.appendDuration(forward, n);
            
            // Add it as a child of master element
            
            elem.appendChild(forward);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings [80]);
        }
    }
    
    /**
     * Insert a forward element with a voice.
     * @param elem destination element
     * @param n duration
     * @param voice voice number
     */
    static void appendForward(Element elem, int n, int voice)
    {
        try
        {
            if (elem == null)
                return;
            
            Element forward = elem.getOwnerDocument().createElement(strings [35]);
            DomTools.appendDuration(forward, n);
            DomTools.appendVoice(forward, voice);
            
            // Add it as a child of master element
            
            elem.appendChild(forward);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings [80]);
        }
    }
    
    /**
     * Create transpose element.
     * @param dom Document object
     * @param diatonic diatonic transposition
     * @param chromatic chromatic transposition
     * @param octaveChange octave change or 0 if none
     * @param forceChange if true, the octave change is added even when it is 0
     * @return transpose element
     */
    static Element createTranspose(Document dom, int diatonic, int chromatic, int octaveChange, boolean forceChange)
    {
        try
        {
            Element newTranspose = dom.createElement(DomTools.strings [22]);
            newTranspose.appendChild(DomTools.createTextElement(dom, DomTools.strings [110], diatonic));
            newTranspose.appendChild(DomTools.createTextElement(dom, DomTools.strings [109], chromatic));
            if (octaveChange != 0 || forceChange)
                newTranspose.appendChild(DomTools.createTextElement(dom, DomTools.strings [112], octaveChange));
            return newTranspose;
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, DomTools.strings [111]);
        }
    }
    /**
     * Get the insertion point node where new clef elements must be inserted: the first
     * matching descendant of the attributes element with one of four tags.
     * 
     * @param attribsElement attributes element, or null
     * @return clef insertion point node, or null if none found
     */
    static Element getClefInsertPoint(Element attribsElement)
    {
        try
        {
            // Not initialized by caller? Return nothing.
            
            if (attribsElement == null)
                return null;
            
            if (useXPath)
            {
                return null;
            }
            else
            {
                NodeList children = attribsElement.getElementsByTagName("");
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Element child = (Element)children.item(index);
                    
                    String childName = child.getTagName();
                    
                    if (childName.equals(strings[19])
                    || childName.equals(strings[22])
                    || childName.equals(strings[18])
                    || childName.equals(strings[20]))
                    {
                        // Found the insertion point
                        
                        return child;
                    }
                }
                
                // Didn't find an insertion point.
                
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[21]);
        }
    }
    
    /**
     * Get the insertion point node where new direction elements must be inserted. 
     * 
     * @param note parent element
     * @return insertion point node
     */
    static Element getDirectionInsertPoint(Element note)
    {
        try
        {
            // Not initialized by caller? Return nothing.
            
            if (note == null)
                return null;
            
            if (useXPath)
            {
                return null;
            }
            else
            {
                NodeList children = note.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node childNode = children.item(index);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)childNode;
                        
                        String childName = child.getTagName();
                        
                        if (childName.equals(strings[34])
                        || childName.equals(strings[35]))
                        {
                            // Found the insertion point.
                            return child;
                        }
                        
                    }
                }
                
                // Didn't find right insertion point. Return null.
                
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[33]);
        }
    }
    
    /**
     * Get the insertion point node where new staff details elements must be inserted: the
     * first matching descendant of the attributes element with one of three tags.
     * 
     * @param attribsElement attributes element, or null
     * @return insertion point node, or null if none found
     */
    static Element getStaffDetailsInsertPoint(Element attribsElement)
    {
        try
        {
            // Not initialized by caller? Return nothing.
            
            if (attribsElement == null)
                return null;
            
            if (useXPath)
            {
                return null;
            }
            else
            {
                NodeList children = attribsElement.getElementsByTagName("");
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Element child = (Element)children.item(index);
                    String childName = child.getTagName();
                    
                    if (childName.equals(strings[22])
                    || childName.equals(strings[18])
                    || childName.equals(strings[20]))
                    {
                        // Found the staff details insertion point
                        
                        return child;
                    }
                }
                
                // Didn't find an insertion point.
                
                return null;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[100]);
        }
    }
    
    /** 
     * Add an offset element to the specified element containing the specified value.
     */
    static void insertOffset(Element elem, int offset, boolean addAttr, PartToXml part)
    {
        try
        {
            if (elem == null)
                return;
            
            String elemTagName = elem.getTagName();
            Element offsetElem = DomTools.createTextElement(elem.getOwnerDocument(), strings[85], offset);
            
            if (addAttr)
            {
                offsetElem.setAttribute(strings[90], strings[87]);
            }
            
            if (elemTagName.equals(strings[86]))
            {
                if (useXPath)
                    return;
                else
                {
                    NodeList matches = elem.getElementsByTagName(strings[4]);
                    if (matches.getLength() > 0)
                    {
                        // Insert right after the last matching element.
                        elem.insertBefore(offsetElem, ((Element)matches.item(matches.getLength() - 1)).getNextSibling());
                    }
                    else
                        // Nothing matching; put it at the start.
                        elem.insertBefore(offsetElem, elem.getFirstChild());
                }
                part.setAnyOffset(true);
            }
            
            else if (elemTagName.equals(strings[89]))
            {
                Element preferredSibling = getFirstChild(elem, strings[62]);
                if (preferredSibling == null)
                {
                    preferredSibling = getFirstChild(elem, strings[56]);
                    if (preferredSibling == null)
                        preferredSibling = getFirstChild(elem, strings[83]);
                }
                elem.insertBefore(offsetElem, preferredSibling);
                part.setAnyOffset(true);
            }
            
            else if (elemTagName.equals(strings[90]) && addAttr)
            {
                elem.appendChild(offsetElem);
                part.setAnyOffset(true);
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[88]);
        }
        
    }
    
    /** Add an error message to the DOM as a processing instruction at the parent element. */
    static void logError(Pdk pdk, Element error, String errorMessage)
    {
        try
        {
            if (error == null)
                return;
            
            if (!pdk.isFullVersion())
                return;
            
            error.appendChild(error.getOwnerDocument().createProcessingInstruction(strings[102], errorMessage));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[101]);
        }
    }
    
    /** 
     * Set the placement value on specified element. Elements with tag strings[41] only
     * accept two values, which are mapped to another attribute; other values are ignored
     * for them.
     */
    static void setPlacement(Element elem, String tagName)
    {
        try
        {
            if (elem == null)
                return;
            
            if (elem.getTagName().equals(strings[41]))
            {
                if (tagName.equals(strings[45]))
                {
                    elem.setAttribute(strings[42], strings[40]);
                    return;
                }
                else if (tagName.equals(strings[43]))
                {
                    elem.setAttribute(strings[42], strings[44]);
                    return;
                }
                return;
            }
            if (tagName.length() > 0)
                elem.setAttribute(strings[46], tagName);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[39]);
        }
    }
    
    /**
     * Check if there's a repeat sound attribute on the matching child of the
     * specified element.
     * @param measure measure element
     * @see #repeatSoundAttributes
     * @return true if this measure has a repeat sign
     */
    static boolean hasRepeatSound(Element measure)
    {
        try
        {
            if (measure == null)
                return false;
            
            if (useXPath)
            {
                return false;
            }
            else
            {
                Element child = getFirstChild(measure, strings[90]);
                
                if (child != null)
                {
                    NamedNodeMap attrs = child.getAttributes();
                    Attr attr;
                    
                    for (int i = 0, len = attrs.getLength(); i < len; i++)
                    {
                        attr = (Attr)attrs.item(i);
                        
                        if (repeatSoundAttributes.contains(attr.getName()))
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[92]);
        }
    }
    
    /**
     * Get the number of element children of the direction type elements of this element.
     * Does not descend further.
     * @param element direction element
     * @return count of the child elements
     */
    static int getDirectionTypeChildCount(Element element)
    {
        try
        {
            int numChildren = 0;
            NodeList typeList = element.getElementsByTagName(strings[4]);
            
            for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
            {
                Element typeNode = (Element)typeList.item(tIndex);
                NodeList children = typeNode.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    if (children.item(index).getNodeType() == Node.ELEMENT_NODE)
                    {
                        numChildren++;
                    }
                }
            }
            return numChildren;
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[113]);
        }
    }
    
    /**
     * Add position information to the first element child of each direction type element.
     * The x position is added once, only if noRelXPos is true or its absolute value exceeds
     * 2.5; the y position is added once, to an element that doesn't have it yet.
     * @param element already constructed direction element
     * @param xPosition x position
     * @param yPosition y position
     * @param noRelXPos true to use the absolute instead of the relative x attribute
     */
    static void addDirectionPosition(Element element, int xPosition, int yPosition, boolean noRelXPos)
    {
        try
        {
            if (element == null)
                return;
            
            boolean addPosition = noRelXPos || (Math.abs(xPosition) > 2.5);
            String xPos = noRelXPos ? strings[3] : strings[5];
            NodeList typeList = element.getElementsByTagName(strings[4]);
            int addedX = 0;
            int addedY = 0;
            
            for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
            {
                Element typeNode = (Element)typeList.item(tIndex);
                NodeList children = typeNode.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node childNode = children.item(index);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)childNode;
                        
                        if (addedX == 0 && addPosition)
                        {
                            child.setAttribute(xPos, Integer.toString(xPosition));
                            addedX++;
                        }
                        if (addedY == 0 && !child.hasAttribute(strings[49]))
                        {
                            child.setAttribute(strings[49], Integer.toString(yPosition));
                            addedY++;
                        }
                        
                        // Only the first element child of each direction type is handled.
                        break;
                    }
                }
            }
                
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[104]);
        }
    }
    
    /**
     * Add x position information to the first element child found in the direction type
     * elements, if noRelXPos is true or the absolute value of xPosition exceeds 2.5.
     * @param element already constructed direction element
     * @param xPosition x position
     * @param noRelXPos true to use the absolute instead of the relative x attribute
     */
    static void addDirectionXPosition(Element element, int xPosition, boolean noRelXPos)
    {
        try
        {
            if (element == null)
                return;
            
            String xPos = noRelXPos ? strings[3] : strings[5];
            boolean addPosition = noRelXPos || (Math.abs(xPosition) > 2.5);
            
            if (addPosition)
            {
                NodeList typeList = element.getElementsByTagName(strings[4]);
                
                for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
                {
                    Element typeNode = (Element)typeList.item(tIndex);
                    NodeList children = typeNode.getChildNodes();
                    
                    for (int index = 0, len = children.getLength(); index < len; index++)
                    {
                        Node childNode = children.item(index);
                        
                        if (childNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element child = (Element)childNode;
                            
                            child.setAttribute(xPos, Integer.toString(xPosition));
                            
                            // Only the first element child is positioned
                            
                            return;
                        }
                    }
                }
            }
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[2]);
        }
    }
    
    /**
     * Add y position information to the first element child in the direction type elements
     * that doesn't have it yet, if the absolute value of yPosition exceeds 5.
     * @param element already constructed direction element
     * @param yPosition y position
     */
    static void addDirectionYPosition(Element element, int yPosition)
    {
        try
        {
            if (element == null)
                return;
            
            boolean addPosition = (Math.abs(yPosition) > 5);
            
            if (addPosition)
            {
                NodeList typeList = element.getElementsByTagName(strings[4]);
                
                for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
                {
                    Element typeNode = (Element)typeList.item(tIndex);
                    NodeList children = typeNode.getChildNodes();
                    
                    for (int index = 0, len = children.getLength(); index < len; index++)
                    {
                        Node childNode = children.item(index);
                        
                        if (childNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element child = (Element)childNode;
                            
                            if (!child.hasAttribute(strings[16]))
                            {
                                child.setAttribute(strings[16], Integer.toString(yPosition));
                                
                                // Only add it once
                                
                                return;
                            }
                        }
                    }
                }
            }
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[65]);
        }
    }
    
    /**
     * Add hAlign information to the first element child of the direction type elements.
     * @param element already constructed direction element
     * @param hAlign halign string
     * @return true if the first element child was handled
     */
    static boolean addDirectionHalign(Element element, String hAlign)
    {
        try
        {
            if (element == null || hAlign.length() == 0)
                return false;
            
            NodeList typeList = element.getElementsByTagName(strings[4]);
            
            for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
            {
                Element typeNode = (Element)typeList.item(tIndex);
                NodeList children = typeNode.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node childNode = children.item(index);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)childNode;
                        String name = child.getTagName();
                        
                        if (name.equals(strings[74])
                        || name.equals(strings[96]))
                        {
                            // Only set when it differs from the existing justification.
                            
                            String justify = child.getAttribute(strings[72]);
                            
                            if (!justify.equals(hAlign)
                                    && (justify.length() != 0 || !hAlign.equals(strings[95])))
                                
                                child.setAttribute(strings[98], hAlign);
                            return true;
                        }
                        
                        else if (halignDirections.contains(name))
                        {
                            child.setAttribute(strings[98], hAlign);
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                }
            }
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[97]);
        }
        return false;
    }
    
    /**
     * Add justify information to the first element child of the direction type elements,
     * if it has tag strings[74].
     * @param element already constructed direction element
     * @param justify justify string
     * @return true if justify set
     */
    static boolean addDirectionJustify(Element element, String justify)
    {
        try
        {
            if (element == null || justify.length() == 0)
                return false;
            
            NodeList typeList = element.getElementsByTagName(strings[4]);
            
            for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
            {
                Element typeNode = (Element)typeList.item(tIndex);
                NodeList children = typeNode.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node childNode = children.item(index);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)childNode;
                        
                        if (!child.getTagName().equals(strings[74]))
                        {
                            return false;
                        }
                        
                        child.setAttribute(strings[72], justify);
                        return true;
                    }
                }
            }
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[73]);
        }
        return false;
    }
    
    /**
     * Add vAlign information to the first element child of the direction type elements,
     * if it has tag strings[74] or strings[79].
     * @param element already constructed direction element
     * @param vAlign vAlign string
     * @return true if valign set
     */
    static boolean addDirectionValign(Element element, String vAlign)
    {
        try
        {
            if (element == null || vAlign.length() == 0)
                return false;
            
            NodeList typeList = element.getElementsByTagName(strings[4]);
            
            for (int tIndex = 0, tLen = typeList.getLength(); tIndex < tLen; tIndex++)
            {
                Element typeNode = (Element)typeList.item(tIndex);
                NodeList children = typeNode.getChildNodes();
                
                for (int index = 0, len = children.getLength(); index < len; index++)
                {
                    Node childNode = children.item(index);
                    
                    if (childNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element child = (Element)childNode;
                        
                        String name = child.getTagName();
                        
                        if (!name.equals(strings[74]) && !name.equals(strings[79]))
                        {
                            return false;
                        }
                        
                        child.setAttribute(strings[77], vAlign);
                        return true;
                    }
                }
            }
            
        } 
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[78]);
        }
        return false;
    }
    
    /**
     * Add position information to given element, whatever it is supposed to be
     * @param positionElement element to get position
     * @param name name of attribute to add
     * @param evpus value in evpus to add, conditionally
     * @param minEvpus minimum EVPUs
     */
    private static void addPositionFromEvpus(Element positionElement, String name, double evpus, int minEvpus)
    {
        try
        {
            if (positionElement == null)
                return;
            
            if (Math.abs(evpus) >= minEvpus)
                positionElement.setAttribute(name, Long.toString(Math.round(evpus/Position.defaultEvpuFactor)));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[68]);
        }
    }
    
    /**
     * Add default-x information to given element, whatever it is supposed to be
     * @param positionElement element to get position
     * @param defaultXPos default x pos value in EVPUs
     */
    static void addDefaultX(Element positionElement, double defaultXPos)
    {
        addPositionFromEvpus(positionElement, strings[3], defaultXPos, 0);
    }
    
    /**
     * Add default-y information to given element, whatever it is supposed to be
     * @param positionElement element to get position
     * @param defaultYPos default y pos value in EVPUs
     */
    static void addDefaultY(Element positionElement, double defaultYPos)
    {
        addPositionFromEvpus(positionElement, strings[49], defaultYPos, 0);
    }
    
    /**
     * Add end-length information to given element, whatever it is supposed to be
     * @param positionElement element to get position
     * @param endLength value in EVPUs
     */
    static void addEndLength(Element positionElement, double endLength)
    {
        addPositionFromEvpus(positionElement, strings[103], endLength, 0);
    }
    
    /**
     * Add relative-x information to given element, whatever it is supposed to be. Doesn't add
     * unless abs value of relativeXPos >= specified minimum.
     * @param positionElement element to get position
     * @param relativeXPos value in EVPUs
     * @param minimum minimum pos to accept
     */
    static void addRelativeX(Element positionElement, double relativeXPos, int minimum)
    {
        addPositionFromEvpus(positionElement, strings[5], relativeXPos, minimum);
    }
    
    /**
     * Add relative-x information to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param relativeXPos value in EVPUs
     */
    static void addRelativeX(Element positionElement, double relativeXPos)
    {
        addPositionFromEvpus(positionElement, strings[5], relativeXPos, 12);
    }
    
    /**
     * Add relative-y information to given element, whatever it is supposed to be. Doesn't add
     * unless abs value of relativeYPos >= specified minimum.
     * @param positionElement element to get position
     * @param relativeYPos position relative to default position in EVPUs
     * @param minimum absolute value of position for it to be added
     */
    static void addRelativeY(Element positionElement, double relativeYPos, int minimum)
    {
        addPositionFromEvpus(positionElement, strings[16], relativeYPos, minimum);
    }
    
    /**
     * Add relative-y information to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param relativeYPos position relative to default position in EVPUs
     */
    static void addRelativeY(Element positionElement, double relativeYPos)
    {
        addPositionFromEvpus(positionElement, strings[16], relativeYPos, 12);
    }
    
    /**
     * Add Bezier X position to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param bezierX X position in evpus
     */
    static void addBezierX(Element positionElement, double bezierX)
    {
        addPositionFromEvpus(positionElement, strings[47], bezierX, 0);
    }
    
    /**
     * Add Bezier Y position to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param bezierY Y position in evpus
     */
    static void addBezierY(Element positionElement, double bezierY)
    {
        addPositionFromEvpus(positionElement, strings[99], bezierY, 0);
    }
    
    /**
     * Add Bezier X2 position to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param bezierX X position in evpus
     */
    static void addBezierX2(Element positionElement, double bezierX)
    {
        addPositionFromEvpus(positionElement, strings[124], bezierX, 0);
    }
    
    /**
     * Add Bezier Y2 position to given element, whatever it is supposed to be.
     * @param positionElement element to get position
     * @param bezierY Y2 position in EVPUs
     */
    static void addBezierY2(Element positionElement, double bezierY)
    {
        addPositionFromEvpus(positionElement, strings[93], bezierY, 0);
    }
    
    /**
     * Apply font size parameter to element, which must be of a kind of element that contains
     * font size information (it is not verified).
     *
     * @param element Element that should have a font size attribute
     * @param size desired size
     * @param fontFlags font flags
     * @param acrossStaffs true to also apply the system scaling factor
     */
    static void addFontSize(Element element, short size, short fontFlags, boolean acrossStaffs)
    {
        try
        {
            if (element == null)
                return;
            
            if (Efx.isAbsolute(fontFlags))
            {
                element.setAttribute(strings[28], Integer.toString(size));
                return;
            }
            
            double sizeD = (double)size * Position.getPageScalingFactor();
            
            if (acrossStaffs)
                sizeD *= Position.getSystemScalingFactor();
                
                // Quarter sizes need two fraction digits
                
                double remainder = sizeD - (int)sizeD;
                
                if (Pdk.almostEquals(remainder, 0.25) || Pdk.almostEquals(remainder, 0.75))
                {
                       formatter.setMaximumFractionDigits(2);
                }
                else
                {
                    formatter.setMaximumFractionDigits(1);
                }
                element.setAttribute(strings[28], formatter.format(sizeD));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[27]);
        }
    } 
    /**
     * Add dash formatting attributes on whatever element is passed in.
     * @param element Element that should have a dash formatting attribute
     * @param length length of the lines
     * @param space length of the spaces
     */
    static void addDashFormatting(Element element, double length, double space)
    {
        try
        {
            if (length > 0 && space > 0)
            {
                formatter.setMaximumFractionDigits(1);
                element.setAttribute(strings[52], formatter.format(length));
                element.setAttribute(strings[54], formatter.format(space));
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[53]);
        }
    }
    
    /**
     * Add letter spacing attribute on whatever element is passed in.
     * @param element Element that should have a letter spacing attribute
     * @param spacing spacing in thousandths
     */
    static void addLetterSpacing(Element element, int spacing)
    {
        try
        {
            double dSpacing = (double)spacing/1000;
            
            formatter.setMaximumFractionDigits(2);
            element.setAttribute(strings[75], formatter.format(dSpacing));
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[76]);
        }
    }
    
    /**
     * Change all font-size attributes on elements in subtree and scale them by the
     * factor supplied. Stops at the first value that can't be parsed.
     * @param elem top-level element
     * @param scale scaling factor
     */
    static void scaleFontSize(Element elem, double scale)
    {
        try
        {
            if (elem == null)
                return;
            
            double sizeD = 0.0;
            
            Element [] fontSizeElements = getAllWithAttr(elem, "", strings[28], "");
            
            for (int index = 0, len = fontSizeElements.length; index < len; index++)
            {
                Element fontSizeElement = fontSizeElements[index];
                
                try 
                {
                sizeD = Double.parseDouble(fontSizeElement.getAttribute(strings[28])) * scale;
                }
                catch (NumberFormatException e)
                {
                    return;
                }
                
                double remainder = sizeD - (int)sizeD;
                if (Pdk.almostEquals(remainder, 0.25) || Pdk.almostEquals(remainder, 0.75))
                {
                       formatter.setMaximumFractionDigits(2);
                }
                else
                {
                    formatter.setMaximumFractionDigits(1);
                }
                fontSizeElement.setAttribute(strings[28], formatter.format(sizeD));
            }
            
            
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[71]);
        }
    }
    
    /** Sets system properties for the Xerces parser. */
    public static void setXercesProperties()
    {
        try
        {
            // Xerces properties
            
            System.setProperty(strings[117], strings[120]);
            System.setProperty(strings[121], strings[119]);
            System.setProperty(strings[115], strings[116]);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strings[118]);
        }
    }
    
    /** Unmask the characters of an encoded string constant. A single character is
     *  masked with a fixed key; longer strings are returned as they are.
     */
    private static char [] unmaskChars(String maskedString)
    {
        char [] charArray = maskedString.toCharArray();

        if (charArray.length == 1)
        {
            charArray[0] = (char)(charArray[0] ^ 0x6e);
        }

        return charArray;
    }

    /** Unmask a prepared character array to a string, using a five-character key. */
    private static String unmaskString(char[] c)
    {
        for (int i = 0; i < c.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 10;
                break;
            case 1:
                key = 119;
                break;
            case 2:
                key = 99;
                break;
            case 3:
                key = 6;
                break;
            default:
                key = 110;
                break;
            }
            c[i] = (char)(c[i] ^ key);
        }

        return new String(c).intern();
    }
}
