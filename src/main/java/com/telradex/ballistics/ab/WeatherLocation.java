/*
 * A plain holder that a parsed report fills through its setters; coordinates read 0 and text
 * fields null until they are set.
 */
package com.telradex.ballistics.ab;

/**
 * Where a weather report was measured.
 */
public class WeatherLocation {
    private float latitude;
    private float longitude;
    private String country;
    private long sunrise;
    private long sunset;
    private String city;

    /**
     * The coordinates are kept exactly as given; nothing here checks their range.
     */
    public float getLatitude() { return latitude; }
    public void setLatitude(float latitude) { this.latitude = latitude; }
    public float getLongitude() { return longitude; }
    public void setLongitude(float longitude) { this.longitude = longitude; }
    public void setCountry(String country) { this.country = country; }
    public void setSunrise(long sunrise) { this.sunrise = sunrise; }
    public void setSunset(long sunset) { this.sunset = sunset; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
}
