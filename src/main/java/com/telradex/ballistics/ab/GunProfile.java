/*
 * Holds one rifle-and-ammunition setup as public fields and round-trips it through a flat JSON
 * array for storage. InitGunProfile must run first: it allocates the drag table, scale-factor
 * arrays and temperature table and fills in defaults. JSONToProfile then overwrites those in place
 * from a stored string. ProfileToJson and JSONToProfile depend on the same fixed element order, so
 * any field change must be made in both. New fields go at the end so older strings still load.
 */
package com.telradex.ballistics.ab;

import org.json.JSONArray;
import org.json.JSONException;

public class GunProfile {

  /**
   * These sizes also fix the JSON layout. Changing any of them shifts every later index, so stored
   * profiles no longer line up.
   */
  public static int  DCPTS = 32;
  public static int  DSFS  = 6;
  public static int MVTEMPS = 6;

  public static String CUSTOM_BULLET = "Custom";
  public static int    CUSTOM_AMMO = -1;
  /**
   * Starts as CUSTOM_AMMO (-1). Loading a string that has no ammo id leaves this value as it was.
   */
  public int           ammo_id = CUSTOM_AMMO;

  public double   bd;
  public double   bl;
  public double   bw;
  public double   bt;
  public int      sd;
  public int      dc;
  public double   bc;
  public double   mv;
  public double   zr;
  public double   shi;
  public double   zo;
  public double   zh;

  public int scopeFamilyID;
  public int scopeID;
  public int reticleID;

  String scopeFamily;
  String scope;
  String reticle;

  public double  ssfH;
  public double  ssfV;

  public String   pro;
  public String   pro_ammo;

  public double DC[][];                      // [velocity][custom drag coeff]
  public double mv_temp[][];
  public double dsf[];
  public double vl[];

  // ==================================================================================================================================
  // Data Structure Functions
  // ==================================================================================================================================
  public void InitGunProfile() {

    // "Drag coeff [dcpts/2]: "
    DC = new double [DCPTS][2];                           // [velocity][custom drag coeff]

    // "Drag scale factor: "
    dsf  = new double [DSFS];
    vl = new double [DSFS];

    // Muzzle velocity offsets by temperature
    mv_temp = new double [2][MVTEMPS];

    // Set the default values
    bd = 0.308;
    bl = 1.24;
    bw = 175.0;
    bt = 10.0;
    sd = 1;
    dc = 0;
    bc = 0.475;
    mv = 2600.0;
    zr = 100.0;
    shi = 2.0;

    int i;
    for(i = 0; i < DSFS; i++) {
      dsf[i] = 1.0;
      vl[i] = 0.0;
    }

    for(i = 0; i < DCPTS; i++) {
      // Both columns start equal and rise by 0.001 per row: row 0 holds 0.001 and row 31 holds
      // 0.032.
      DC[i][0] = DC[i][1] = (i + 1) / 1000.0;
    }

    for(i = 0; i < MVTEMPS; i++) {
      mv_temp[0][i] = 0.0; // temp array
      mv_temp[1][i] = 0.0; // muzzle velocity offset
    }

    scopeFamilyID = 0;
    scopeID = 0;
    reticleID = 0;

    pro = "User Gun";
    pro_ammo = "";

    ssfV = 1.0;
    ssfH = 1.0;
  }

  //--------------------------------------------------------------------------------------------
  //Convert select gun profile to json string
  public String ProfileToJson() {
    // Layout: 0-11 the twelve scalars, 12-75 the 32x2 drag table row by row, 76-81 dsf, 82-87 vl,
    // 88-99 mv_temp (temperatures, then offsets), 100 scope units, 101-103 scope IDs, 104-105
    // names, 106-107 ssfV then ssfH, 108 ammo_id. That is 109 elements in all.
    JSONArray prof = new JSONArray();
    // Stays empty if any put throws; org.json rejects NaN and infinite doubles.
    String ret = "";

    try {

      int n = 0;

      prof.put(n++, bd);
      prof.put(n++, bl);
      prof.put(n++, bw);
      prof.put(n++, bt);
      prof.put(n++, sd);
      prof.put(n++, dc);
      prof.put(n++, bc);
      prof.put(n++, mv);
      prof.put(n++, zr);
      prof.put(n++, shi);
      prof.put(n++, zo);
      prof.put(n++, zh);

      for (int i = 0; i < DCPTS; i++) {
        for (int j = 0; j < 2; j++)
          prof.put(n++, DC[i][j]);
      }

      for (int i = 0; i < DSFS; i++)
        prof.put(n++, dsf[i]);

      for (int i = 0; i < DSFS; i++)
        prof.put(n++, vl[i]);

      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < MVTEMPS; j++)
          prof.put(n++, mv_temp[i][j]);
      }

      // Scope units come from DeviceData, not from this profile. The value only holds its slot
      // here.
      prof.put(n++, DeviceData.scope_units);

      // Scope and reticle
      prof.put(n++, scopeFamilyID);
      prof.put(n++, scopeID);
      prof.put(n++, reticleID);

      // Profile name
      prof.put(n++, pro);

      prof.put(n++, pro_ammo);

      // Scope scale factors
      prof.put(n++, ssfV);
      prof.put(n++, ssfH);

      prof.put(n++, ammo_id);

      ret = prof.toString();
    }
    catch (JSONException je) {
      je.printStackTrace();
    }
    return ret;

  }

  //Load gun profile from json string
  public void JSONToProfile (String p) {
    try
    {
      // If a JSONException occurs, fields read before the failure keep their new values and the
      // rest keep their old ones.
      JSONArray prof = new JSONArray(p);
      int n = 0;

      bd = prof.getDouble(n++);
      bl = prof.getDouble(n++);
      bw = prof.getDouble(n++);
      bt = prof.getDouble(n++);
      sd = prof.getInt(n++);
      dc = prof.getInt(n++);
      bc = prof.getDouble(n++);
      mv = prof.getDouble(n++);
      zr = prof.getDouble(n++);
      shi = prof.getDouble(n++);
      zo = prof.getDouble(n++);
      zh = prof.getDouble(n++);

      // Writes into DC, dsf, vl and mv_temp in place, so InitGunProfile must have allocated them
      // first.
      for (int i = 0; i < DCPTS; i++) {
        for (int j = 0; j < 2; j++)
          DC[i][j] = prof.getDouble(n++);
      }

      for (int i = 0; i < DSFS; i++) {
        dsf[i] = prof.getDouble(n++);
      }
      for (int i = 0; i < DSFS; i++) {
        vl[i] = prof.getDouble(n++);
      }

      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < MVTEMPS; j++)
          mv_temp[i][j] = prof.getDouble(n++);
      }

      // Read and discarded so that n stays aligned with the layout. DeviceData.scope_units is not
      // changed on load.
      prof.getInt(n++);        //DeviceData.scope_units

      // Scope and reticle
      scopeFamilyID = prof.getInt(n++);
      scopeFamily = "scopeFamilyID";
      scopeID = prof.getInt(n++);
      scope = "null";
      reticleID = prof.getInt(n++);
      reticle = "null";

      // Profile name
      pro = prof.getString(n++);

      pro_ammo = prof.getString(n++);

      // Scope scale factors
      ssfV = prof.getDouble(n++);
      // ssfH sits at index 107. A 108-element string ends here, and the length check below then
      // skips ammo_id.
      ssfH = prof.getDouble(n++);

      // Older profiles have no ammo id
      if(prof.length() > n)
        ammo_id = prof.getInt(n++);

    }
    catch (JSONException je) {
      je.printStackTrace();
    }
  }

  //--------------------------------------------------------------------------------------------
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof GunProfile))
      return false;

    GunProfile gs = (GunProfile) obj;

    // Compares the twelve scalars and both scope scale factors by exact value. Names, IDs, ammo_id
    // and all the arrays are ignored, so profiles that differ only there count as equal.
    return bd == gs.bd &&
            bl == gs.bl &&
            bw == gs.bw &&
            bt == gs.bt &&
            sd == gs.sd &&
            dc == gs.dc &&
            bc == gs.bc &&
            mv == gs.mv &&
            zr == gs.zr &&
            shi == gs.shi &&
            zo == gs.zo &&
            zh == gs.zh &&
            ssfV == gs.ssfV &&
            ssfH == gs.ssfH;
  }

}
