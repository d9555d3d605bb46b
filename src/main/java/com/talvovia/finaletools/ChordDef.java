/*
 * Declares a getter and a setter for each of ten short-valued properties and nothing else.
 * Implementations decide where the values live and whether the setters check them.
 */
package com.talvovia.finaletools;

interface ChordDef {
  short getAltBass();

  short getCapoData();

  short getFbData();

  short getFbLineadd();

  short getFbPosadd();

  short getFbStyleID();

  short getLineadd();

  short getPosadd();

  short getReg();

  short getSuffix();

  void setAltBass(short arg);

  void setCapoData(short arg);

  void setFbData(short arg);

  void setFbLineadd(short arg);

  void setFbPosadd(short arg);

  void setFbStyleID(short arg);

  void setLineadd(short arg);

  void setPosadd(short arg);

  void setReg(short arg);

  void setSuffix(short arg);
}
