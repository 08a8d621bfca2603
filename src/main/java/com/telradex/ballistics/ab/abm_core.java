package com.telradex.ballistics.ab;

public class abm_core {

    /**
     * Ranges in yards last reached above Mach 1.0, set during a truing-bounds run.
     */
    public double subbr;
    public double slbbr;
    /* abm_get_drag_truing_bounds */
    public double subtr;
    public double slbtr;
    /* abm_get_mv_truing_bounds */

    private int abm_calced;   	                /* -------------- ballistic calc state */
    private int abm_inited;
    public int abm_varset;
    public int abm_use_wind_profile;
    private int abm_truing;
    private int abm_truing_state;

    public double vcor;
    public double hcor;
    public double sdrift;
    public double reme;
    public double drpin;

    private static final int DCPTS = 32;
    private static final int INCHES = 0, MILS = 1, MOAS = 2, DSFS = 6, WPP = 11, DC_CUSTOM = 10;
    private static final int DC_G1 = 0, DC_G7 = 1;
    private static final int RIGHT = 1, LEFT = -1;

    public double true_mv;
    public double true_dsf;
    public double true_vel;

    private static final double STD_TEMP = 59.0;        //standard temp = 59 degrees F
    private static final double STD_PRES = 29.92;       //standard pressure = 29.92" Hg
    private static final double STD_RHO = 0.002377;     //standard air density @ NMSL = 0.002377 slugs/ft^3
    private static final double MPH_TO_FPS = 1.46667;   // MPH TO FPS

    public static double H = 0.0025;                    //integration time step, seconds

    //constants
    private double PI = 3.141593;
    private double PI180 = 0.017453292;
    private double G = -32.17;                          //gravity, ft/s^2



    //Input Variables for ballistics routines
    public double bc, bcSg, mv, shi, alt, temp, pres, hum, az, lat, lang, ts, wd, ws, ws2;
    public double bw, bd, bl, bt;               //Bullet Parameters
    public int sd, dc;                          //Bullet Parameters
    public double[] dsf;		                //Vel Specific drag shape factor array
    public double[] vl;    	                    //Velocity array
    public int dsfi;
    public double[][] DC;			    	    //Drag coefficients in use [Mach, Cd]
    private double[][] G1, G7;                  //Standard G1 and G7 drag coefficients
    public double[] INV;				   	    //Per-point multipliers applied to custom drag coefficients
    private double MV_UPPER_RANGE = 1.3;
    private double MV_LOWER_RANGE = 1.2;
    private double DR_UPPER_RANGE = 1.0;
    private double DR_LOWER_RANGE = 1.0;        //trued range settings

    //Zero data and output scale factors
    public double zo, zh, zr, zTemp, zPres, zHum, ssfV, ssfH;   //zr = zero range.
    public double[] rng;     		//Wind profile range points
    public double[] rws;     		//Wind profile range wind speed
    public double[] cws;     		//Wind profile crosswind speed
    public double[] vws;     		//Wind profile vertical wind speed

    //Other parameters
    public int ou;
    public double sg, maxr;

    //Output data
    public double zFAR, adj, windage , windage2, tof, rho, velocity, velocitym, tlead, cosia, elevation, draz, daz;   //zFAR = zero firing angle in radians, tof = time of flight in seconds.
    //Spare Variables
    public double[][] mv_temp;
    public double[] spares;
    public byte[] pro;

    public boolean spin_on = true;
    public boolean adj_on = true;

    /**
     * Allocates all tables and loads defaults, and must run before any other call. abm_varset is
     * not set here, so the calculation returns 0 until the caller sets it to 1.
     */
    public int abm_init_ballistics()
    {
        /* Initialize Ballistics Core Structures */
        int i;

        DC = new double[DCPTS][2];

        G1 = new double[DCPTS][2];
        G7 = new double[DCPTS][2];
        INV = new double[DCPTS];

        dsf = new double[DSFS];		//Vel Specific drag shape factor array
        vl = new double[DSFS];    	//Velocity array
        mv_temp = new double[2][DSFS];

        rng = new double[WPP];    //Wind profile range points
        rws = new double[WPP];    //Wind profile range wind speed
        cws = new double[WPP];	  //Wind profile crosswind speed
        vws = new double[WPP];	  //Wind profile vertical wind speed

        spares = new double[10];
        pro = new byte[32];


        //default drag coeffieients. 
        G1[0][0] = 0.000;  G1[0][1] = 0.263;
        G1[1][0] = 0.500;  G1[1][1] = 0.203;
        G1[2][0] = 0.700;  G1[2][1] = 0.217;
        G1[3][0] = 0.800;  G1[3][1] = 0.255;
        G1[4][0] = 0.900;  G1[4][1] = 0.342;
        G1[5][0] = 0.950;  G1[5][1] = 0.408;
        G1[6][0] = 1.000;  G1[6][1] = 0.481;
        G1[7][0] = 1.050;  G1[7][1] = 0.543;
        G1[8][0] = 1.100;  G1[8][1] = 0.588;
        G1[9][0] = 1.200;  G1[9][1] = 0.639;
        G1[10][0] = 1.300; G1[10][1] = 0.659;
        G1[11][0] = 1.400; G1[11][1] = 0.663;
        G1[12][0] = 1.500; G1[12][1] = 0.657;
        G1[13][0] = 1.600; G1[13][1] = 0.647;
        G1[14][0] = 1.800; G1[14][1] = 0.621;
        G1[15][0] = 2.000; G1[15][1] = 0.593;
        G1[16][0] = 2.200; G1[16][1] = 0.569;
        G1[17][0] = 2.500; G1[17][1] = 0.540;
        G1[18][0] = 3.000; G1[18][1] = 0.513;
        G1[19][0] = 3.500; G1[19][1] = 0.504;
        G1[20][0] = 4.000; G1[20][1] = 0.501;
        // Rows 21 to 31 pad the table to DCPTS with Mach values just above 4.0, so the Mach column
        // stays strictly increasing and vk never divides by zero. Above Mach 4, Cd stays at 0.501.
        G1[21][0] = 4.0001;G1[21][1] = 0.501;
        G1[22][0] = 4.0002;G1[22][1] = 0.501;
        G1[23][0] = 4.0003;G1[23][1] = 0.501;
        G1[24][0] = 4.0004;G1[24][1] = 0.501;
        G1[25][0] = 4.0005;G1[25][1] = 0.501;
        G1[26][0] = 4.0006;G1[26][1] = 0.501;
        G1[27][0] = 4.0007;G1[27][1] = 0.501;
        G1[28][0] = 4.0008;G1[28][1] = 0.501;
        G1[29][0] = 4.0009;G1[29][1] = 0.501;
        G1[30][0] = 4.0010;G1[30][1] = 0.501;
        G1[31][0] = 4.0011;G1[31][1] = 0.501;

        //default drag coeffieients. 
        G7[0][0] = 0.000;  G7[0][1] = 0.120;
        G7[1][0] = 0.500;  G7[1][1] = 0.119;
        G7[2][0] = 0.700;  G7[2][1] = 0.120;
        G7[3][0] = 0.800;  G7[3][1] = 0.124;
        G7[4][0] = 0.900;  G7[4][1] = 0.146;
        G7[5][0] = 0.950;  G7[5][1] = 0.205;
        G7[6][0] = 1.000;  G7[6][1] = 0.380;
        G7[7][0] = 1.050;  G7[7][1] = 0.404;
        G7[8][0] = 1.100;  G7[8][1] = 0.401;
        G7[9][0] = 1.200;  G7[9][1] = 0.388;
        G7[10][0] = 1.300; G7[10][1] = 0.373;
        G7[11][0] = 1.400; G7[11][1] = 0.358;
        G7[12][0] = 1.500; G7[12][1] = 0.344;
        G7[13][0] = 1.600; G7[13][1] = 0.332;
        G7[14][0] = 1.800; G7[14][1] = 0.312;
        G7[15][0] = 2.000; G7[15][1] = 0.298;
        G7[16][0] = 2.200; G7[16][1] = 0.286;
        G7[17][0] = 2.500; G7[17][1] = 0.270;
        G7[18][0] = 3.000; G7[18][1] = 0.242;
        G7[19][0] = 3.500; G7[19][1] = 0.215;
        G7[20][0] = 4.000; G7[20][1] = 0.194;
        // Same padding as G1. Above Mach 4, Cd stays at 0.194.
        G7[21][0] = 4.0001;G7[21][1] = 0.194;
        G7[22][0] = 4.0002;G7[22][1] = 0.194;
        G7[23][0] = 4.0003;G7[23][1] = 0.194;
        G7[24][0] = 4.0004;G7[24][1] = 0.194;
        G7[25][0] = 4.0005;G7[25][1] = 0.194;
        G7[26][0] = 4.0006;G7[26][1] = 0.194;
        G7[27][0] = 4.0007;G7[27][1] = 0.194;
        G7[28][0] = 4.0008;G7[28][1] = 0.194;
        G7[29][0] = 4.0009;G7[29][1] = 0.194;
        G7[30][0] = 4.0010;G7[30][1] = 0.194;
        G7[31][0] = 4.0011;G7[31][1] = 0.194;

        //inverse drag coefficients
        INV[0] = 1.163;    INV[8] = 1.0548;	INV[16] = 2.2304;
        INV[1] = 8.8324;   INV[9] = 7.1423;	INV[17] = 1.5272;
        INV[2] = 1.3559;   INV[10] = 2.1663;	INV[18] = 4.9920; 
        INV[3] = 7.7682;   INV[11] = 1.6827;	INV[19] = 1.7993; 
        INV[4] = 1.2305;   INV[12] = 2.0537; 	INV[20] = 1.6886;
        INV[5] = 1.4586;   INV[13] = 1.5913; 	INV[21] = 1.1219;
        INV[6] = 5.3245;   INV[14] = 4.3586;	INV[22] = 3.9990;	     
        INV[7] = 1.1671;   INV[15] = 1.0756;	INV[23] = 3.2966;  INV[24] = 1.8413;  INV[25] = 3.6563;
        INV[26] = 1.0633;  INV[27] = 2.3821;	INV[28] = 1.8405;  INV[29] = 1.0359;  INV[30] = 1.5319;
        INV[31] = 6.7926;  

        bd = 0.308f;    //default bullet parameters
        bl = 1.24f;
        bw = 175.0;
        bt = 12;
        sd = 1;

        for (int p = 0; p < DSFS; p++)	//Vel Specific drag shape factor array
        {
            this.dsf[p] = 1.0;
            this.vl[p] = 0;
        }

        dc = DC_G1;

        bc = 0.475f;
        mv = 2650.0;
        maxr = 1000.0;
        zr = 100.0;
        shi = 1.5;

        lat = 40.0;
        az = 90.0;
        lang = 0.0;

        temp = STD_TEMP;      //Standard Temperature
        pres = STD_PRES;      //Standard Pressure
        hum = 78.0;
        alt = 0;

        ws = 5.0;             //Wind 
        ws2 = 10.0;
        wd = 90.0; 	

        bcSg = 0.0;
        zo = zh = 0.0;
        zTemp = temp;
        zPres = 29.92f;
        zHum  = hum;
        ssfV = ssfH = 1.0;

        for (i = 0; i < WPP; i++)
        {
            rng[i] = 10000.0;
            rws[i] = cws[i] = vws[i] = 0.0;
        }

        ou = MOAS;
        sg = daz = draz = tof = elevation = windage = velocity = velocitym = tlead = cosia = drpin = vcor = hcor = sdrift = reme = 0.0;

        abm_inited = 1;  //abm lib inited
        abm_use_wind_profile = 0; //dont use wind profile

        return 1;
    }


    /**
     * Copies DCPTS rows from dc, which must have at least 32 rows of two values with Mach
     * ascending. Each Cd is multiplied by the INV entry of the same row. The table takes effect
     * only while dc is neither DC_G1 nor DC_G7.
     */
    public int abm_set_custom_dc(double[][] dc)
    {
        int i;

        for (i = 0; i < DCPTS; i++)
        {
            this.DC[i][0] = dc[i][0];
            this.DC[i][1] = dc[i][1] * INV[i];
        }

        return 1;
    }

    /**
     * Loads DC from the G1 or G7 table according to dc. Any other value leaves DC unchanged.
     */
    private int abm_set_dc()
    {
        int i;

        for (i = 0; i < DCPTS; i++)
        {
            if (dc == 0){ DC[i][0] = G1[i][0];	DC[i][1] = G1[i][1]; }	//G1 dc
            if (dc == 1){ DC[i][0] = G7[i][0];	DC[i][1] = G7[i][1]; }	//G7 dc
        }

        return 1;
    }

    /**
     * Returns STD_RHO when any input is out of range or density_num is not 1, 2 or 3. pres is in
     * inHg, temp in F, hum in percent and altx in feet.
     */
    private double abm_calc_density(double altx, double pres, double temp, double hum, int density_num)
    {
        if ((altx < 0.0) || (altx > 30000.0) || (pres < 13.76f) || (pres > 32.0) || (temp > 180.0) || (temp < -80.0) || (hum > 100.0) || (hum < 0.0))
        {
            return STD_RHO;
        }

        if (density_num == 1) //station pressure and temperature, humidity corrected
        {
            // At 59 F, 29.92 inHg and 78 % humidity, both ratios are 1. The humidity factor is 1 -
            // 0.00378 * 78 * 0.503 / 29.92 = 0.995, so rho is 0.002365.
            double temp_c = (temp - 32.0) * (5.0f / 9.0f);
            double delta = pres / STD_PRES;   //pressure ratio
            double theta = 518.67 / (temp + 459.67);  //temp ratio
            double ea = (Math.pow(10.0, ((7.5 * temp_c) / (temp_c + 237.7f))) / 5.54054f);   //vapor pressure
            double factor = 1.0 - (0.00378f * hum * (ea / STD_PRES));

            return (delta * theta * STD_RHO * factor);
        }
        else if (density_num == 2)  //standard atmosphere by altitude
        {
            // At 5000 ft the exponent is -0.1488, giving 0.862 of STD_RHO.
            double factor = Math.exp(-(1.0e-10f * altx + 2.926e-5f) * altx);

            return (factor * STD_RHO);
        }
        else if (density_num == 3) //altitude, temperature and humidity
        {
            double rho_dry = Math.exp(-4.0e-5f * altx) * 30.105f * pres / STD_PRES / STD_PRES * (518.67f / (temp + 459.67f)) * STD_RHO;
            double temp_c = (temp - 32.0) * (5.0f / 9.0f);
            double ea = (Math.pow(10.0, ((7.5 * temp_c) / (temp_c + 237.7f))) / 5.54054f);   //vapor pressure
            double factor = 1.0 - (0.00378f * hum * (ea / STD_PRES));

            return (rho_dry * factor);
        }

        return STD_RHO;
    }



    public int abm_calc_ballistics()
    {
        // H is static and shared by every instance. It is forced to 0.0025 for short ranges and
        // for truing, and restored at the end.
        double orig_h = H;

        if (abm_varset != 1){ 
            return 0; 
        }

        // The zero needs the path out to zr, so a target short of it is first solved to zr, which
        // sets daz, draz and an unset zFAR for the run to the target.
        if (maxr < zr) {
            double target = maxr;
            maxr = zr;
            abm_calc_ballistics();
            maxr = target;
        }

        if (maxr < 100){  
            H = 0.0025; 
        }

        if(abm_truing == 1){
            H = 0.0025; //truing should always occur in high resolution
        }


        double area = Math.pow(bd / 12.0, 2.0) * PI / 4.0;        //bullet cross section in square feet
        double mass = bw / (Math.abs(G) * 7000.0);                //bullet mass in slugs

        //gyroscopic stability, corrected for muzzle velocity, temperature and pressure
        sg = bw * 30.0 / (Math.pow(bt / bd, 2.0) * Math.pow(bd, 3.0) * bl / bd * (Math.pow(bl / bd, 2.0) + 1.0))
                * Math.pow(mv / 2800.0, 1.0 / 3.0) * ((temp + 460.0) / 519.0 * STD_PRES / pres);

        //vertical Coriolis factor
        double lat_factor = 1.0 - mv * 0.00014584 / -G * Math.cos(lat * PI180) * Math.sin(az * PI180);

        // Only the G1 and G7 selections overwrite DC here. Any other dc value keeps the table
        // loaded by abm_set_custom_dc.
        if (this.dc >= 0 && this.dc <= 1) {
            abm_set_dc();
        }

        double density;
        // Altitude 0 selects the station-pressure model. Any other altitude uses the altitude
        // model with pres and temp.
        if (alt == 0){
            density = abm_calc_density(alt, pres, temp, hum, 1);
        }
        else{
            density = abm_calc_density(alt, pres, temp, hum, 3);
        }

        double wind_dir = wd * PI180;
        double vx = mv;                                                 //downrange velocity, ft/s
        double wind_x = -ws * MPH_TO_FPS * Math.cos(wind_dir);          //range wind, ft/s
        // At 59 F this gives sqrt(518.69 * 2402.4) = 1116 ft/s.
        double sound = Math.sqrt((temp + 459.69f) * 2402.4f);           //speed of sound, ft/s
        double sin_lang = Math.sin(lang * PI180);
        double wind_z = -ws * MPH_TO_FPS * Math.sin(wind_dir);          //cross wind, ft/s
        double wind_y;                                                  //vertical wind, ft/s
        if (abm_use_wind_profile == 1){
            wind_x = rws[0] * MPH_TO_FPS;
            wind_y = vws[0] * MPH_TO_FPS;
            wind_z = cws[0] * MPH_TO_FPS;
        }
        else{
            wind_y = 0.0;
        }

        double drop = -shi;                 //bullet path of the last step, inches
        double drop_prev = 0.0;             //bullet path of the step before
        velocity = mv;
        int yt = 31;
        double x = 0.0, y = 0.0, z = 0.0;   //position in feet: downrange, vertical, lateral
        double vy = 0.0, vz = 0.0;          //vertical and lateral velocity, ft/s
        double z_prev = 0.0;
        double t = 0.0, t_last = 0.0, t_prev = 0.0;
        double range_last = 0.0, range_prev = 0.0;
        double speed_prev = 0.0;
        double draz_zero = 0.0;             //lateral deflection before the zero range
        int ii = 0;
        int steps = 1;
        int zeroed = 0;

        //	====================================================================
        //  ====================== START MAIN ROUTINE THREAD ===================
        //  ====================================================================

        while (x <= 3.0 * maxr)
        {
            speed_prev = Math.sqrt(vx * vx + vy * vy);
            double shm = speed_prev / sound;                  //mach number

            double bc_scale;
            if (dc != DC_G1 && dc != DC_G7){ bc_scale = 1.0; }  //custom dc array
            else{ bc_scale = bw / 7000.0 / (bd * bd * bc); }

            //search DC arrays for the current shm
            while (DC[yt][0] > shm || DC[yt][0] == 0.0) {
                yt--;
                if (yt <= 0){
                    yt = 0;
                    break;
                }
            }

            if (yt <= 0) {
                yt = 0;
            }

            // Capping at 30 keeps yt + 1 inside the 32 rows. With G1 at shm 1.25, yt is 9, vk =
            // (1.25 - 1.2) / (1.3 - 1.2) = 0.5, and Cd = 0.639*0.5 + 0.659*0.5 = 0.649 before
            // bc_scale.
            if (yt >= 30) {
                yt = 30;
            }

            double vk = (shm - DC[yt][0]) / (DC[yt + 1][0] - DC[yt][0]);
            double cd = (DC[yt][1] * (1.0 - vk) + DC[yt + 1][1] * vk) * bc_scale;

            //air density at the current height
            double height = x * sin_lang;
            // Scales the launch density by the standard-atmosphere factor at height x*sin(lang),
            // the climb along an inclined shot.
            double air = rho = Math.exp(-(1.0e-10f * height + 2.926e-5f) * height) * density;

            if (abm_use_wind_profile == 1){
                // Profile entries are used in order. ii moves up one entry per step once range
                // reaches rng[ii], capped at WPP - 1, so rng must ascend. The step that advances
                // ii keeps the previous winds. With the default rng of 10000, only entry 0 is
                // used.
                if (x / 3.0 < rng[ii]){
                    wind_x = rws[ii] * MPH_TO_FPS;
                    wind_y = vws[ii] * MPH_TO_FPS;
                    wind_z = cws[ii] * MPH_TO_FPS;
                }
                else{
                    ii++;
                    if (ii >= WPP - 1) {  ii = WPP - 1; }
                }
            }

            // Drag per unit velocity, -rho*A*Cd/(2m)*|v|, applied to the air-relative component on
            // each axis. The defaults give A = 0.000517 ft^2 and m = 0.000777 slugs.
            double drag = -air * area * cd / (mass * 2.0) * speed_prev;
            double gx = G * sin_lang;
            double step = H;

            //Runge-Kutta update, downrange
            double dvx1 = ((vx - wind_x) * drag + gx) * step;
            double dvx2 = ((vx + dvx1 / 2.0 - wind_x) * drag + gx) * step;
            double dvx3 = ((vx + dvx2 / 2.0 - wind_x) * drag + gx) * step;
            vx += (dvx1 + dvx2 * 2.0 + dvx3 * 2.0 + ((vx + dvx3 - wind_x) * drag + gx) * step) / 6.0;
            // Positions use the velocity already updated this step.
            double dx1 = step * vx;
            double dx2 = (vx + dx1 / 2.0) * step;
            double dx3 = (vx + dx2 / 2.0) * step;
            x += (dx1 + dx2 * 2.0 + dx3 * 2.0 + (vx + dx3) * step) / 6.0;

            //vertical
            double dvy1 = ((vy - wind_y) * drag + G) * step;
            double dvy2 = ((vy + dvy1 / 2.0 - wind_y) * drag + G) * step;
            double dvy3 = ((vy + dvy2 / 2.0 - wind_y) * drag + G) * step;
            vy += (dvy1 + dvy2 * 2.0 + dvy3 * 2.0 + ((vy + dvy3 - wind_y) * drag + G) * step) / 6.0;
            double dy1 = step * vy;
            double dy2 = (vy + dy1 / 2.0) * step;
            double dy3 = (vy + dy2 / 2.0) * step;
            y += (dy1 + dy2 * 2.0 + dy3 * 2.0 + (vy + dy3) * step) / 6.0;

            //lateral
            double dvz1 = (vz - wind_z) * drag * step;
            double dvz2 = (vz + dvz1 / 2.0 - wind_z) * drag * step;
            double dvz3 = (vz + dvz2 / 2.0 - wind_z) * drag * step;
            vz += (dvz1 + dvz2 * 2.0 + dvz3 * 2.0 + drag * (vz + dvz3 - wind_z) * step) / 6.0;
            double dz1 = step * vz;
            double dz2 = (vz + dz1 / 2.0) * step;
            double dz3 = (vz + dz2 / 2.0) * step;
            z_prev = z;
            z += (dz1 + dz2 * 2.0 + dz3 * 2.0 + step * (vz + dz3)) / 6.0;

            steps++;

            // Holds Coriolis plus spin drift at the last step short of zr, which is the start
            // point for interpolating draz. Unlike w2 below, spin_on is not applied here.
            if (range_last < zr) {
                draz_zero = x * 7.292e-5f * x * Math.sin(lat * PI180) / (x / (t + H)) * 12.0
                        + sd * 1.25F * (sg + 1.2f) * Math.pow(t, 1.83f);
            }

            double y_in = y * 12.0;
            double path = y_in * lat_factor - shi;
            drpin = y_in - shi;
            double v = velocity = Math.sqrt(vx * vx + vy * vy);
            double range = x / 3.0;
            vcor = drpin - path;
            t = steps * H - H;

            boolean stop = false;
            if (abm_truing == 1)
            {
                //record the ranges where the speed still exceeds each truing boundary
                double mach = v / sound;
                boolean above_bound = false;
                if (mach > MV_UPPER_RANGE) { slbtr = range; above_bound = true; }
                if (mach > MV_LOWER_RANGE) { subtr = range; above_bound = true; }
                if (mach > DR_UPPER_RANGE) { slbbr = range; above_bound = true; }
                if (mach > DR_LOWER_RANGE) { subbr = range; above_bound = true; }

                if (!above_bound){ 
                    stop = true; 
                }
            }

            //---------------------------
            //Interpolate the zero data
            //---------------------------

            if (!stop && range >= zr && zeroed == 0){
                double dr = range - range_last;
                daz = drop + (path - drop) / dr * (zr - range_last) + zh;

                // w is horizontal Coriolis, Earth's rotation rate * x * sin(lat) * time, in
                // inches. w2 is spin drift growing as t^1.83, with its sign from sd (RIGHT or
                // LEFT).
                double w = x * 7.292e-5f * x * Math.sin(lat * PI180) / (x / (H + t)) * 12.0;
                double w2 = sd * 1.25F * (sg + 1.2f) * Math.pow(t, 1.83f);
                if (spin_on == false) { w2 = 0.0; }

                draz = draz_zero + (w + w2 - draz_zero) / dr * (zr - range_last) + zo;

                zeroed = 1; 
            }

            t_prev = t_last;
            range_prev = range_last;
            drop_prev = drop;
            drop = path;
            t_last = t;
            range_last = range;

            if (stop || steps > 30000) { 
                break;
            }
        }   //end main routine

        //	====================================================================
        //  ======================= END MAIN ROUTINE ===========================
        //  ====================================================================

        //interpolate the last two steps to the target range
        double dr = range_last - range_prev;
        double slope = (drop - drop_prev) / dr;
        double path_at = drop_prev + slope * (maxr - range_prev);
        double tof_at = t_prev + (t_last - t_prev) / dr * (maxr - range_prev);
        velocitym = (velocity = speed_prev + (velocity - speed_prev) / dr * (maxr - range_prev)) / sound;
        double drift = (z_prev + (z - z_prev) / dr * (maxr - range_prev)) * 12.0;   //wind drift, inches
        // 17.6 is MPH_TO_FPS times 12, converting mph to inches per second. Lag is this crosswind
        // times the flight time beyond vacuum time. With ws2 10 at wd 90, 1000 yd, mv 2650 and tof
        // 1.2 s, it is -176 * (1.2 - 1.132) = -12 in.
        double lag_wind = -ws2 * Math.sin(wind_dir) * 17.6f;
        double lag = lag_wind * (tof_at - maxr * 3.0 / mv);
        double range_ft = maxr * 3.0;
        double coriolis = 7.292e-5f * range_ft * range_ft * Math.sin(lat * PI180) / (range_ft / (H + tof_at)) * 12.0;
        double spin = sd * 1.25F * (sg + 1.2f) * Math.pow(tof_at, 1.83f);
        if (spin_on == false) { spin = 0.0; }

        //vertical deflection caused by crosswind
        adj = sg * 0.01f - bl * 0.0024f / bd + 0.032f;
        double crosswind = -ws * Math.sin(wind_dir);
        adj = adj * Math.abs(crosswind) * (maxr * 1.047f / 100.0);
        if (crosswind >= 0.0) { adj = -adj; }
        if (adj_on == false) { adj = 0.0; }

        double path_adj = path_at + adj;
        // zFAR is computed only while it is 0.0. After the first run the bore angle stays fixed
        // across later calls, including truing runs with another mv; set zFAR to 0.0 to zero
        // again.
        if (zFAR == 0.0) {
            zFAR = Math.atan(-daz / 12.0 / (zr * 3.0));
        }
        double slope_corr = (shi + path_adj) * (1.0 - Math.cos(lang * PI180));
        double elev = maxr * 3.0 * 12.0 * Math.tan(zFAR) + path_adj - slope_corr;
        double wind_angle = Math.atan(-draz / 12.0 / (zr * 3.0));
        double wind1 = drift + coriolis + spin + maxr * 3.0 * 12.0 * Math.tan(wind_angle);
        double wind2 = lag + coriolis + spin + maxr * 3.0 * 12.0 * Math.tan(wind_angle);
        double spin_total = spin + maxr * 3.0 * 12.0 * Math.tan(wind_angle);
        tlead = (tof = tof_at) * ts * 17.6f;
        abm_calced = 1;
        drpin = path_adj;
        cosia = Math.cos(lang * PI180);

        //remaining energy
        reme = bw * 0.5 * velocity * velocity / 225140.99999999997;
        hcor = coriolis;
        sdrift = spin_total;

        //velocity specific drag shape factor
        double dsf_factor;
        // The drag shape factor applies only at or below Mach 1.2 and outside truing runs. vl must
        // hold descending Mach values. A Mach outside every band, as with the all-zero default vl,
        // gives 1.0.
        if (abm_truing_state != 1 && !(velocitym > 1.2)) {
            if (velocitym < vl[0] && velocitym >= vl[1]) {
                dsf_factor = dsf[0] + (dsf[1] - dsf[0]) / (vl[1] - vl[0]) * (velocitym - vl[0]);
            }
            else if (velocitym < vl[1] && velocitym >= vl[2]) {
                dsf_factor = dsf[1] + (dsf[2] - dsf[1]) / (vl[2] - vl[1]) * (velocitym - vl[1]);
            }
            else if (velocitym < vl[2] && velocitym >= vl[3]) {
                dsf_factor = dsf[2] + (dsf[3] - dsf[2]) / (vl[3] - vl[2]) * (velocitym - vl[2]);
            }
            else if (velocitym < vl[3] && velocitym >= vl[4]) {
                dsf_factor = dsf[3] + (dsf[4] - dsf[3]) / (vl[4] - vl[3]) * (velocitym - vl[3]);
            }
            else if (velocitym < vl[4] && velocitym >= vl[5]) {
                dsf_factor = dsf[4] + (dsf[5] - dsf[4]) / (vl[5] - vl[4]) * (velocitym - vl[4]);
            }
            else {
                dsf_factor = 1.0;
            }
        }
        else {
            dsf_factor = 1.0;
        }

        if (spin_on == false) { sdrift = 0.0; }

        // INCHES leaves outputs in inches. MOAS divides by the inches per MOA at maxr (10.47 at
        // 1000 yd). MILS then divides by 3.43775 MOA per mil.
        if (ou == INCHES) {
            elevation = elev * dsf_factor * ssfV;
            windage2 = ssfH * wind2;
            windage = wind1 * ssfH + tlead;
            if (maxr == 0.0) {
                elevation = -shi;
                windage = 0.0;
                windage2 = 0.0;
                hcor = 0.0;
                vcor = 0.0;
                sdrift = 0.0;
            }
        }

        if (maxr != 0.0) {
            if (ou == MOAS || ou == MILS) {
                double moa = maxr * 1.047f / 100.0;    //inches per MOA at target range
                elevation = elev / moa * dsf_factor * ssfV;
                windage2 = wind2 / moa * ssfH;
                tlead /= moa;
                hcor /= moa;
                vcor /= moa;
                sdrift /= moa;
                adj /= moa;
                windage = wind1 / moa * ssfH + tlead;
            }
            if (ou == MILS) {
                elevation /= 3.43775f;
                windage /= 3.43775f;
                windage2 /= 3.43775f;
                tlead /= 3.43775f;
                hcor /= 3.43775f;
                vcor /= 3.43775f;
                sdrift /= 3.43775f;
                adj /= 3.43775f;
            }
        }
        else {
            elevation = -shi;
            if (ou == MOAS || ou == MILS) {
                elevation = maxr * 1.047f / 100.0;
            }
            if (ou == MILS) {
                elevation /= 3.43775f;
            }
            windage = 0.0;
            windage2 = 0.0;
            tlead = 0.0;
            hcor = 0.0;
            vcor = 0.0;
            sdrift = 0.0;
        }

        H = orig_h;

        // A flight time over 30 s or below zero zeroes all outputs.
        if (tof > 30.0 || tof < 0.0) {
            elevation = 0.0;
            windage = 0.0;
            windage2 = 0.0;
            tlead = 0.0;
            hcor = 0.0;
            vcor = 0.0;
            sdrift = 0.0;
            velocity = 0.0;
            velocitym = 0.0;
            reme = 0.0;
            tof = 0.0;
        }

        return 1;
    }


    /**
     * Runs one truing calculation to 3000 yd, which fills all four bounds, then restores maxr.
     */
    private int abm_calc_truing_bounds()
    {
        /* This routine runs the calc routine with a 3000 yard max range to be used to determine whether a measurement is in the dsf or MV range.*/

        if (abm_varset != 1){ return 0; }

        double maxr_temp = maxr;

        maxr = 3000;       //set max range to 3000
        abm_truing = 1; // set truing routine.
        if (abm_calc_ballistics() != 1){ return 0; }


        maxr = maxr_temp;
        abm_truing = 0;
        return 1;
    }

    /**
     * Resets only its own pair, but the run rewrites slbbr and subbr as well.
     */
    public int abm_get_mv_truing_bounds(){ 
        slbtr = subtr = 0;    
        if (abm_calc_truing_bounds() != 1){ 
            return 0; 
        } 
        return 1; 
    }

    public int abm_get_drag_truing_bounds(){ 
        slbbr = subbr = 0;
        if (abm_calc_truing_bounds() != 1){ 
            return 0; 
        } 
        return 1; 
    }


    /**
     * Secant search on mv so that |elevation| at mx matches mdr, in the units of ou. Leaves maxr
     * at mx and this.mv at the last guess.
     */
    public double abm_get_trued_mv(double mx, double mdr)
    {
        //uses a secant root solving method to return the mv that results in the firing solution with the dr sent in.
        //sends back the true mV and sets the trued mv global variable

        double mv_start = this.mv;
        double r1, r2, r3;          //mv guesses
        double x2, x3;              //elevations solved at r2 and r1
        double y2;                  //slope of elevation over mv
        double ntd = 0, err = 0.01f;    //ntd is set when the iteration limit is hit
        double istop = 0;

        if (abm_varset != 1){ 
            return 0; 
        }

        maxr = mx;

        abm_truing_state = 1;

        abm_calc_ballistics();	
        x2 = Math.abs(this.elevation);	// first elevation measurement
        r2 = this.mv;

        // The first step moves mv 50 ft/s per unit of elevation error. If the first elevation
        // already equals mdr, r1 equals r2 and the elevations match, so the loop is skipped and
        // the starting mv comes back.
        r1 = ((x2 - mdr) * 50.0) + r2;  //second guess
        this.mv = r1; 
        abm_calc_ballistics();

        x3 = (Math.abs(this.elevation)); 		//second elevation measurement

        y2 = ((x3 - x2) / (r1 - r2));					//initial slope estimation

        while (Math.abs(x2 - x3) > err)  //loop until solved for, at most 15 times
        {
            //calculate the new mv so the line will intercept the target.
            r3 = ((mdr - x3) / y2) + (r1);

            //calculate new measurement
            this.mv = r3; 				//take the mv calculated from the new slope and solve for a new elevation.
            abm_calc_ballistics();
            r2 = r1; r1 = r3; x2 = x3; 		//shift the points
            x3 = Math.abs(this.elevation);
            y2 = ((x3 - x2) / (r1 - r2));					//calculate new slope
            if (++istop >= 15) { 
                ntd = 1;
                break; 
            }
        }

        // When converged, returns r2, the guess before the last one. After 15 iterations without
        // convergence, the starting mv is returned.
        if (Math.abs(ntd) == 0){ 
            true_mv = r2; 
        }

        else{ 
            true_mv = mv_start; 
        }

        abm_truing_state = 0;

        return true_mv;
    }

    /**
     * Ratio of measured to computed elevation magnitude at mx, with the shape factor skipped.
     * true_vel is the Mach at mx. A zero elevation gives Infinity or NaN.
     */
    public int abm_get_trued_dsf(double mx, double mdr){		//shoot routine, sets the result to true_dsf


        if (abm_varset != 1){ return 0; }

        abm_truing_state = 1;   //tell elev routine to skip the drag shape factor

        maxr = mx;
        abm_calc_ballistics();

        true_vel = velocitym;
        true_dsf = Math.abs(mdr) / Math.abs(elevation);
        abm_truing_state = 0;
        return 1;
    }

    /**
     * Sets the static step for every instance. The calculation overrides it only during a run.
     */
    public int abm_set_time_step(float step){

        H = (step);
        return 1;
    }


    /**
     * Float constants widen to double, so results carry float rounding; 2.54f, for example, is
     * 2.5399999618530273.
     */
    public double c_to_f(double cel){ return (((9.0f / 5.0f) * (cel)) + 32.0); }                   /* MEMBER: Convert temperature from celcius to fahrenheit. */
    public double cm_to_i(double val){ return val / 2.54f; }                                      /* MEMBER: Convert centimeters to inches. */
    public double cm_to_m(double cm){ return (cm / 100.0); }                                        /* MEMBER: Convert centimeters to meters. */
    public double f_to_c(double far){ return ((far - 32.0) * (5.0f / 9.0f)); }                     /* MEMBER: Convert temperature from fahrenheit to celcius. */
    public double f_to_m(double ft){ return (ft / 3.28084f); }                                     /* MEMBER: Convert feet to meters. */
    public double i_to_cm(double inches){ return (inches * 2.54f); }                                /* MEMBER: Convert inches to centimeters. */
    public double i_to_m(double inches){ return inches / 39.3701f; }                                /* MEMBER: Convert inches to meters. */
    public double inHg_to_mbar(double val){ return val * 33.85f; }                                  /* MEMBER: Convert inHg to millibars. */
    public double m_to_cm(double meters){ return (meters * 100.0); }                                /* MEMBER: Convert meters to centimeters. */
    public double m_to_f(double meters){ return (meters * 3.28084f); }                              /* MEMBER: Convert meters to feet. */
    public double m_to_i(double val){ return val * 39.3701f; }                                      /* MEMBER: Convert meters to inches. */
    public double m_to_y(double meters){ return (meters * 1.09361f); }                              /* MEMBER: Convert meters to yards. */
    public double mbar_to_inHg(double val){ return val / 33.85f; }                                  /* MEMBER: Convert millibars to inHg. */
    public double mph_to_mps(double map){ return (map / 2.2369f); }                                 /* MEMBER: Convert miles per hour to meters per second. */
    public double mps_to_mph(double val){ return (val * 2.2369f); }                                 /* MEMBER: Convert meters per second to miles per hour. */
    public double y_to_m(double yards){ return (yards / 1.09361f); }                                /* MEMBER: Convert yards to meters. */


}
