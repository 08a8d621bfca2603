/*
 * Builds an HTML range card from the current gun profile and preferences and posts it,
 * form-encoded, to a mail endpoint on an AsyncTask worker thread. doInBackground picks the hold
 * unit and calls generate_range_card. That method formats the profile values with unit labels,
 * writes the header row, then for each range step runs calculate_ballistics to load and solve
 * Global.core and append_range_card_row to add that step's results. The pieces pass between
 * methods through static String fields, so generate_range_card must finish before the profile
 * table is assembled. The server's reply is only printed, and the task always returns an empty
 * string.
 */
package com.telradex.ballistics.ab;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class EmailTask extends AsyncTask<Void, Integer, String> {
    String htmlHeader = "<center><div style=\"background-color:#1c232b; color:#ffffff\"><h2>NORTHWIND OPTICS</h2></div></center>";
    String startHTMLBody = "<center><div style=\"width:65%\">";
    String stopHTMLBody = "</div></center>";
    /**
     * Full message body: the profile table followed by the range card table, built in
     * doInBackground.
     */
    public static String htmlBody;
    /**
     * Response stream from the server, closed once its lines have been read.
     */
    InputStream is = null;
    public static String startHTMLTable = "<table style=\"width:100%; text-align:center\">";
    public static String startHTMLTableRow0 = "<tr>";
    public static String startHTMLTableRow1 = "<tr bgcolor=\"#DCDCDC\">";
    public static String startHTMLTableRow2 = "<tr bgcolor=\"#A0A0A0\">";
    public static String startHTMLTableDataCell = "<td>";
    public static String endHTMLTableRow = "</tr>";
    public static String endHTMLTableDataCell = "</td>";
    public static String endHTMLTable = "</table>";
    public static String htmlBreakLine = "<br>";
    /**
     * Overwritten from DeviceData.scope_units at the start of every run.
     */
    public static int mils_or_moa = 2; // 1=MILs, 2=MOAs
    public static String rangeCardHTMLData;
    public static String profileData;
    /**
     * Accumulates the whole range card table: the header row, then each data row cell by cell.
     */
    public static String previousHTMLRangeCardRowState;
    /**
     * Holds only the most recent fragment before it is appended to previousHTMLRangeCardRowState.
     */
    public static String currentHTMLRangeCardRowState;
    /**
     * True only while the header row is written; the data-row branches check it and skip their
     * cells.
     */
    public static boolean first_line = true;
    /**
     * Flips between 0 and 1 on every append_range_card_row call to alternate row shading.
     */
    public static int row_count;
    /**
     * The unit label fields are set in generate_range_card and read when the header and profile
     * tables are built.
     */
    public static String htmlRangeUnit;
    public static String htmlVelocityUnit;
    public static String htmlEnergyUnit;
    public static String htmlWeightUnit;
    public static String htmlTemperatureUnit;
    public static String htmlWindSpeedUnit;
    public static String htmlDiameterUnit;
    public static String htmlBallisticCoefficientUnit;
    public static String htmlAltitudeUnit;
    public static String htmlHoldUnit;
    /**
     * Values preformatted as text in the user's chosen units for the profile table.
     */
    public static String stringWindDirection;
    public static String stringAltitude;
    public static String stringBallisticCoefficient;
    public static String stringBulletDiameter;
    public static String stringWindSpeed;
    public static String stringTemperature;
    public static String stringBulletWeight;
    public static String stringMuzzleVelocity;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            // The hold unit must be set before generate_range_card, because the header row embeds
            // it in the Elevation and Windage titles.
            this.mils_or_moa = DeviceData.scope_units;

            if(DeviceData.scope_units == Preferences.MILS) this.htmlHoldUnit = "MILS";
            else this.htmlHoldUnit = "MOAs";

            // Must run first: it fills the string and unit fields that the profile table below
            // concatenates.
            this.generate_range_card();

            this.profileData = this.startHTMLTable + this.startHTMLTableRow0 + this.startHTMLTableDataCell + "<b>Muzzle Velocity: </b>" + this.stringMuzzleVelocity + " " + this.htmlVelocityUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Bullet Weight: </b>" + this.stringBulletWeight + " " + this.htmlWeightUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Temperature: </b>" + this.stringTemperature + " " + this.htmlTemperatureUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Wind Speed: </b>" + this.stringWindSpeed + " " + this.htmlWindSpeedUnit + this.endHTMLTableDataCell + this.endHTMLTableRow +
                              this.htmlBreakLine + this.startHTMLTableRow0 + this.startHTMLTableDataCell + "<b>Bullet Diameter: </b>" + this.stringBulletDiameter + " " + this.htmlDiameterUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Ballistic Coefficient: </b>" + this.stringBallisticCoefficient + " " + this.htmlBallisticCoefficientUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Altitude: </b>" + this.stringAltitude + " " + this.htmlAltitudeUnit + this.endHTMLTableDataCell + this.startHTMLTableDataCell + "<b>Wind Direction: </b>" + this.stringWindDirection + " " + this.endHTMLTableDataCell + this.endHTMLTableRow + this.endHTMLTable;

            this.htmlBody = startHTMLBody + htmlHeader + htmlBreakLine + profileData + htmlBreakLine + rangeCardHTMLData + stopHTMLBody;

            // Builds an application/x-www-form-urlencoded body: email and body are URL-encoded,
            // and the subject is already percent-encoded. String.valueOf turns a null email into
            // the text null rather than throwing.
            String data = "email=" + URLEncoder.encode(String.valueOf(Global.user_email), "UTF-8") + "&subject=App%20Generated%20Range%20Card&body=" + URLEncoder.encode(htmlBody, "UTF-8");

            byte[] postData = data.getBytes(StandardCharsets.UTF_8);

            // The mail endpoint; the system property ab.mail.url sets another.
            URL url = new URL(System.getProperty("ab.mail.url", "https://appmail.example/mail.php"));
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setDoOutput( true );
            // A redirect reply is not followed, so the POST reaches only this URL.
            conn.setInstanceFollowRedirects( false );
            conn.setRequestMethod( "POST" );

            // Writing the body opens the connection; the stream is closed before the response is
            // read.
            DataOutputStream wr = new DataOutputStream (conn.getOutputStream ());
            wr.write( postData );
            wr.close();

            final StringBuilder output = new StringBuilder();

            is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append("\r\n");
            is.close();
            System.out.println("---> " + output.toString());

            conn.disconnect();
        } catch (Exception e) {
            // Any failure (encoding, connection, I/O) is printed and swallowed; the method still
            // returns an empty string.
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Copies the current profile and the preferences into Global.core, simplifies the model
     * according to solver_level, then solves. maxr is always in yards, because generate_range_card
     * converts meter steps before calling. Results are read back from Global.core fields by
     * append_range_card_row.
     */
    public void calculate_ballistics(double maxr) {
        Global.core.maxr = maxr;
        Global.core.bd = Global.curProfile.bd;
        Global.core.bw = Global.curProfile.bw;
        Global.core.bc = Global.curProfile.bc;
        Global.core.dc = Global.curProfile.dc;
        Global.core.mv = Global.curProfile.mv; // updated below by mv_temp interpolation
        Global.core.bt = Global.curProfile.bt;
        Global.core.bl = Global.curProfile.bl;
        Global.core.zr = Global.curProfile.zr;
        Global.core.shi = Global.curProfile.shi;

        Global.core.az = Preferences.azimuth;
        Global.core.lat = Preferences.latitude;
        Global.core.lang = Preferences.inclination;
        Global.core.ts = Preferences.targetSpeed;
        Global.core.temp = Preferences.temperature;
        Global.core.pres = Preferences.pressure;
        Global.core.hum = Preferences.humidity;
        // Altitude and the zero-condition fields are forced to zero here, whatever the preferences
        // hold.
        Global.core.alt = 0.0;
        Global.core.ws = Preferences.ws;
        // Wind direction is stored as a clock hour, so multiplying by 30 gives degrees; for
        // example, 3 o'clock becomes 90.
        Global.core.wd = Preferences.wd * 30.0;
        Global.core.zFAR = 0.0;
        Global.core.zh = -Global.curProfile.zh;
        Global.core.zo = Global.curProfile.zo;
        Global.core.zHum = 0.0;
        Global.core.zPres = 0.0;
        Global.core.zTemp = 0.0;
        Global.core.ssfV = Global.curProfile.ssfV;
        Global.core.ssfH = Global.curProfile.ssfH;
        Global.core.ou = 1;

        for(int i=0; i<GunProfile.DSFS; i++) {
            Global.core.dsf[i] = Global.curProfile.dsf[i];
            Global.core.vl[i] = Global.curProfile.vl[i];
        }
        if( Global.curProfile.mv_temp[0][0] != 0.0 || Global.curProfile.mv_temp[1][0] != 0.0 ) Global.core.mv = Main.abmInterpolateMv(); //if the profile has an mv_temp table
        // The first column of each drag point is copied unchanged, and the second is scaled by
        // core.INV at the same index.
        for(int i=0; i<GunProfile.DCPTS; i++) {
            Global.core.DC[i][0] = Global.curProfile.DC[i][0];
            Global.core.DC[i][1] = Global.curProfile.DC[i][1] * Global.core.INV[i];
        }

        // Integration step on abm_core itself: 0.0025 normally, coarsened to 0.01 for solver level
        // 2 and below.
        abm_core.H = 0.0025;
        Global.core.ws2 = Preferences.ws; // second wind speed equals the first

        Global.core.adj_on = true;
        Global.core.spin_on = true;

        // Level 3 and below turn off the adjustment, reset both ssf scale factors to 1 and ignore
        // target speed.
        if(Preferences.solver_level <= 3) {
            Global.core.adj_on = false;
            Global.core.ssfH = 1.0;
            Global.core.ssfV = 1.0;
            Global.core.ts = 0.0;
        }

        // Level 2 and below also disable spin and zero azimuth, latitude and target speed, with
        // shi fixed at 2.0.
        if(Preferences.solver_level <= 2) {
            abm_core.H = 0.01;
            Global.core.spin_on = false;

            Global.core.az = 0.0;
            Global.core.lat = 0.0;
            Global.core.ts = 0.0;
            Global.core.shi = 2.0;
        }

        // At level 1 or below no solve happens, so core keeps the outputs from the previous call.
        if(Preferences.solver_level > 1) Global.core.abm_calc_ballistics();

        //clear the results when the range is beyond the solver level's limit
        if((Preferences.solver_level == 4 && Global.core.maxr > 5500.0) || (Preferences.solver_level == 3 && Global.core.maxr > 1750.0) || (Preferences.solver_level == 2 && Global.core.maxr > 875.0)) {
            // Each level has a yard limit (level 2: 875, level 3: 1750, level 4: 5500). For
            // example, level 3 at 1800 yards zeroes every output, maxr included, so that row shows
            // range 0 and zero holds.
            Global.core.elevation = 0.0;
            Global.core.windage = 0.0;
            Global.core.windage2 = 0.0;
            Global.core.tof = 0.0;
            Global.core.reme = 0.0;
            Global.core.velocity = 0.0;
            Global.core.velocitym = 0.0;
            Global.core.maxr = 0.0;
            Global.core.hcor = 0.0;
            Global.core.vcor = 0.0;
            Global.core.adj = 0.0;
            Global.core.sdrift = 0.0;
            Global.core.tlead = 0.0;
        }
    } //END calculate_ballistics

    /**
     * Formats the profile values and unit labels, writes the header row, then solves and appends
     * one row per range step. It finishes by closing the table into rangeCardHTMLData.
     */
    public void generate_range_card() {
        this.first_line = true;

        // Step, minimum and maximum are in the user's range unit, yards or meters.
        int increment = Preferences.rc_range_step;
        int rc_min = Preferences.rc_range_min;
        int rc_max = Preferences.rc_range_max;

        if(Preferences.range_units == Preferences.YARDS) this.htmlRangeUnit = "<b>[yards]"; //append the unit labels to the header table element
        else this.htmlRangeUnit = "<b>[meters]";

        if(Preferences.mv_units == Preferences.MV_MPS) {
            this.stringMuzzleVelocity = String.format("%.0f", Convert.feet2meters(Global.curProfile.mv));
            this.htmlVelocityUnit = "<b>[m/s]</b>";
            this.htmlEnergyUnit = "<b>[J]</b>";
        } else {
            this.stringMuzzleVelocity = String.format("%.0f", Global.curProfile.mv);
            this.htmlVelocityUnit = "<b>[fps]</b>";
            this.htmlEnergyUnit = "<b>[ft-lb]</b>";
        }

        if(Preferences.bw_units == Preferences.BW_GM) {
            this.stringBulletWeight = String.format("%.1f", Convert.gr2gm(Global.curProfile.bw));
            this.htmlWeightUnit = "<b>[grm]</b>";
        } else {
            this.stringBulletWeight = String.format("%.1f", Global.curProfile.bw);
            this.htmlWeightUnit = "<b>[gr]</b>";
        }

        if(Preferences.temp_units == Preferences.TEMP_C) {
            this.stringTemperature = String.format("%.0f", Convert.fahr2celsius(Preferences.temperature));
            this.htmlTemperatureUnit = "<b>[C]</b>";
        } else {
            this.stringTemperature = String.format("%.0f", Preferences.temperature);
            this.htmlTemperatureUnit = "<b>[F]</b>";
        }

        if(Preferences.wind_speed_units == Preferences.MPS) {
            this.stringWindSpeed = String.format("%.0f", Convert.mph2mps(Preferences.ws));
            this.htmlWindSpeedUnit = "<b>[m/s]</b>";
        } else if(Preferences.wind_speed_units == Preferences.KPH) {
            this.stringWindSpeed = String.format("%.0f", Convert.mph2kmh(Preferences.ws));
            this.htmlWindSpeedUnit = "<b>[kph]</b>";
        } else {
            this.stringWindSpeed = String.format("%.0f", Preferences.ws);
            this.htmlWindSpeedUnit = "<b>[mph]</b>";
        }

        if(Preferences.bd_units == Preferences.BD_CM) {
            this.stringBulletDiameter = String.format("%.3f", Convert.in2cm(Global.curProfile.bd));
            this.htmlDiameterUnit = "<b>[cm]</b>";
        } else {
            this.stringBulletDiameter = String.format("%.3f", Global.curProfile.bd);
            this.htmlDiameterUnit = "<b>[in]</b>";
        }

        if(Preferences.alt_units == Preferences.ALT_M) {
            this.stringAltitude = String.format("%.0f", Convert.feet2meters(Preferences.altitude));
            this.htmlAltitudeUnit = "<b>[m]</b>";
        } else {
            this.stringAltitude = String.format("%.0f", Preferences.altitude);
            this.htmlAltitudeUnit = "<b>[ft]</b>";
        }

        // A dc of 0 is labelled G1 and any other value G7; the coefficient is printed to three
        // decimals either way.
        if(Global.curProfile.dc == 0) {
            this.stringBallisticCoefficient = String.format("%.3f", Global.curProfile.bc);
            this.htmlBallisticCoefficientUnit = "<b>[G1]</b>";
        } else {
            this.stringBallisticCoefficient = String.format("%.3f", Global.curProfile.bc);
            this.htmlBallisticCoefficientUnit = "<b>[G7]</b>";
        }

        // A value of 0 is shown as 12:00 o'clock; other values print as whole hours, so 3 gives "3
        // o'clock".
        if(Preferences.wd == 0.0) this.stringWindDirection = "12:00 o'clock";
        else this.stringWindDirection = String.format("%.0f o'clock", Preferences.wd);

        // With first_line set, this call writes only the header row, though it still flips
        // row_count.
        this.append_range_card_row();
        this.first_line = false;

        // Inclusive loop: with min 100, max 500 and step 100 it emits five rows (100 through 500).
        // If max is not on a step, the last row falls below it.
        for(int i=rc_min; i<=rc_max; i += increment)
        {
            if(Preferences.range_units == Preferences.YARDS) this.calculate_ballistics(i);
            else this.calculate_ballistics(Convert.meters2yards(i));
            this.append_range_card_row();
        }

        this.rangeCardHTMLData = this.previousHTMLRangeCardRowState;
        this.rangeCardHTMLData += this.endHTMLTable;
    } //END generate_range_card()

    /**
     * Appends one row to previousHTMLRangeCardRowState, or starts the table with the header when
     * first_line is set. Elevation and windage are converted for the row only; core keeps them in
     * mils.
     */
    public void append_range_card_row()
    {
        // The header row starts the accumulator, replacing anything left from an earlier run.
        if(this.first_line == true) {
            this.previousHTMLRangeCardRowState = this.currentHTMLRangeCardRowState = this.startHTMLTable + this.startHTMLTableRow2 + this.startHTMLTableDataCell +
                                                 "<b>Range </b>" + this.htmlRangeUnit + this.endHTMLTableDataCell +
                                                 this.startHTMLTableDataCell + "<b>Elevation [" + this.htmlHoldUnit + "]</b>" + this.endHTMLTableDataCell +
                                                 this.startHTMLTableDataCell + "<b>Windage [" + this.htmlHoldUnit + "]</b>" + this.endHTMLTableDataCell +
                                                 this.startHTMLTableDataCell + "<b>ToF [S]</b>" + this.endHTMLTableDataCell +
                                                 this.startHTMLTableDataCell + "<b>Velocity </b>" + this.htmlVelocityUnit + this.endHTMLTableDataCell +
                                                 this.startHTMLTableDataCell + "<b>Energy </b>" + this.htmlEnergyUnit + this.endHTMLTableDataCell;
        }

        // The range cell opens the row: a plain row when row_count is 0, a light grey row when it
        // is 1. In meter mode, core's yard range is converted back.
        if(Preferences.range_units == Preferences.YARDS) {
            if(this.first_line != true) { //if we are not formatting the first line
                if(this.row_count == 0) this.currentHTMLRangeCardRowState = this.startHTMLTableRow0 + this.startHTMLTableDataCell + String.format("%.0f", Global.core.maxr) + this.endHTMLTableDataCell;
                else this.currentHTMLRangeCardRowState = this.startHTMLTableRow1 + this.startHTMLTableDataCell + String.format("%.0f", Global.core.maxr) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        } else {
            if(this.first_line != true) { //if we are not formatting the first line
                if(this.row_count == 0) this.currentHTMLRangeCardRowState = this.startHTMLTableRow0 + this.startHTMLTableDataCell + String.format("%.0f", Convert.yards2meters(Global.core.maxr)) + this.endHTMLTableDataCell;
                else this.currentHTMLRangeCardRowState = this.startHTMLTableRow1 + this.startHTMLTableDataCell + String.format("%.0f", Convert.yards2meters(Global.core.maxr)) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        }

        // Core's elevation and windage are in mils; only the local copies are converted.
        int res = DeviceData.scope_units;
        double elevation = Global.core.elevation;
        double windage = Global.core.windage;
        // 1 mil is about 3.43775 MOA, so 2.0 mils prints as 6.9 MOA.
        if(res == Preferences.MOA) elevation = elevation*3.43775;
        if(this.first_line != true) { //if we are not formatting the first line
            // Elevation is shown unsigned, with a U suffix.
            this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.1f U", Math.abs(elevation)) + this.endHTMLTableDataCell;
            this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;

        }

        // The sign of the windage picks the letter: negative gives R, zero or positive gives L.
        // The absolute value is printed, so -0.4 becomes "0.4 R".
        if(windage < 0) {
            if(res == Preferences.MOA) windage = windage*3.43775;
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.1f R", Math.abs(windage)) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;

            }
        } else {
            if(res == Preferences.MOA) windage = windage*3.43775;
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.1f L", Math.abs(windage)) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        }

        if(this.first_line != true) { //if we are not formatting the first line
            // Time of flight in seconds to two decimals.
            this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.2f", Global.core.tof) + this.endHTMLTableDataCell;
            this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
        }

        // Core velocity is in fps and is converted to m/s unless fps is the chosen velocity unit.
        if(Preferences.mv_units == Preferences.MV_FPS){
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.0f", Global.core.velocity) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        } else {
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.0f", Convert.feet2meters(Global.core.velocity)) + this.endHTMLTableDataCell;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        }

        // Energy is in ft-lb unless joules apply. This is the last cell, so it also closes the
        // row.
        if(Preferences.mv_units == Preferences.MV_FPS) {
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.0f", Global.core.reme) + this.endHTMLTableDataCell + this.endHTMLTableRow;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        } else {
            if(this.first_line != true) { //if we are not formatting the first line
                this.currentHTMLRangeCardRowState = this.startHTMLTableDataCell + String.format("%.0f", Convert.ftlbs2joules(Global.core.reme)) + this.endHTMLTableDataCell + this.endHTMLTableRow;
                this.previousHTMLRangeCardRowState += this.currentHTMLRangeCardRowState;
            }
        }

        // Because the header call flips this too, the shading of consecutive data rows depends on
        // where the previous run left it.
        if(this.row_count == 0) this.row_count = 1;
        else this.row_count = 0;
    } //END append_range_card_row()

    /**
     * doInBackground never publishes progress, so this only defers to the superclass.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Receives the empty string from doInBackground; nothing beyond the superclass handles it.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
