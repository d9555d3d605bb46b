package com.talvovia.finaletools;

import com.talvovia.util.StringIntHashMap;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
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
 * Utility methods for working with the DOM.
 */

final class DomTools
{
	/**
	 * Create an element with a text node.
	 * @param doc Document object
	 * @param tag tag name of element
	 * @param textValue string value of text child node
	 */
	static Element createTextElement(Document doc, String tag, String textValue)
	{	try {
			// set any invalid characters to empty strings
			textValue = ctrlChars.matcher(textValue).replaceAll("");
		   Element elem = doc.createElement(tag);
		   elem.appendChild(doc.createTextNode(textValue));
		   return elem;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[94]);
		}
	}	// createTextElement(String,String)
	
	/**
	 * Create an element with a text node.
	 * @param doc Document object
	 * @param tag tag name of element
	 * @param textValue integer value of text child node
	 */
	static Element createTextElement(Document doc, String tag, int textValue)
	{	try {
		   Element elem = doc.createElement(tag);
		   elem.appendChild(doc.createTextNode(Integer.toString(textValue)));
		   return elem;
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[98]);
		}
	}	// createTextElement(String, int)
	
	static void replaceText(Element element, String textValue)
	{	try {
			// set any invalid characters to empty strings
			textValue = ctrlChars.matcher(textValue).replaceAll("");
			Text textNode = (Text)element.getFirstChild();
			textNode.setNodeValue(textValue);
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[66]);
		}
	}
	
	static void replaceText(Element element, int textValue)
	{	try {
			Text textNode = (Text)element.getFirstChild();
			textNode.setNodeValue(Integer.toString(textValue));
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[55]);
		}
	}	// replaceText(Element, int)

	/**
	 * Set a text value for an attribute.
	 * @param element the element object
	 * @param name the attribute name
	 * @param textValue the value for the attribute
	 * @param allowEmptyValue allow empty value
	 */
	static void setTextAttribute(
		Element element,
		String name,
		String textValue,
		boolean allowEmptyValue)
	{	try {
			// set any invalid characters to empty strings
			textValue = ctrlChars.matcher(textValue).replaceAll("");
			if (allowEmptyValue || textValue.length() > 0) {
				element.setAttribute(name, textValue);
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e, strings[59]);
		}
	}	// setTextAttribute(Element, String, String, boolean)
	
	/**
	 * Get the element's text children
	 * @param element the Element object
	 * @return the element's string
	 */
	static String getText(Node element)
	{	try {
			if (element == null) {
				return "";
			}
			
			if (useXalan) {
				XObject result = org.apache.xpath.XPathAPI.eval(element, strings[68]);
				return result.str();
			}
			
			// use Traversal API to return the text nodes
			int whatToShow =
				NodeFilter.SHOW_TEXT | NodeFilter.SHOW_CDATA_SECTION;
			
			NodeIterator it
				= ((DocumentTraversal)element.getOwnerDocument())
				.createNodeIterator(element, whatToShow, null, true);
			
			StringBuffer sb = new StringBuffer();
			for (Node nd = it.nextNode(); nd != null; nd = it.nextNode()) {
				sb.append(nd.getNodeValue());
			}
			
			return sb.toString();
			
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[67]);

		}
	}	// getText(Element element)

	// get integer from text nodes, with default
	static int getIntText(Node element, int def) {
		try {
			String str=getText(element);
			str = str.trim();
			if(str.length()==0)
				return def;
			try {
				return Integer.parseInt(str);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[2]);
		}		
	}//getIntText(Node, int)

	static int getIntText(Node element) {
		return getIntText(element, 0);
	}//getIntText(Node)
	
	// The element contains an integer string?
	static boolean isInteger(Node element) {
		try {
			String str=getText(element);
			str = str.trim();
			if(str.length()==0)
				return false;
			try {
				Integer.parseInt(str);
				return true;
			}catch(NumberFormatException nfe) {
			}
			return false;
			
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[49]);
		}
	}	// isInteger
	
	// The element contains a short integer string?
	static boolean isShort(Node element) {
		try {
			String str=getText(element);
			str=str.trim();
			if(str.length()==0)
				return false;
			try {
				Short.parseShort(str);
				return true;
			}catch(NumberFormatException nfe) {
			}
			return false;
		
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[49]);
		}
	}	// isShort
	
	// get short integer from text nodes, with default
	static short getShortText(Node element, short def) {
		try {
			String str=DomTools.getText(element);
			str = str.trim();
			if(str.length()==0)
				return def;
			try {
				return Short.parseShort(str);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[105]);
		}		
	}//getShortText(Node, short)

	// get short integer from text nodes, default is zero
	static short getShortText(Node element) {
		return getShortText(element,(short)0);
	}
	
	// getDoubleText(Element)
	static double getDoubleText(Node element, double def) {
		try {
			String str=getText(element);
			str = str.trim();
			if(str.length()==0)
				return def;
			try {
				return Double.parseDouble(str);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[48]);
		}		
	}	// getDoubleText(Element, double)
	
	static double getDoubleText(Node element) {
		return getDoubleText(element,0);
	}	// getDoubleText(Element)
	
	// isDouble(Element)
	static boolean isDouble(Node element) {
		try {
			String str=getText(element);
			str = str.trim();
			if(str.length()==0)
				return false;
			try {
				Double.parseDouble(str);
				return true;
			}catch(NumberFormatException nfe) {
			}
			return false;
		}catch (Exception e) {
			throw new DoletRuntimeException(e, strings[96]);
		}
	}	// isDouble(Element)

	// getDoubleAttribute(Element, String, double)
	static double getDoubleAttribute(Element elem, String name, double def) {
		try {
			String att = elem.getAttribute(name);
			if(att.length()==0) 
				return def;
			try {
				return Double.parseDouble(att);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[10]);
		}
	}//getDoubleAttribute(Element, String, double)
	
	static double getDoubleAttribute(Element elem, String name) {
		return getDoubleAttribute(elem,name,(double)0);
	}//getDoubleAttribute(Element,String)


	// get integer attribute, default is specified by user
	static int getIntAttribute(Element elem, String name, int def) {
		try {
			String att = elem.getAttribute(name);
			if(att.length()==0) 
				return def;
			try {
				return Integer.parseInt(att);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[16]);
		}
	}	// getIntAttribute(Element, String, int)
	
	// get integer attribute, default is zero
	static int getIntAttribute(Element elem, String name) {
		return getIntAttribute(elem,name,0);
	}	// getIntAttribute(Element, String)
	
	//get short integer attribute, default is specified by user
	static short getShortAttribute(Element elem, String name, short def) {
		try {
			String att = elem.getAttribute(name);
			if(att.length()==0) 
				return def;
			try {
				return Short.parseShort(att);
			}catch(NumberFormatException nfe) {
			}
			return def;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[95]);
		}
	}	// getShortAttribute(Element, String, short)
	
	//get short integer attribute, default is zero
	static short getShortAttribute(Element elem, String name) {
		return getShortAttribute(elem, name, (short)0);
	}

	// Return the alter as text value
	static String getAlterText(Element alter) {
		try {
			int alterValue = getIntText(alter);
			switch(alterValue) {
			case -2:
				return strings[104];
			case -1:
				return "";
			case 1:
				return "";
			case 2:
				return "";
			}
			return "";
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[103]);
		}
	}	// getAlterText(Element)
	
	//get an attribute string value with default
	static String getAttributeWithDefault(Element element, String name, String dfault) {
		try {
			if(element.getAttributeNode(name)==null)
				return dfault;
			return element.getAttribute(name);
			
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[97]);
		}
	}	// getAttributeWithDefault
	
	//Get count of only Element children
	static int getElementChildCount(Element parent) {
		try {
			NodeList children=parent.getChildNodes();
			int count=0;
			for(int ii=0,cc=children.getLength();ii<cc; ++ii) {
				if(children.item(ii).getNodeType()==Node.ELEMENT_NODE)
					++count;
			}
			return count;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[76]);
		}
	}	// getElementChildCount(Element)
	
	static Element getSingleLeaf(Element parent) {
		Element more=parent;
		try {
			while(more!=null) {
				Element last=null;
				int count=0;
				// Determine if the parent element has only one element child.
				NodeList children=more.getChildNodes();
				for(int ii=0,cc=children.getLength();ii<cc;++ii) {
					Node child=children.item(ii);
					if(child.getNodeType()==Node.ELEMENT_NODE) {
						last=(Element)child;
						++count;
					}
				}
				if(count==1&&last!=null) {
					if(!last.hasChildNodes())
						return last;
					more=last;
				}
				else {
					if(last==null&&parent!=more) {
						return more;
					}
					else
						return null;
				}
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[20]);
		}
	}	// getSingleLeaf(Element)
	
	static Element getFirstOfAll(Element element, String tagname) {
		try {
			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(element,strings[22]+tagname);
			
			NodeList nodeList=element.getElementsByTagName(tagname);
			if(nodeList.getLength()==0)
				return null;
			return (Element)nodeList.item(0);
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[47]);
		}
	}	// getFirstOfAll
	
	static Element getFirstChild(Element element) {
		try {
			NodeList nodeList=element.getChildNodes();
			for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
				Node node=nodeList.item(i);
				if(node.getNodeType()==Node.ELEMENT_NODE) {
					return (Element)node;
				}
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[27]);
		}
	}	// getFirstChild
	
	// Get the first child with a given tag name.
	static Element getFirstChild(Element element, String tagname) {
		try {
			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(element,tagname);
			
			Node parent=element;
			NodeList nodeList=element.getElementsByTagName(tagname);
			for(int i=0,icount=nodeList.getLength();i<icount; ++i) {
				Element child=(Element)nodeList.item(i);
				if(child.getParentNode()==parent)
					return child;
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[27]);
		}
	}	// getFirstChild(Element, String)
	
		// Get first child Element of element with tagname
	static Element getFirstChild(Element element, String tagname, boolean isChild) {
		try {
			if(isChild) {
				NodeList nodeList=element.getChildNodes();
				for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
					Node node=nodeList.item(i);
					if(node.getNodeType()==Node.ELEMENT_NODE) {
						Element child=(Element)node;
						if(child.getTagName().equals(tagname))
							return (Element)node;
					}
				}
				return null;
			}
			return getFirstChild(element,tagname);
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[19]);
		}
	}	// getFirstChild(Element,String,bool)
	
	static Element getFirstWithAttr(Element doc,String tag, String attname) {
		try {
			Element results=null;
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(strings[22]);
				sbuff.append(tag);
				sbuff.append(strings[24]);
				sbuff.append(attname);
				sbuff.append("");
								
				results=(Element)XPathAPI.selectSingleNode(doc,sbuff.toString());
			}
			else {
				// Use the W3C DOM
				NodeList nodeList=doc.getElementsByTagName(tag);
				for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
					Element select=(Element)nodeList.item(i);
					if(select.getAttributeNode(attname)!=null) {
						results=select;
						break;
					}
				}
			}
			return results;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[23]);
		}
	}	// getFirstWithAttr(Element, String, String)
	
	static Element getFirstWithAttr(NodeList nodeList, String attname, String tag) {
		try {
			for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
				Element select=(Element)nodeList.item(i);
				if(select.getAttribute(attname).equals(tag))
					return select;
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[23]);
		}
	}	// getFirstWithAttr(NodeList, String, String)

	
	static Element getFirstWithAttr(Element doc,String tag, String attname, String attvalue) {
		try {
			Element results=null;
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(strings[22]);
				sbuff.append(tag);
				sbuff.append(strings[24]);
				sbuff.append(attname);
				sbuff.append(strings[91]);
				sbuff.append(attvalue);
				sbuff.append(strings[87]);
								
				results=(Element)XPathAPI.selectSingleNode(doc,sbuff.toString());
			}
			else {
				// Use the W3C DOM
				NodeList nodeList=doc.getElementsByTagName(tag);
				results=getFirstWithAttr(nodeList,attname,attvalue);
			}
			return results;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[23]);
		}
	}	// getFirstWithAttr(Element, String, String, String)
	
	static Element getFirstWithAttr(Element doc, String tag, String attname, int attvalue) {
		return getFirstWithAttr(doc,tag,attname,Integer.toString(attvalue));
	}	// getFirstWithAttr(Element,String,String,int)

	
	static Element getFirstChildWithAttr(Element parentElement, String tagName, String attrName) {
		try {
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(tagName);
				sbuff.append(strings[24]);
				sbuff.append(attrName);
				sbuff.append("");
								
				return (Element)XPathAPI.selectSingleNode(parentElement,sbuff.toString());
			}
			NodeList children=parentElement.getChildNodes();
			for(int ii=0, cc=children.getLength(); ii<cc; ++ii) {
				if(children.item(ii).getNodeType()!=Node.ELEMENT_NODE) continue;
				Element child=(Element)children.item(ii);
				if(!child.getTagName().equals(tagName)) continue;
				if(child.getAttributeNode(attrName)!=null)
					return child;
			}						
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[86]);
		}
		
		// Didn't find the children
		return null;
	}	// getFirstChildWithAttr(Element, String, String)

	static Element getFirstChildWithAttr(Element parentElement, String tagName, String attrName, String attrValue) {
		try {
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(tagName);
				sbuff.append(strings[24]);
				sbuff.append(attrName);
				sbuff.append(strings[91]);
				sbuff.append(attrValue);
				sbuff.append(strings[87]);
								
				return (Element)XPathAPI.selectSingleNode(parentElement,sbuff.toString());
			}
			NodeList children=parentElement.getChildNodes();
			for(int ii=0, cc=children.getLength(); ii<cc; ++ii) {				
				if(children.item(ii).getNodeType()!=Node.ELEMENT_NODE) continue;
				Element child=(Element)children.item(ii);
				if(!child.getTagName().equals(tagName)) continue;
				if(child.getAttribute(attrName).equals(attrValue))
					return child;
			}						
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[86]);
		}
		// Didn't find the child
		return null;
	}

	static Element getFirstChildWithAttr(Element parentElement, String tagName, String attrName, int attrValue) {
		return getFirstChildWithAttr(parentElement,tagName,attrName,Integer.toString(attrValue));
	}
	
	// Get first element with tag name and value
	static Element getFirstWithValue(Element parentElement, String tagName, String tagValue) {
		try {
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(strings[22]);
				sbuff.append(tagName);
				sbuff.append(strings[92] );
				sbuff.append(tagValue);
				sbuff.append(strings[87]);
								
				return (Element)XPathAPI.selectSingleNode(parentElement,sbuff.toString());
			}
			NodeList children=parentElement.getElementsByTagName(tagName);
			for(int ii=0, cc=children.getLength(); ii<cc; ++ii) {
				Element child=(Element)children.item(ii);
				if(getText(child).equals(tagValue))
					return child;
			}							
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[93]);
		}
		return null;
	}	//getFirstWithValue
	

	static Element getFirstWithValue(Element parentElement, String tagName, int tagValue) {
		return getFirstWithValue(parentElement,tagName,Integer.toString(tagValue));
	}// getFirstWithValue(Element,String,int)
	
	static Element getFirstWithValue(Element parentElement,String tagName,short tagValue) {
		return getFirstWithValue(parentElement,tagName,Short.toString(tagValue));
	}	// getFirstWithValue(Element,String,short)
	
	static Element getFirstChildWithValue(Element parentElement, String tagName, String tagValue) {
		try {
			if(useXalan) {
				StringBuffer sbuff =new StringBuffer(tagName);
				sbuff.append(strings[85] );
				sbuff.append(tagValue);
				sbuff.append(strings[87]);
								
				return (Element)XPathAPI.selectSingleNode(parentElement,sbuff.toString());
			}
			
			NodeList children=parentElement.getChildNodes();
			for(int i=0,icount=children.getLength(); i<icount; ++i) {
				if(children.item(i).getNodeType()!=Node.ELEMENT_NODE) continue;
				Element child=(Element)children.item(i);
				if(!child.getTagName().equals(tagName)) continue;
				if(getText(child).equals(tagValue))
			return child;
			}										
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[86]);
		}
		return null;
	}	//getFirstChildWithValue(Element,String,String) 

	static Element getFirstChildWithValue(Element parentElement, String tagName, int tagValue) {
		return getFirstChildWithValue(parentElement,tagName,Integer.toString(tagValue));
	}// getFirstChildWithValue(Element,String,int)
	
	static Element getFirstChildWithValue(Element parentElement, String tagName, short tagValue) {
		return getFirstChildWithValue(parentElement,tagName,Short.toString(tagValue));
	}// getFirstChildWithValue(Element,String,short)
	
	//Return the one (and only) child with given tag
	static Element getOneChild(Element element, String tagName) {
		try {
			Element oneAndOnly=null;
			int currentCount=0;
			int elements=0;
			NodeList nodeList=element.getChildNodes();
			for(int ii=0,cc=nodeList.getLength(); ii<cc;++ii)
			{
				Node temp=nodeList.item(ii);
				if(temp.getNodeType() == Node.ELEMENT_NODE) {
					elements++;
					oneAndOnly=(Element)temp;
					if(oneAndOnly.getTagName().equals(tagName)) {
						currentCount++;
						if(currentCount>1)
							return null;
					}
					else
						return null;
				}
			}
			//oneAndOnly is whether there is one node or it is null, and currentCount==elements if there is one
			if(currentCount==1&&elements==currentCount)
				return oneAndOnly;
			else
				return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[30]);
		}
	}	// getOneChild(Element, String)
	
 	// Return list of Elements
	static Element[] getAllWithAttr(Element element,String tagName,String attrName,String attrValue) {
		try {
			NodeIterator nodeIt=((DocumentTraversal)element.getOwnerDocument()).createNodeIterator(
				element, 
				NodeFilter.SHOW_ELEMENT,
				new ElemAttrFilter(tagName,attrName,attrValue),
				true);

			ArrayList elemList=new ArrayList();
			int i=0;
			for(Element elem=(Element)nodeIt.nextNode();elem!=null; elem=(Element)nodeIt.nextNode(), ++i) {
				elemList.add(elem);
			}

			// Convert from collection to array
			Element[] elemArray=new Element[i];
			for(i=0;i<elemArray.length; ++i)
				elemArray[i] = (Element)elemList.get(i);
			return elemArray;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[32]);
		}
	}

	//Get next element sibling of a node
	static Element nextElementSibling(Node node) {
		try {
			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(node,strings[17]);
			
			node=node.getNextSibling();
			while(node!=null) {
				if(node.getNodeType()==Node.ELEMENT_NODE)
					return (Element)node;
				
				node=node.getNextSibling();
			}						
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[18]);
		}
		return null;
	}	// nextElementSibling
	
	//Get previous element sibling of tree node
	static Element previousElementSibling(Node node) {
		try {
			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(node,strings[75]);
			
			node=node.getPreviousSibling();
			while(node!=null) {
				if(node.getNodeType()==Node.ELEMENT_NODE)
					return (Element)node;
				
				node=node.getPreviousSibling();
			}						
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[74]);
		}
		return null;
	}	// previousElementSibling
	
	/**
	 * Merge notations from notesGroup to destination
	 *
	 * If destination has no matching element, or merging would duplicate content,
	 * notesGroup is inserted into destination as a whole.
	 * Otherwise each child of notesGroup is appended, and for some kinds its children
	 * are appended to the existing element of the same name.
	 */
	static void addNotations(Element destination, Element notesGroup) {
		try {
			Element dest=getFirstOfAll(destination,strings[35]);
			if(dest!=null) {
				// If either kind already exists in destination or notesGroup,
				// don't merge into dest.
				Element existNotation=getFirstOfAll(dest,strings[33]);
				if(existNotation==null) {
					existNotation=getFirstOfAll(dest,strings[34]);
					if(existNotation==null) {
						existNotation=getFirstOfAll(notesGroup,strings[33]);
						if(existNotation==null) {
							existNotation=getFirstOfAll(notesGroup,strings[34]);
						}
					}
				}
				if(existNotation!=null) {
					// don't duplicate
					dest=null;
				}
			}
			if(dest==null) {
				// Insert notesGroup as a whole into destination
				destination.insertBefore(
					notesGroup,
					getFirstOfAll(destination,strings[37]));
				return;
			}

			NodeList nodeList=notesGroup.getChildNodes();
			for(int i=0,icount=nodeList.getLength();i<icount; ++i) {
			
				Node noteChild=nodeList.item(i);
				Element child=null;
				String name="";
				if(noteChild.getNodeType()==Node.ELEMENT_NODE) {
					child=(Element)noteChild;
					name=child.getTagName();
				}

				if(name.equals(strings[38])
					|| name.equals(strings[41])
					|| name.equals(strings[40])) {
					// Merge into an existing element of the same name
					Element temp=getFirstOfAll(dest,name);
					if(temp!=null&&name.equals(strings[40])) {
						// Don't merge if either side already has this child
						Element pianoBrace = getFirstOfAll(temp,strings[36]);
						if(pianoBrace==null&&child!=null)
							pianoBrace=getFirstOfAll(child,strings[36]);
						if(pianoBrace!=null)
							temp=null;
					}
					if(temp==null) {
						// Element does not exist, insert directly
						dest.appendChild(noteChild.cloneNode(true));
						continue;
					}

					NodeList articulationList=noteChild.getChildNodes();
					for(int j=0, jcount=articulationList.getLength(); j<jcount; ++j) {
						temp.appendChild(articulationList.item(j).cloneNode(true));
					}
				}
				else {
					// clone any other child
					dest.appendChild(noteChild.cloneNode(true));
				}
			}
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[39]);
		}
	}	// addNotations(Element,Element)
	
	// appendDuration
	static void appendDuration(Element element, int duration) {
		try {
			if(element==null)
				return;

			element.appendChild(createTextElement(element.getOwnerDocument(), strings[45], duration));
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[60]);
		}
	}	// appendDuration
	
	// getDuration
	static int getDuration(Element element) 
	{
		try {
			if(element==null)
				return 0;

			Element durationEle=getFirstChild(element,strings[45]);
			if(durationEle==null)
				return 0;
			return getIntText(durationEle);
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[46]);
		}
	}// getDuration
	
	// appendVoice
	static void appendVoice(Element element, int voice) {
		try {
			if(element==null)
				return;
			element.appendChild(createTextElement(element.getOwnerDocument(), strings[9], voice));
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[8]);
		}
	}	// appendVoice
	
	// Append staff number if it is positive
	static void appendStaff(Element element, int staff) {
		try {
			if(element==null)
				return;

			if(staff>0) {
				element.appendChild(createTextElement(element.getOwnerDocument(),strings[25],staff));
			}
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[26]);
		}
	}	// appendStaff
	
	// appendBackup
	static void appendBackup(Element element, int duration) {
		try {
			if(element==null)
				return;
			Element backup = element.getOwnerDocument().createElement(strings[28]);
			appendDuration(backup, duration);
			element.appendChild(backup);
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[29]);
		}
	}	// appendBackup
	
	// appendForward
	static void appendForward(Element element, int duration) {
		try {
			if(element==null)
				return;
			Element forward = element.getOwnerDocument().createElement(strings[71]);
			appendDuration(forward, duration);
			element.appendChild(forward);		
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[73]);
		}
	}	// appendForward
	
	// appendForward
	static void appendForward(Element element, int duration, int voice) {
		try {
			if(element==null)
				return;
			Element forward = element.getOwnerDocument().createElement(strings[71]);
			appendDuration(forward, duration);
			appendVoice(forward, voice);
			element.appendChild(forward);
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[73]);
		}
	}//appendForward
	
	/**
	 * Create Transpose References
	 */ 
	static Element createTranspose(Document doc, int diatonic, int chromatic, int octaveChange, boolean always) {
		try {
			Element transpose=doc.createElement(strings[5]);
			transpose.appendChild(DomTools.createTextElement(doc,strings[64],diatonic));
			transpose.appendChild(DomTools.createTextElement(doc,strings[61],chromatic));
			if(octaveChange!=0 || always) {
				transpose.appendChild(DomTools.createTextElement(doc,strings[62],octaveChange));
			}
			return transpose;
		}catch(Exception e) {
			throw new DoletRuntimeException(e, strings[63]);
		}
		
	}	// createTranspose
	
	// getClefInsertPoint
	static Element getClefInsertPoint(Element attributes)
	{
		try {
			if(attributes==null)
				return null;

			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(attributes,strings[43]);

			NodeList nodeList=attributes.getElementsByTagName("");
			// Loop throught the nodes to find the first sibling of clef
			for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
				Element possible=(Element)nodeList.item(i);
				String tag = possible.getTagName();
				if(tag.equals(strings[42]) || tag.equals(strings[5]) || tag.equals(strings[6]) || tag.equals(strings[3]))
					return possible;
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[44]);
		}
	}	// getClefInsertPoint
	
	// getDirectionInsertPoint
	static Element getDirectionInsertPoint(Element note)
	{
		try {
			if(note==null)
				return null;
				
			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(note,strings[72]);
			NodeList nodeList=note.getChildNodes();
			// Loop throught the nodes to find the first insert point
			for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
				Node node=(Node)nodeList.item(i);
				if(node.getNodeType()==Node.ELEMENT_NODE) {
					Element possible=(Element)node;
					String tag = possible.getTagName();
					if(tag.equals(strings[69]) || tag.equals(strings[71]))
						return possible;
				}
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[70]);
		}		
	}	// getDirectionInsertPoint
	
	// getStaffDetailsInsertPoint
	static Element getStaffDetailsInsertPoint(Element attributes)
	{
		try {
			if(attributes==null)
				return null;

			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(attributes,strings[7]);

			NodeList nodeList=attributes.getElementsByTagName("");
			// Loop throught the nodes to find the first sibling of Staff Details
			for(int i=0,icount=nodeList.getLength(); i<icount; ++i) {
				Element possible=(Element)nodeList.item(i);
				String tag = possible.getTagName();
				if(tag.equals(strings[5]) ||
					tag.equals(strings[6]) ||
					tag.equals(strings[3]))
					return possible;
			}
			return null;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[4]);
		}
	}	// getStaffDetailsInsertPoint
		
	// Insert an offset element and mark the part as having one
	static void insertOffset(Element element, int offset, PartToXml part) {
		try {
			if(element==null)
				return;
				
			Element offsetElement;
			offsetElement=createTextElement(element.getOwnerDocument(),strings[100],offset);

			if(element.getTagName().equals(strings[99])) {
				if(useXalan) {
					element.insertBefore(
						offsetElement,
						(Element)XPathAPI.selectSingleNode(element,strings[102]));
					part.setAnyOffset(true);
					return;
				}

				NodeList nodeList=element.getElementsByTagName(strings[11]);
				if(nodeList.getLength()>0) {
					element.insertBefore(
						offsetElement,
						((Element)nodeList.item(
							nodeList.getLength()-1)).getNextSibling());
				}
				else {
					element.insertBefore(
						offsetElement,
						element.getFirstChild());
				}
			}
			part.setAnyOffset(true);
		} catch(Exception e) {
			throw new DoletRuntimeException(e,strings[101]);
		}
	}	// insertOffset
	
	//setPlacement
	static void setPlacement(Element element, String p) {
		try {
			if(element==null)
				return;

				// One element kind maps the placement onto a different attribute
			if(element.getTagName().equals(strings[78])) {
				if(p.equals(strings[84])) {
					element.setAttribute(strings[77],strings[83]);
					return;
				}
				else if(!p.equals(strings[81]))
					return;
				element.setAttribute(strings[77],strings[79]);
				return;
			}

			if(p.length()>0)
				element.setAttribute(strings[80],p);
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[82]);
		}
	}
	
	//Does element have a child with repeat sound attributes
	static boolean hasRepeatSound(Element direction) {
		try {
			if(direction==null)
				return false;

			if(useXalan)
				return (Element)XPathAPI.selectSingleNode(direction,strings[52])!=null;

			Element directionType=getFirstChild(direction,strings[51]);
			if(directionType!=null) {
				NamedNodeMap attrs=directionType.getAttributes();
				for(int ii=0,icount=attrs.getLength(); ii<icount; ++ii) {
					Attr attr=(Attr)attrs.item(ii);
					if(repeatSoundAttributes.containsKey(attr.getName()))
						return true;
				}
			}
			return false;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[50]);
		}
	}	// hasRepeatSound
	
	// getDirectionTypeChildCount
	static int getDirectionTypeChildCount(Element direction) {
		try {
			int count=0;
			// Count the Direction Type element children
			NodeList directionTypesEle=direction.getElementsByTagName(strings[11]);
			for(int j=0,jcount=directionTypesEle.getLength(); j<jcount; ++j) {
				Element directionTypeEle=(Element)directionTypesEle.item(j);
				
				// Count the element children of the Direction Type element
				NodeList children=directionTypeEle.getChildNodes();
				for(int k=0,kcount=children.getLength(); k<kcount; ++k) {
					if(children.item(k).getNodeType()==Node.ELEMENT_NODE)
						++count;
				}//for children
			}//foreach type
			return count;
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[90]);
		}
	}	// getDirectionTypeChildCount(Element)
	
	/**
	 * Add Position attributes to Direction Type Children
	 */
	static void addDirectionPosition(Element direction, int x, int y, boolean maxHorizontal) {
		try {
			if(direction==null)
				return;

			// Only set the horizontal position when forced or when it moves more than 2.5 tenths
			boolean existsSimpleX = maxHorizontal||Math.abs(x)>2.5;
			final String attributeToAdd=maxHorizontal?strings[15]:strings[14];

			boolean positionSet=false;

			// Set the horizontal position once, on the first element child found;
			// set the vertical position on the first element child of each Direction Type
			NodeList children=direction.getElementsByTagName(strings[11]);
			for(int j=0,jcount=children.getLength(); j<jcount; ++j) {
			
				// Loop through the children of the direction type element
				NodeList gChildren=children.item(j).getChildNodes();
				for(int k=0,kcount=gChildren.getLength(); k<kcount; ++k) {
					Node gChild=gChildren.item(k);
					// Is the child an element?
					if (gChild.getNodeType()!=Node.ELEMENT_NODE)
						continue;

					Element directionKind=(Element)gChild;

					if(!positionSet&&existsSimpleX) {
						directionKind.setAttribute(attributeToAdd,Integer.toString(x));
						positionSet=true;
					}
					
					if(!directionKind.hasAttribute(strings[12]))
						directionKind.setAttribute(strings[12],Integer.toString(y));
					break;
				}// while not element sibling of Direction Type is null
			}// foreach direction type child

		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[13]);
		}

	}	// addDirectionPosition(Element, int, int, boolean)
	
	//addDirectionXPosition
	static void addDirectionXPosition(Element direction, int x) {
		try {
			if(direction==null)
				return;

			// Only set the value when it moves more than 2.5 tenths
			boolean existsSimpleX=Math.abs(x)>2.5;

			// Set the position on the first element child of the Direction Types
			if(existsSimpleX) {
				NodeList children=direction.getElementsByTagName(strings[11]);
				for(int j=0,jcount=children.getLength(); j<jcount; ++j) {
			
					// Loop through the children of the direction type element
					NodeList gChildren=children.item(j).getChildNodes();
					for(int k=0,kcount=gChildren.getLength(); k<kcount; ++k) {
						Node gChild=gChildren.item(k);
						// Is the child an element?
						if (gChild.getNodeType()!=Node.ELEMENT_NODE)
							continue;
	
						Element directionKind=(Element)gChild;
	
						directionKind.setAttribute(strings[14],Integer.toString(x));
						return;
					}// while not element sibling of Direction Type is null
				}// foreach direction type child
			}
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[57]);
		}

	}	// addDirectionXPosition(Element,int)
	
	/**
	 * Add a missing vertical position value to the first element child of the Direction Types
	 * @param y Vertical position in MusicXML tenths
	 */
	static void addDirectionYPosition(Element direction, int y) {
		try {
			if(direction==null)
				return;

			// Ignore small values
			boolean existsSimpleY=Math.abs(y)>5;

			// Start by looping through the children of each Direction Type element
			NodeList children=direction.getElementsByTagName(strings[11]);
			for(int j=0,jcount=children.getLength(); j<jcount; ++j) {
			
				// Loop through the children of the direction type element
				NodeList gChildren=children.item(j).getChildNodes();
				for(int k=0,kcount=gChildren.getLength(); k<kcount; ++k) {
					Node gChild = gChildren.item(k);
					// Is the child an element?
					if(gChild.getNodeType()!=Node.ELEMENT_NODE)
						continue;
					
					Element directionKind=(Element)gChild;
					
					// Is there already a position attribute?
					if(!directionKind.hasAttribute(strings[53])) {
						if(existsSimpleY) {
							// I only want to set this if there was meaningful information
							directionKind.setAttribute(strings[53],Integer.toString(y));
						}
					}
					return;
				}// while not element sibling of Direction Type is null
			}// foreach direction type child

		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[56]);
		}			
	}

	// Add position value based on Finale Evpu units.
	private static void addPositionFromEvpus(Element element,String posAttribute, double evpu, int minimumEvpu) {
		try {
			if(element==null)
				return;

			// Skip any value less than minimumEvpu
			if(Math.abs(evpu)<minimumEvpu)
				return;

			// Round to get the closer tenth value
			long tenths = Math.round(evpu/2.4);

			element.setAttribute(posAttribute,Long.toString(tenths));
		} catch(Exception e) {
			throw new DoletRuntimeException(e, strings[54]);
		}
	}	// addPositionFromEvpus
	
	static void addDefaultX(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[15],evpu,0);
	}
	
	static void addDefaultY(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[12],evpu,0);
	}
	
	static void addEndLength(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[88],evpu,0);
	}
	
	static void addRelativeX(Element element,double evpu,int minimumEvpu)
	{
		addPositionFromEvpus(element,strings[14],evpu,minimumEvpu);
	}

	static void addRelativeX(Element element,double evpu) 
	{
		addRelativeX(element,evpu,12);
	}
	
	static void addRelativeY(Element element,double evpu,int minimumEvpu)
	{
		addPositionFromEvpus(element,strings[53],evpu,minimumEvpu);
	}
	
	static void addRelativeY(Element element,double evpu) 
	{
		addRelativeY(element,evpu,12);
	}
	
	static void addBezierX(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[21],evpu,0);
	}
	
	static void addBezierY(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[65],evpu,0);
	}
	
	static void addBezierX2(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[58],evpu,0);
	}
	
	static void addBezierY2(Element element,double evpu)
	{
		addPositionFromEvpus(element,strings[89],evpu,0);
	}
	
	/**
	 * Add font-size to element, absolute or relative based on Efx.
	 * Relative sizes keep two fraction digits for quarter values, otherwise one.
	 */
	static void addFontSize(Element element, short fontSize, short efx, boolean adjustAspectRatio) {
		try {
			if(element==null)
				return;
	
			if(Efx.isAbsolute(efx)) {
				element.setAttribute(strings[1],Integer.toString(fontSize));
				return;
			}

			double relativeSize = Position.getPageScalingFactor()*fontSize;
			if(adjustAspectRatio) {
				relativeSize *= Position.getSystemScalingFactor();
			}
			double fraction=relativeSize-(int)relativeSize;
			if(fraction==0.25 || fraction==0.75) {
				// Allow 2 digits of accuracy
				formatter.setMaximumFractionDigits(2);
			}
			else {
				// Allow 1 digit of accuracy
				formatter.setMaximumFractionDigits(1);
			}
			
			element.setAttribute(strings[1],formatter.format(relativeSize));
		} catch (Exception e) {
			throw new DoletRuntimeException(e,strings[31]);
		}
	}
	
	// scaleFontSizes
	/**
	 * Scale font-size of any descendants by factor.
	 * Quarter values keep two fraction digits, otherwise one.
	 */
	static void scaleFontSize(Element parent, double factor) {
		try {
			if(parent==null)
				return;
				
			double fontSize;
			
			Element[] elements=getAllWithAttr(parent,"",strings[1],"");
			for(int j=0, jcount=elements.length; j<jcount; ++j) {
				Element element=elements[j];
				try{
					fontSize=Double.parseDouble(element.getAttribute(strings[1]))*factor;
				}catch(NumberFormatException nfe) {
					return;
				}
				
				double fraction=fontSize-(int)fontSize;
				if(fraction==0.25 || fraction==0.75) {
					// Allow 2 digits of accuracy
					formatter.setMaximumFractionDigits(2);
				}
				else {
					// Allow 1 digit of accuracy
					formatter.setMaximumFractionDigits(1);
				}
				
				element.setAttribute(strings[1],formatter.format(fontSize));
			}
		} catch (Exception e) {
			throw new DoletRuntimeException(e,strings[0]);
		}
	}	// DomTools.scaleFontSize
	
	// Strings are stored masked; these two methods undo the mask
	private static char[] unmask(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x44;
		}
		return chars;
	}

	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 78;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 48;
				break;
			case 3:
				key = 61;
				break;
			default:
				key = 68;
				break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}

	/**
	 * @serial use for number formatting
	 */
	private static final NumberFormat formatter=NumberFormat.getNumberInstance(Locale.US);
	
	/**
	 * @serial set of attributes that can repeat sound
	 */
	private static final StringIntHashMap repeatSoundAttributes=new StringIntHashMap();

	private static String[] strings = {unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")),
			unmask(unmask("")), unmask(unmask("")), unmask(unmask(""))};

	static 
	{
		// Initialze the collection of xml atributes that produce sound
		// The purpose is to determine from direction node, if there are any
		// sound attributes
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.put(unmask(unmask("")),1);
		repeatSoundAttributes.lock();
	}

	/**
	 * @serial characters removed from text values
	 */
	private static final java.util.regex.Pattern ctrlChars
		=java.util.regex.Pattern.compile(unmask(unmask("")));
	
	/**
	 * @serial decides whether to use Xalan XPath queries instead of the DOM
	 */
	private static boolean useXalan=false;
} // class finaletools.DomTools
