package com.telradex.ballistics.ab;

/**
 * A weather report as JSONWeatherParser reads it. A new Weather has empty conditions,
 * temperature and wind, and no location.
 */
public class Weather {
    public WeatherLocation location;
    public CurrentCondition currentCondition = new CurrentCondition();
    public Temperature temperature = new Temperature();
    public Wind wind = new Wind();

    public static class CurrentCondition {
        private String condition;
        private String icon;
        private int humidity;
        private int pressure;

        public String getCondition() { return condition; }
        public void setCondition(String condition) { this.condition = condition; }
        public String getIcon() { return icon; }
        public void setIcon(String icon) { this.icon = icon; }
        public int getHumidity() { return humidity; }
        public void setHumidity(int humidity) { this.humidity = humidity; }
        public void setPressure(int pressure) { this.pressure = pressure; }
    }

    /** Temperature in kelvin. */
    public static class Temperature {
        private float temp;

        public float getTemp() { return temp; }
        public void setTemp(float temp) { this.temp = temp; }
    }

    /** Wind speed in m/s and direction in degrees. */
    public static class Wind {
        private float speed;
        private float deg;

        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
        public void setDeg(float deg) { this.deg = deg; }
    }
}
