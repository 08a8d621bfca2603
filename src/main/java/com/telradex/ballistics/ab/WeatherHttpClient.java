package com.telradex.ballistics.ab;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the current weather for a query such as "lat=..&lon=..&appid=..". The result is the
 * whole response body, or null when the request fails.
 */
public class WeatherHttpClient
{
	/** The weather service's address; the system property ab.weather.url sets another. */
	private static final String BASE_URL = "https://api.openweathermap.org/data/2.5/weather?";

	public String getWeatherData(String query)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(System.getProperty("ab.weather.url", BASE_URL) + query).openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			StringBuilder response = new StringBuilder();
			try (InputStream is = connection.getInputStream())
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = reader.readLine()) != null)
				{
					response.append(line).append("\r\n");
				}
			}
			return response.toString();
		} catch (Throwable t)
		{
			t.printStackTrace();
			return null;
		} finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
