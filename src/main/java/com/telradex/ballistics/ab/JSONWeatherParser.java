/*
 * Turns a current-weather JSON reply into a Weather object. Location comes from coord, sys and
 * name; condition and icon from the first weather entry; humidity, pressure and temperature from
 * main; speed and direction from wind. Every lookup uses the throwing org.json getters, so any
 * missing or mistyped key aborts the whole parse with a JSONException for the caller.
 */
package com.telradex.ballistics.ab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONWeatherParser {

    public static Weather getWeather(String data) throws JSONException {

        // Before parsing, the raw text is logged through android.util.Log directly, which bypasses
        // this package's Log switch.
        Weather weather = new Weather();

        //create the root JSONObject
        android.util.Log.d("WEATHER", data);
        JSONObject jObj = new JSONObject(data);

        WeatherLocation loc = new WeatherLocation();
        JSONObject coordObj = getObject("coord", jObj);

        loc.setLatitude(getFloat("lat", coordObj));
        loc.setLongitude(getFloat("lon", coordObj));

        //get the sys object
        JSONObject sysObj = getObject("sys", jObj);
        loc.setCountry(getString("country", sysObj));
        loc.setSunrise(getInt("sunrise", sysObj));
        loc.setSunset(getInt("sunset", sysObj));

        loc.setCity(getString("name", jObj));
        weather.location = loc;

        //we get the weather JSONArray
        JSONArray jArr = jObj.getJSONArray("weather");
        // Only the first weather entry is used, and an empty array throws.
        JSONObject weatherObj = jArr.getJSONObject(0);

        weather.currentCondition.setCondition(getString("main", weatherObj));

        weather.currentCondition.setIcon(getString("icon", weatherObj));

        JSONObject mainObj = getObject("main", jObj);

        weather.currentCondition.setHumidity(getInt("humidity", mainObj));

        weather.currentCondition.setPressure(getInt("pressure", mainObj));

        weather.temperature.setTemp(getFloat("temp", mainObj));

        JSONObject windObj = getObject("wind", jObj);

        weather.wind.setSpeed(getFloat("speed", windObj));

        weather.wind.setDeg(getFloat("deg", windObj));

        return weather;
    }

    private static JSONObject getObject(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getJSONObject(tagName);
    }

    private static String getString(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getString(tagName);
    }

    /**
     * Reads the value as a double and narrows it to float, so 12.3456789 becomes about 12.345679.
     */
    private static float getFloat(String tagName, JSONObject jObj) throws JSONException {
        return (float) jObj.getDouble(tagName);
    }

    private static int getInt(String tagName, JSONObject jObj) throws JSONException {
        return jObj.getInt(tagName);
    }
}
