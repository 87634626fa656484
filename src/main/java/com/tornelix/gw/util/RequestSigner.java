/*
 * Performs one blocking HTTP POST round trip: encode the envelope, stream it with a declared
 * length, check the status, then drain the whole reply into memory before decoding it. Every exit
 * path, success or failure, disconnects the connection in the finally block.
 */
package com.tornelix.gw.util;

import android.util.Log;

import com.tornelix.gw.common.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one complete SOAP 1.2 envelope to the ride service and hands back the reply text.
 * RideApiClient calls sign() from its background tasks, several at once; every call opens its
 * own connection and keeps no state here, so the calls do not disturb each other. sign() blocks
 * until the reply has been read.
 */
public class RequestSigner {

	private static final String TAG = "RequestSigner";
	private static final RequestSigner instance = new RequestSigner();

	private RequestSigner() {}

	/** Needs no Context: RideApiClient asks for it while its class loads. */
	public static RequestSigner getInstance() {
		return instance;
	}

	/**
	 * Posts the envelope, as UTF-8 bytes, to AppConstants.RIDE_SERVICE_URL and returns the reply
	 * body decoded as UTF-8. Returns null when there is no answer (no connection, an IO failure
	 * or a status other than 2xx); ResponseParser turns null into "No connection".
	 */
	public String sign(String envelope) {
		HttpURLConnection connection = null;
		try {
			// Encoded first so the byte count is known. With multi-byte characters it exceeds
			// envelope.length(); for example, "é" is one char but two bytes.
			byte[] body = envelope.getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(AppConstants.RIDE_SERVICE_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			// The declared length must equal the bytes actually written, which is why body.length
			// is used.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				// Closing the stream ends the request body before the status is read.
				out.close();
			}

			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				Log.w(TAG, "Ride service answered with HTTP " + status);
				return null;
			}

			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					reply.write(buffer, 0, read);
				}
				// Decoding once at the end keeps a multi-byte character that is split across two
				// 8192-byte reads intact.
				return reply.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "No answer from the ride service: " + e);
			return null;
		} finally {
			// connection is still null when the failure comes before openConnection, for example a
			// malformed URL.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
