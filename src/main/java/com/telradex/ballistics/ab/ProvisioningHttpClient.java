/*
 * Fetches licence provisioning data for this device with a POST to the licence server, with
 * DeviceData.deviceID appended to the query string. It returns the response body as text, or null
 * on any failure.
 */
package com.telradex.ballistics.ab;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class ProvisioningHttpClient
{
	/** The licence server's address; the system property ab.licensing.url sets another. */
	private static final String BASE_URL = "https://licensing.example/RemoteGetCurrentLicenseKeyAndLevel.php?A!9R=API_KEY_PLACEHOLDER&c22Z=API_SECRET_PLACEHOLDER&deviceID=";

	public String getProvisioningData()
	{
		HttpURLConnection connection = null;
		InputStream is = null;
		String ret = null;
		try
		{
			Log.d("PROVISIONING", "Requesting provisioning data for deviceID: " + DeviceData.deviceID);

			// The device ID is appended as it stands, without URL encoding.
			URL connectURL = new URL(System.getProperty("ab.licensing.url", BASE_URL) + DeviceData.deviceID);

			connection = (HttpURLConnection) connectURL.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.connect();

			StringBuilder response = new StringBuilder();

			is = connection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				// Each line of the result, the last one included, ends with \r\n.
				response.append(line).append("\r\n");
			}
			is.close();
			connection.disconnect();

			ret = response.toString();
		} catch (Throwable t)
		{
			// Any failure, including NetworkOnMainThreadException when called on Android's main
			// thread, leaves ret null.
			t.printStackTrace();
		} finally
		{
			try
			{
				// Closes again in case an exception skipped the close above. requireNonNull throws
				// when nothing was opened, and that throw is ignored.
				Objects.requireNonNull(is).close();
			} catch (Throwable ignored)
			{
			}
			try
			{
				Objects.requireNonNull(connection).disconnect();
			} catch (Throwable ignored)
			{
			}
		}

		return ret;
	}
}
