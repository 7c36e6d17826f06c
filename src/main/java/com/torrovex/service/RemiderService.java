/*
 * Handles one queued intent at a time on the IntentService worker thread: it reads a ReminderData
 * extra, sends its fields as headers of a bodiless POST to the URL that object carries, and logs
 * the response text. Any failure is printed and dropped, and the connection is always released.
 */
package com.torrovex.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import unnamed.ReminderData;

public class RemiderService extends IntentService {

	public RemiderService() {
		super(RemiderService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		HttpURLConnection conn = null;

		try {

			// With no "reminderData" extra the result is null and nothing is sent; an extra of
			// another type throws ClassCastException, which the catch below absorbs.
			ReminderData reminderData = (ReminderData) intent
					.getSerializableExtra("reminderData");

			if (reminderData != null) {

				URL url = new URL(reminderData.getUrl());
				conn = (HttpURLConnection) url
						.openConnection();
				// Each limit is 30000 ms, so a stalled server ends the call after 30 seconds with
				// an exception.
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Accept", "application/json");
				// The reminder fields are sent to the server as request headers
				Map<String, String> params = new HashMap<String, String>();
				params.put("MSISDN", reminderData.getMsisdn());
				params.put("TRIPID", reminderData.getTripId());
				params.put("approachingIndexes",
						reminderData.getApproachingIndexes());
				params.put("crossedIndexes", reminderData.getCrossedIndexes());
				params.put("clientTime", reminderData.getClientTime());
				params.put("Content-Type", "application/json");
				params.put("TENANTID", reminderData.getTenantId());
				if (params.size() >= 1) {
					for (Map.Entry<String, String> entry : params.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						conn.setRequestProperty(key, value);
					}
				}

				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// The request is sent here, with an empty body; an error status makes this call
				// throw, so nothing is logged.
				InputStream responseStream = conn.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						responseStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				Log.d("RemiderService",
						"server reminder Response ::" + sb.toString());
				rd.close();

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// Runs on success or failure, so the connection is released either way.
				conn.disconnect();
			}
		}

	}

}
