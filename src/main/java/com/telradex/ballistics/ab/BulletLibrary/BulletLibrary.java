/*
 * Loads every bullet row of the raw CSV into one shared list, then answers the selection screens
 * by walking it: sizes with their counts, makers within a size with their counts, and one maker's
 * bullets of a size with their ids. Sizes are matched as the three-decimal strings that size()
 * builds, so a size handed on must come from an earlier list. initFromPrefs must run first; until
 * then the lists are empty and getBulletByID gives null.
 */
package com.telradex.ballistics.ab.BulletLibrary;

import android.content.Context;

import com.telradex.ballistics.ab.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The bullet library that ships with the app (res/raw/bullets.csv), grouped by diameter and maker
 * for the selection screens.
 */
public class BulletLibrary {
    /**
     * Created when the class loads, but it holds no bullets until initFromPrefs is called.
     */
    private static final BulletLibrary instance = new BulletLibrary();

    private final List<Bullet> bullets = new ArrayList<>();
    private String version = "";

    public static BulletLibrary getInstance() {
        return instance;
    }

    public void initFromPrefs(Context context) {
        // Clearing first makes a second call reload the file instead of adding every bullet twice.
        bullets.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.bullets)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",");
                // A row becomes a bullet only with exactly 72 fields, 8 values then 32 Mach and 32
                // Cd, and no leading #. Any other line is skipped, including one ending in blank
                // fields, since split drops trailing empty strings.
                if (f[0].equals("version")) {
                    version = f[1];
                } else if (!line.startsWith("#") && f.length == 8 + 64) {
                    Bullet b = new Bullet();
                    b.id = Integer.parseInt(f[0]);
                    b.brand = f[1];
                    b.model = f[2];
                    b.bd = Float.parseFloat(f[3]);
                    b.bw = Float.parseFloat(f[4]);
                    b.bl = Float.parseFloat(f[5]);
                    b.g1 = Float.parseFloat(f[6]);
                    b.g7 = Float.parseFloat(f[7]);
                    // Mach values sit in fields 8 to 39 and Cd values in 40 to 71: i = 0 reads
                    // fields 8 and 40, i = 31 reads 39 and 71.
                    for (int i = 0; i < 32; i++) {
                        b.mach[i] = Float.parseFloat(f[8 + i]);
                        b.cd[i] = Float.parseFloat(f[40 + i]);
                    }
                    bullets.add(b);
                }
            }
        } catch (IOException e) {
            // Reading stops here; bullets parsed before the failure stay in the list.
            e.printStackTrace();
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * The US locale keeps the dot separator, so a diameter of 0.308 gives "0.308" on any phone;
     * this string is the key for both grouping and matching.
     */
    private static String size(Bullet b) {
        return String.format(Locale.US, "%.3f", b.bd);
    }

    private static String bulletCount(int n) {
        return n == 1 ? "1 bullet" : n + " bullets";
    }

    /**
     * Group rows get id 0 because they stand for no single bullet; the LinkedHashMap keeps groups
     * in the order they first appear in the file.
     */
    private static ArrayList<AmmoData> groups(Map<String, Integer> counts) {
        ArrayList<AmmoData> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            list.add(new AmmoData(e.getKey(), bulletCount(e.getValue()), 0));
        }
        return list;
    }

    public ArrayList<AmmoData> getBulletsBySize() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Bullet b : bullets) {
            counts.merge(size(b), 1, Integer::sum);
        }
        return groups(counts);
    }

    public ArrayList<AmmoData> getBulletsByVendor(String size) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Bullet b : bullets) {
            if (size(b).equals(size)) {
                counts.merge(b.brand, 1, Integer::sum);
            }
        }
        return groups(counts);
    }

    public ArrayList<AmmoData> getBulletsByVendorAndSize(String vendor, String size) {
        ArrayList<AmmoData> list = new ArrayList<>();
        for (Bullet b : bullets) {
            if (b.brand.equals(vendor) && size(b).equals(size)) {
                // With g1 0.243 and bl 1.24 the second line reads "G1 0.243  G7 …  1.240 in".
                list.add(new AmmoData(b.model, String.format(Locale.US, "G1 %.3f  G7 %.3f  %.3f in", b.g1, b.g7, b.bl), b.id));
            }
        }
        return list;
    }

    /**
     * A linear scan that returns the first bullet with that id, or null when there is none.
     */
    public Bullet getBulletByID(int id) {
        for (Bullet b : bullets) {
            if (b.id == id) {
                return b;
            }
        }
        return null;
    }
}
