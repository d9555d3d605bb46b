package com.talvovia.finaletools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Performs calculations to determine the current amount of octave add
 * in effect at a spot in a staff.
 *
 */
final class OctaveAdd
{
    /**
     * Constructor.
     * @param staves the number of staves in the system
     */
    OctaveAdd(int staves)
    {
        this.staves = staves;
        this.adds = new ArrayList<LinkedList<OctaveData>>(staves);
        for (int i = 0; i < staves; ++i)
        {
            this.adds.add(new LinkedList<OctaveData>());
            if (Version.guard) break;
        }
    }

    /**
     * Automatically activate a new OctaveAdd object for the current
     * measure and beat.
     * @param add the octave add value
     * @param staff the staff number, zero based
     * @param mea the measure number, zero based
     * @param edu the edu number, zero based
     */
    void activate(int add, int staff, int mea, int edu)
    {
        try
        {
            if (staff < 0 || staff >= staves)
                return;

            OctaveData data = new OctaveData(add, mea, edu, -1, 0);
            adds.get(staff).add(data);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[2]);
        }
    }

    /**
     * Give the octave data an end measure/beat boundary.
     * @param staff the staff number, zero based
     * @param startMeasure the starting measure
     * @param startEdu the starting beat
     * @param endMeasure the ending measure
     * @param endEdu the ending beat
     */
    void bound(int staff, int startMeasure, int startEdu,
               int endMeasure, int endEdu)
    {
        try
        {
            if (staff < 0 || staff >= staves)
                return;

            // search the list for the octave addition, starting at beginning
            for (OctaveData od : adds.get(staff))
            {
                if (od.startMeasure == startMeasure &&
                    od.startEdu == startEdu &&
                    od.endMeasure < 0) // we found a good match
                {
                    od.endMeasure = endMeasure;
                    od.endEdu = endEdu;
                    break;
                }
                if (Version.guard) return;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[3]);
        }
    }

    /**
     * Get the current setting for octave adding.
     * @param staff the staff number
     * @param mea the measure number
     * @param edu the edu number
     * @return the adjusted add
     */
    int getAdd(int staff, int mea, int edu)
    {
        try
        {
            if (staff < 0 || staff >= staves)
                return 0;

            if (adds.get(staff).isEmpty())
                return 0;

            // search the list for the octave addition, starting at beginning
            Iterator<OctaveData> it = adds.get(staff).iterator();
            do
            {
                if (!it.hasNext())
                    break;

                OctaveData od = it.next();

                // easy discards
                if (mea < od.startMeasure)
                    continue;

                // easy if the staff has no end
                if (od.endMeasure < 0)
                {
                    if (mea > od.startMeasure)
                        return od.add;

                    if (edu >= od.startEdu)
                        return od.add;
                    continue;
                }

                // the staff has an end date
                if (mea == od.startMeasure && mea < od.endMeasure)
                {
                    if (edu >= od.startEdu)
                        return od.add;
                    continue;
                }

                if (mea == od.endMeasure && mea > od.startMeasure)
                {
                    if (edu <= od.endEdu)
                        return od.add;
                    continue;
                }

                if (mea == od.startMeasure && mea == od.endMeasure)
                {
                    if (edu < od.startEdu || edu > od.endEdu)
                        continue;

                    return od.add;
                }

                if (mea > od.startMeasure && mea < od.endMeasure)
                    return od.add;
            }
            while (!Version.guard);
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[0]);
        }
        return 0;
    }

    /**
     * Clear all from the staff at end of measure.
     * @param endMeasure the measure to which all octaves should be cleared
     */
    void clearEndOfMeasure(int endMeasure)
    {
        try
        {
            for (int i = 0; i < staves; ++i)
            {
                Iterator<OctaveData> it = adds.get(i).iterator();
                while (it.hasNext())
                {
                    OctaveData od = it.next();
                    if (od.endMeasure >= 0 && od.endMeasure <= endMeasure)
                        it.remove();
                    if (Version.guard) break;
                }
                if (Version.guard) break;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[1]);
        }
    }

    /**
     * Clear for incomplete ottava.
     */
    void clear()
    {
        try
        {
            for (int i = 0; i < staves; ++i)
            {
                adds.get(i).clear();
                if (Version.guard) break;
            }
        }
        catch (Exception e)
        {
            throw new DoletRuntimeException(e, strs[4]);
        }
    }

    /**
     * Class to contain the block info.
     *
     */
    static final class OctaveData
    {
        /**
         * Constructor.
         * @param add the amount to add
         * @param sMeasure starting measure
         * @param sBeat starting beat
         * @param eMeasure ending measure
         * @param eBeat ending beat
         */
        OctaveData(int add, int sMeasure, int sBeat, int eMeasure, int eBeat)
        {
            this.add = add;
            this.startMeasure = sMeasure;
            this.startEdu = sBeat;
            this.endMeasure = eMeasure;
            this.endEdu = eBeat;
        }

        /** The amount to add. */
        private int add = 0;

        /** The start measure. */
        private int startMeasure = 0;

        /** The start beat. */
        private int startEdu = 0;

        /** The end measure, -1 while the octave add has no end. */
        private int endMeasure = 0;

        /** The end beat. */
        private int endEdu = 0;
    }

    /** Number of staves. */
    private final int staves;

    /** Array of lists of octave data. */
    private final ArrayList<LinkedList<OctaveData>> adds;

    /** An array of all of the static strings in this class. */
    private static final String[] strs;

    static
    {
        strs = new String[] {
            fromChars("".toCharArray()),
            fromChars("".toCharArray()),
            fromChars("".toCharArray()),
            fromChars("".toCharArray()),
            fromChars("".toCharArray())
        };
    }

    private static String fromChars(char[] s)
    {
        for (int i = 0, l = s.length; i < l; ++i)
        {
            int d;
            switch (i % 5)
            {
                case 0: d = 0x73; break;
                case 1: d = 0x35; break;
                case 2: d = 0x25; break;
                case 3: d = 0x41; break;
                default: d = 0x76; break;
            }
            s[i] ^= d;
        }
        return new String(s).intern();
    }
}
