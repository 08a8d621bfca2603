package com.telradex.ballistics.ab.BulletLibrary;

/**
 * One bullet of the library: diameter and length in inches, weight in grains, the G1 and G7
 * coefficients and its own drag curve as 32 Mach and Cd pairs.
 */
public class Bullet {
    public int id;
    public String brand;
    public String model;
    public float bd;
    public float bw;
    public float bl;
    public float g1;
    public float g7;
    public float[] mach = new float[32];
    public float[] cd = new float[32];
}
