package com.talvovia.finaletools;

class StaffStyleAssign extends Other {
    private int endEdu = 0;
    private short endMeas = 0;
    private short startMeas = 0;
    private int startEdu = 0;
    private short style = 0;

    private static String errorMessage;
    static {
        char[] buf = "".toCharArray();
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= "\u0029\u0038\u0078\u0005\u0052".charAt(i % 5);
        }
        StaffStyleAssign.errorMessage = new String(buf).intern();
    }

    public StaffStyleAssign(
        Pdk pdk)
    {
        super(pdk, Extag.OT_STAFF_STYLE_ASSIGN);
    }

    
    public int getEndEdu() {
        return endEdu;
    }

    
    public void setEndEdu(
        int endEdu)
    {
        this.endEdu = endEdu;
    }

    
    public short getEndMeas() {
        return endMeas;
    }

    
    public void setEndMeas(
        short endMeas)
    {
        this.endMeas = endMeas;
    }

    
    public int getStartEdu() {
        return startEdu;
    }

    
    public void setStartEdu(
        int startEdu)
    {
        this.startEdu = startEdu;
    }

    
    public short getStartMeas() {
        return startMeas;
    }

    
    public void setStartMeas(
        short startMeas)
    {
        this.startMeas = startMeas;
    }

    
    public short getStyle() {
        return style;
    }

    
    public void setStyle(
        short style)
    {
        this.style = style;
    }

    public static void deleteAll(
        Pdk pdk)
    {
        int guard = FinaleFromXml.guard;
        try {
            StaffStyleAssign staffStyleAssign = new StaffStyleAssign(pdk);
            short staffNumber = 0;
            short inci = 0;
            main_loop: while (staffStyleAssign.next(staffNumber, inci)) {
                staffNumber = staffStyleAssign.getCmper();
                // find the highest inci of this staff, then delete downwards
                do {
                    inci = staffStyleAssign.getInci();
                } while (staffStyleAssign.next(staffNumber, inci)
                    && staffStyleAssign.getCmper() == staffNumber);
                for (short index = inci; index >= 0; index--) {
                    if (staffStyleAssign.load(staffNumber, index)) {
                        staffStyleAssign.delete();
                    }
                    if (guard != 0) break;
                }
                if (guard != 0) break main_loop;
            }
        }
        catch (Exception ex) {
            throw new DoletRuntimeException(ex, StaffStyleAssign.errorMessage);
        }
    }

}
