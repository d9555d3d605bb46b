/*
 * Holds score metadata for output as plain strings, plus the key and time signatures as DOM
 * elements. Callers fill it through the setters, and saveToOsf copies everything into an
 * OsfMetadata in one pass. The copy uses whatever the fields hold at that moment. Key output turns
 * the fifths count into a root and an accidental by indexing parallel 14-entry tables chosen by
 * mode. Time output copies the beats and beat-type text unchanged. Any failure in a step is
 * rethrown as a DoletRuntimeException.
 */
package com.talvovia.finaletools;

import com.talvovia.mxl.OsfMetadata;

import org.w3c.dom.Element;

/*
 * Metadata for the output file: title, composer, dates,
 * key and time signature, saved into OSF metadata.
 */
final class OutputMetadata
{
  /**
   * The text fields start as empty strings, so saveToOsf passes empty values rather than null
   * unless a setter was given null.
   */
  private String composerCreator = "";
  private String createdDate = "";
  private String issuedDate = "";
  private String modifiedDate = "";
  private String copyrightedDate = "";
  private String description = "";
  private String rights = "";
  private String title = "";
  private String medium = "";
  
  // Represent key signature as MXL key attribute element.
  private Element xmlKey = null;
  
  // Represent time signature as MXL time attribute element.
  private Element xmlTime = null;

  public String getCreatedDate()
  {
    return createdDate;
  }

  public void setCreatedDate(final String newCreatedDate)
  {
    createdDate = newCreatedDate;
  }

  public String getIssuedDate()
  {
    return issuedDate;
  }

  public void setIssuedDate(final String newIssuedDate)
  {
    issuedDate = newIssuedDate;
  }

  public String getModifiedDate()
  {
    return modifiedDate;
  }

  public void setModifiedDate(final String newModifiedDate)
  {
    modifiedDate = newModifiedDate;
  }

  public String getCopyrightedDate()
  {
    return copyrightedDate;
  }

  public void setCopyrightedDate(final String newCopyrightedDate)
  {
    copyrightedDate = newCopyrightedDate;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(final String newDescription)
  {
    description = newDescription;
  }

  public String getRights()
  {
    return rights;
  }

  public void setRights(final String newRights)
  {
    rights = newRights;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(final String newTitle)
  {
    title = newTitle;
  }

  public String getMedium()
  {
    return medium;
  }

  public void setMedium(final String newMedium)
  {
    medium = newMedium;
  }

  public String getComposerCreator()
  {
    return composerCreator;
  }

  public void setComposerCreator(final String newComposerCreator)
  {
    composerCreator = newComposerCreator;
  }

  /**
   * Returns the stored element itself, so changes a caller makes to it are what saveOsfKey later
   * reads.
   */
  public Element getXmlKey()
  {
    return xmlKey;
  }

  public void setXmlKey(final Element newXmlKey)
  {
    xmlKey = newXmlKey;
  }

  public Element getXmlTime() 
  {
    return xmlTime;
  }

  public void setXmlTime(final Element newXmlTime)
  {
    xmlTime = newXmlTime;
  }
  
  /**
   * Indexed by fifths + 7: indexes 0 to 13 cover fifths from -7 to 6. A value outside that range
   * raises an ArrayIndexOutOfBoundsException, which the catch in saveOsfKey rethrows.
   */
  private static final String[] majorRoots = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
  
  /**
   * Runs parallel to majorRoots, so the same fifths + 7 index picks the accidental that goes with
   * the chosen root.
   */
  private static final String[] majorAccidentals = {
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "" };
  
  /**
   * Uses the same layout as the major tables, and is consulted only when the mode text equals
   * messages[4].
   */
  private static final String[] minorRoots = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
  
  private static final String[] minorAccidentals = {
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "" };
  
  private void saveOsfKey(final OsfMetadata osf)
  {
    try
    {
      // Code converts key fifths into key root and accidental.
      if (xmlKey != null)
      {
        // The child elements are found by names held in messages. A missing fifths child leaves
        // fifths at 0, and a missing mode child leaves the messages[7] default.
        final Element xmlFifths = DomTools.getFirstChild(xmlKey, messages[8]);
        final Element xmlMode = DomTools.getFirstChild(xmlKey, messages[6]);
        int fifths = 0;
        String mode = messages[7];
        if (xmlFifths != null)
          fifths = DomTools.getIntText(xmlFifths);
        if (xmlMode != null)
          mode = DomTools.getText(xmlMode);
        // The mode text is stored unchanged. Only an exact match with messages[4] selects the
        // minor tables, and any other text falls through to the major ones.
        osf.setKeyMode(mode);
        if (mode.equals(messages[4]))
        {
          // For example, fifths -3 gives index 4 in both minor tables, and fifths 0 gives index 7.
          osf.setKeyRoot(minorRoots[fifths + 7]);
          osf.setKeyAccidental(minorAccidentals[fifths + 7]);
        }
        else
        {
          osf.setKeyRoot(majorRoots[fifths + 7]);
          osf.setKeyAccidental(majorAccidentals[fifths + 7]);
        }
      }
      else
      {
        // With no key element, root and accidental are cleared and the mode gets the same default
        // used when the mode child is missing.
        osf.setKeyRoot("");
        osf.setKeyAccidental("");
        osf.setKeyMode(messages[7]);
      }
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[5]);
    }
  }
  
  private void saveOsfTime(final OsfMetadata osf)
  {
    try
    {
      if (xmlTime != null)
      {
        // Beats and beat type are kept as text without parsing, and a missing child leaves its
        // value empty.
        final Element xmlBeats= DomTools.getFirstChild(xmlTime, messages[2]);
        final Element xmlBeatType = DomTools.getFirstChild(xmlTime, messages[1]);
        String beats = "";
        String beatType = "";
        if (xmlBeats != null)
          beats = DomTools.getText(xmlBeats);
        if (xmlBeatType != null)
          beatType = DomTools.getText(xmlBeatType);
        osf.setMeterBeats(beats);
        osf.setMeterBeatType(beatType);
      }
      else
      {
        // With no time element, both meter fields are cleared, so stale values in osf are
        // overwritten.
        osf.setMeterBeats("");
        osf.setMeterBeatType("");
      }
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[0]);
    }
  }
  
  /**
   * The nine text fields are set before the key and then the time. If a later step fails, the
   * earlier setters have already changed osf.
   */
  public void saveToOsf(final OsfMetadata osf)
  {
    try
    {
      osf.setComposerCreator(composerCreator);
      osf.setCreatedDate(createdDate);
      osf.setIssuedDate(issuedDate);
      osf.setModifiedDate(modifiedDate);
      osf.setCopyrightedDate(copyrightedDate);
      osf.setDescription(description);
      osf.setMedium(medium);
      osf.setRights(rights);
      osf.setTitle(title);
      saveOsfKey(osf);
      saveOsfTime(osf);
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[3]);
    }
  }
  
  /**
   * Holds both the child-element names used in the lookups and the text given to each rethrown
   * exception. Each method uses its own indexes.
   */
  private static final String[] messages = {
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "",
      "" };
}
