package com.talvovia.finaletools;

import java.util.ArrayList;

import org.w3c.dom.Document;

final class OutputGroups
{
  // Groups from the document. Groups are filtered because only one group can start on a given measure
  // in a given part.
  // Actual list of (filtered) groups.
  private final ArrayList<GroupSpec> globalGroups = new ArrayList<GroupSpec>();
  
  // List of lists. For each start staff, there is a (filtered) list of groups that start on that staff.
  private final ArrayList<ArrayList<GroupSpec>> groupsPerStartSlot;
  
  // List of first measures starting from each slot.
  private final short[] firstMeas;
  
  private final Pdk fx;
  private final Version version;
  private final Document doc;
  private final short instruments;
  
  private static final String[] messages = { "", "", "", "" };
  
  OutputGroups(final Pdk fx, final Version version, final Document doc, final short instruments)
  {
    this.fx = fx;
    this.version = version;
    this.doc = doc;
    this.instruments = instruments;
    firstMeas = new short[instruments + 1];
    groupsPerStartSlot = new ArrayList<ArrayList<GroupSpec>>(instruments + 1);
    for (int i = 0; i <= instruments; i++)
    {
      groupsPerStartSlot.add(new ArrayList<GroupSpec>());
    }
  }
  
  // return index of existing similar group or -1 if not found
  private int duplicateFound(final GroupSpec gs, final int start)
  {
    try
    {
      if (start < 0 || start > instruments)
        return -1;
      if (groupsPerStartSlot.get(start).isEmpty())
        return -1;
      final int n = groupsPerStartSlot.get(start).size();
      for (int i = 0; i < n; i++)
      {
        if (gs.sameForXml(groupsPerStartSlot.get(start).get(i)))
          return i;
      }
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[3]);
    }
    return -1;
  }

  // Process all groups, filtering out duplicates and start measure conflicts.
  void initialize()
  {
    try
    {
      int onStartSlot = 0;
      int onEndSlot = 0;
      boolean gnext = true;
      short prevCmper1 = 0;
      short prevCmper2 = 0;
      GroupSpec gsptr;
      int duplicate;
      while (gnext)
      {
        gsptr = new GroupSpec(fx, version);
        gsptr.setDocument(doc);
        gnext = gsptr.next(prevCmper1, prevCmper2);
        if (gnext)
        {
          prevCmper1 = gsptr.getCmper1();
          prevCmper2 = gsptr.getCmper2();
          if (prevCmper1 > 0)
            gnext = false;
        }
        if (gnext)
        {
          // Older versions: put all groups on global list, regardless of validity
          if (version.LT(Version.FIN_2011) == true)
          {
            globalGroups.add(gsptr);
            continue;
          }
          
          onStartSlot = fx.instToSlot(gsptr.getStartInst());
          onEndSlot = fx.instToSlot(gsptr.getEndInst());
          if (onStartSlot < 1)
            onStartSlot = 1;
          if (onEndSlot > instruments)
            onEndSlot = instruments;
          // If first leftover measure, add to lists.
          // Assume groups are in proper order.
          if (gsptr.getStartMeas() == 1)
          {
            duplicate = duplicateFound(gsptr, onStartSlot);
            if (duplicate >= 0)
            {
              // Assume later group is the correct one and replace the earlier one.
              GroupSpec gsOld = groupsPerStartSlot.get(onStartSlot).get(duplicate);
              int iGlobal = -1;
              for (int i = 0, n = globalGroups.size(); i < n; ++i)
              {
                GroupSpec gs = globalGroups.get(i);
                if (gs.getCmper1() == gsOld.getCmper1() && gs.getCmper2() == gsOld.getCmper2())
                {
                  iGlobal = i;
                  break;
                }
              }
              groupsPerStartSlot.get(onStartSlot).set(duplicate, gsptr);
              if (iGlobal >= 0)
                globalGroups.set(iGlobal, gsptr);
              continue;
            }
            globalGroups.add(gsptr);
            groupsPerStartSlot.get(onStartSlot).add(gsptr);
            for (int i = onStartSlot; i <= onEndSlot; i = i + 1)
              firstMeas[i] = 1;
            continue;
          }
          // Avoid conflicts in first measure list.
          boolean elig = true;
          for (int i = onStartSlot; i <= onEndSlot; i = i + 1)
          {
            if (firstMeas[i] != 0 && firstMeas[i] != gsptr.getStartMeas())
              elig = false;
          }
          if (elig == false)
            continue;
          // Avoid duplicate groups.
          duplicate = duplicateFound(gsptr, onStartSlot);
          if (duplicate >= 0)
            continue;
          // add unique, eligible group
          globalGroups.add(gsptr);
          groupsPerStartSlot.get(onStartSlot).add(gsptr);
          for (int i = onStartSlot; i <= onEndSlot; i = i + 1)
            firstMeas[i] = gsptr.getStartMeas();
          continue;
        }
      }
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[2]);
    }
  }
  
  int getCount()
  {
    try
    {
      if (globalGroups == null)
        return 0;
      return globalGroups.size();
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[1]);
    }
  }
  
  GroupSpec getGroup(final int index)
  {
    try
    {
      if (globalGroups == null)
        return null;
      if (index < 0 || index >= globalGroups.size())
        return null;
      return globalGroups.get(index);
    }
    catch (final Exception exception)
    {
      throw new DoletRuntimeException(exception, messages[0]);
    }
  }
}
