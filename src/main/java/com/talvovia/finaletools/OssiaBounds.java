package com.talvovia.finaletools;

/**
  * Bounding rectangle for a series of ossia staves.
  *
  */
final class OssiaBounds extends OtherNoInci
{
    /**
     * Constructor.
     * @param pdk the pdk file
     */
    OssiaBounds(Pdk pdk)
    {
        super(pdk, Extag.XOT_OSSIA_BOUNDS);
    }

    /**
     * Get the top distance to adjust the staff's default top.
     * @return top distance
     */
    public int getTopAdd()
    {
        return topAdd;
    }

    /**
     * Set the top distance to adjust the staff's default top.
     * @param topAdd top distance
     */
    public void setTopAdd(int topAdd)
    {
        this.topAdd = topAdd;
    }

    /**
     * Get the left distance to adjust the staff's default left.
     * @return left distance
     */
    public int getLeftAdd()
    {
        return leftAdd;
    }

    /**
     * Set the left distance to adjust the staff's default left.
     * @param leftAdd left distance
     */
    public void setLeftAdd(int leftAdd)
    {
        this.leftAdd = leftAdd;
    }

    /**
     * Get the right distance to adjust the staff's default right.
     * @return right distance
     */
    public short getRightAdd()
    {
        return rightAdd;
    }

    /**
     * Set the right distance to adjust the staff's default right.
     * @param rightAdd right distance
     */
    public void setRightAdd(short rightAdd)
    {
        this.rightAdd = rightAdd;
    }

    /**
     * Get the pull the center part of the staff's default rules together.
     * @return center pull
     */
    public short getCenterPull()
    {
        return centerPull;
    }

    /**
     * Set the pull the center part of the staff's default rules together.
     * @param centerPull center pull
     */
    public void setCenterPull(short centerPull)
    {
        this.centerPull = centerPull;
    }

    /** Top distance to adjust the staff's default top. */
    private int topAdd = 0;

    /** Left distance to adjust the staff's default left. */
    private int leftAdd = 0;

    /** Right distance to adjust the staff's default right. */
    private short rightAdd = 0;

    /** Pull the center part of the staff's default rules together. */
    private short centerPull = 0;
}
