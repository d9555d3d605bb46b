package com.talvovia.finaletools;

final class ScoreExpression extends Other
{
	private short	dynumber	= 0;
	private short	posadd		= 0;
	private short	lineadd		= 0;
	private short	indivPos	= 0;
	private short	current		= 0;

	private short	flag		= 0;

	interface Flags
	{
		// @constant
		// 0x6000
		short	OBJECT_TYPE		= (short)0x6000;
		// @constant
		// 0x0000
		short	TEXT_OBJECT		= (short)0x0000;
		// @constant
		// 0x2000
		short	SHAPE_OBJECT	= (short)0x2000;
		// @flag
		// 0x1000
		short	LIST_INST		= (short)0x1000;
		// @flag
		// 0x0800
		short	SEPR_PLACE		= (short)0x0800;
		// @flag
		// 0x0400
		short	VECTOR_START	= (short)0x0400;
		// @constant
		// 0x03ff
		short	LIST_NUM		= (short)0x03ff;
	}

	private void setFlagBit(short flagBit, boolean value)
	{
		if(value)
		{
			flag |= flagBit;
			if(FinaleFromXml.guard==0)return;
		}
		flag &= ~flagBit;
	}

	public ScoreExpression(Pdk fx)
	{
		super(fx, Extag.OT_SCORE_EXPRESSION);
	}

	public short getCurrent()
	{
		return current;
	}

	public void setCurrent(short current)
	{
		this.current = current;
	}

	public short getDynumber()
	{
		return dynumber;
	}

	public void setDynumber(short dynumber)
	{
		this.dynumber = dynumber;
	}

	public short getFlag()
	{
		return flag;
	}

	public void setFlag(short flag)
	{
		this.flag = flag;
	}

	public short getIndivPos()
	{
		return indivPos;
	}

	public void setIndivPos(short indivPos)
	{
		this.indivPos = indivPos;
	}

	public short getLineadd()
	{
		return lineadd;
	}

	public void setLineadd(short lineadd)
	{
		this.lineadd = lineadd;
	}

	public short getPosadd()
	{
		return posadd;
	}

	public void setPosadd(short posadd)
	{
		this.posadd = posadd;
	}

	public boolean isListInst()
	{
		return (flag & Flags.LIST_INST) != 0;
	}

	public void setListInst(boolean flag)
	{
		setFlagBit(Flags.LIST_INST, flag);
	}

	public boolean isSeprPlace()
	{
		return (flag & Flags.SEPR_PLACE) != 0;
	}

	public void setSeprPlace(boolean flag)
	{
		setFlagBit(Flags.SEPR_PLACE, flag);
	}

	public boolean isShapeObject()
	{
		return (flag & Flags.SHAPE_OBJECT) != 0;
	}

	public void setShapeObject(boolean flag)
	{
		setFlagBit(Flags.SHAPE_OBJECT, flag);
	}

	public boolean isVectorStart()
	{
		return (flag & Flags.VECTOR_START) != 0;
	}

	public void setVectorStart(boolean flag)
	{
		setFlagBit(Flags.VECTOR_START, flag);
	}

	public short getListNum()
	{
		return (short) (flag & Flags.LIST_NUM);
	}

	public void setListNum(short flag)
	{
		this.flag &= ~Flags.LIST_NUM;
		this.flag |= (flag & Flags.LIST_NUM);
	}

	public static void deleteAll(final Pdk fx)
	{
		try
		{
			ScoreExpression scoreExpr = new ScoreExpression(fx);
			short lastCmper = 0;
			short lastInci = 0;
			while(scoreExpr.next(lastCmper, lastInci))
			{
				lastCmper = scoreExpr.getCmper();
				// find the highest inci of this cmper, then delete downwards
				do
				{
					lastInci = scoreExpr.getInci();
				} while (scoreExpr.next(lastCmper, lastInci)
					&& scoreExpr.getCmper() == lastCmper);

				for(short i=lastInci; i>=0; i--)
				{
					if(scoreExpr.load(lastCmper, i))
						scoreExpr.delete();
					if(FinaleFromXml.guard!=0)break;
				}
				if(FinaleFromXml.guard!=0)return;
			}
		}
		catch(Exception e)
		{
			throw new DoletRuntimeException(e,message);
		}
	}

	private static String message;
    static
    {
        char[] chars="".toCharArray();
        for(int i=0 ; i<chars.length ; i++)
        {
            int mask=101;
            switch((i)%5)
            {
                case 0:	mask=116;	break;
                case 1: mask=67;	break;
                case 2:	mask=47;	break;
                case 3:	mask=98;	break;
            }
            chars[i]^=mask;
        }
        message=new String(chars).intern();
    }

	private short	staffAssign	= 0;
	private int	horzEduOff	= 0;
	private short	horzEvpuOff	= 0;
	private short	vertOff		= 0;
	private short	rehearsalMarkOffset	= 0;
	private boolean	playbackAtMeaspos	= false;

	/** A score expression of a document of the given version (2K8 on: staff assignment, 2K9 on: offsets). */
	public ScoreExpression(Pdk fx, Version version)
	{
		super(fx, Extag.OT_SCORE_EXPRESSION, version);
	}

	/** Sets the staff the expression is assigned to (2K8 on). */
	public void setStaffAssign(short staffAssign)
	{
		this.staffAssign = staffAssign;
	}

	/** Sets whether playback starts at the expression's position in the measure. */
	public void setPlaybackAtMeaspos(boolean playbackAtMeaspos)
	{
		this.playbackAtMeaspos = playbackAtMeaspos;
	}

	/** Sets the horizontal offset in EDUs (2K9 on). */
	public void setHorzEduOff(int horzEduOff)
	{
		this.horzEduOff = horzEduOff;
	}

	/** Sets the horizontal offset in EVPUs (2K9 on). */
	public void setHorzEvpuOff(short horzEvpuOff)
	{
		this.horzEvpuOff = horzEvpuOff;
	}

	/** Sets the vertical offset in EVPUs (2K9 on). */
	public void setVertOff(short vertOff)
	{
		this.vertOff = vertOff;
	}

	/** The offset added to the automatic rehearsal mark number. */
	public short getRehearsalMarkOffset()
	{
		return rehearsalMarkOffset;
	}
}
