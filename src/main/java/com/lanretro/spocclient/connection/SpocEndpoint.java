/*
 * Sends SPOC protobuf requests over HttpURLConnection. The constructor fixes the scheme, host and
 * user agent, and Register, Listen and Poll each validate their message, POST it to /register or
 * /poll, and parse the reply into the same message type. All three follow one sequence: open the
 * connection, set the timeout and headers, write the serialized body, then branch on the response
 * code, turning failures into SpocEndpointException. Register and Listen share the /register URL
 * and differ by the ?t= long-poll query and by which registrations they accept without a warning.
 */
package com.lanretro.spocclient.connection;

import com.lanretro.spoc.messages.Spoc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to encapsulate the requests to SPOC server
 */
class SpocEndpoint {
	private static Logger logger = LoggerFactory.getLogger(SpocEndpoint.class);

	/** External notification port */
	public final static int EXTERNAL_NOTIFICATION_PORT = 443;

	/** http://127.0.0.1:8888/register  */
	public final static int INTERNAL_NOTIFICATION_PORT = 8888;

	/** Protocol for SPOC URLs */
	private final static String    SPOC_PROTOCOL = "http";

	/** Protocol for SPOC URLs over TLS */
	private final static String    SPOC_PROTOCOL_TLS = "https";

	/** Protocol used for this SPOC Endpoint */
	private String				   mSpocProtocol = SPOC_PROTOCOL;

	/** host for SPOC Endpoint */
	private String				   mSpocHost = null;

	/** User Agent Header */
	private String				   mUserAgent;


	/** SpocEndpoint URL format string */
	private final static String    SPOC_REGISTER_URL = "%s://%s/register";
	/**
	 * Takes the scheme and then the host, the same two arguments as the register format, and
	 * yields scheme, ://, host and /poll.
	 */
	private final static String    SPOC_POLL_URL     = "%s://%s/poll";

	/** Content-type Header */
	public static final String CONTENT_TYPE_HEADER = "Content-Type";

	/** Content-type : Protobuf */
	public static final String PROTOBUF_CONTENT_TYPE = "application/x-protobuf";

	/** User-Agent Header */
	public static final String USER_AGENT_HEADER = "User-Agent";

	/** Default HTTP Read Timeout in ms */
	private static final Integer DEFAULT_READTIMEOUT = 15000;


	public SpocEndpoint(String host, String userAgent){
		ArrayList<String> prefixes = new ArrayList<String>(Arrays.asList("http://", "https://"));
		if (host != null && host.toLowerCase().startsWith(SPOC_PROTOCOL_TLS + "://")) {
			mSpocProtocol = SPOC_PROTOCOL_TLS;
		}
		mSpocHost = rmPrefix(host, prefixes);
		mUserAgent = userAgent;

		logger.info("Starting SPOC endpoint. Host: " + mSpocHost);
	}



	/**
	 * Only requests started after this call see the new value, since each request reads mUserAgent
	 * when it sets its headers.
	 */
	void setUserAgent(String userAgent){
		mUserAgent = userAgent;
	}


	/**
	 * Execute the register call to Spoc Endpoint
	 * @param registrationArray
	 * @return Spoc response to register call
	 * @throws SpocEndpointException
	 */
	Spoc.SpocRegistrationArray Register(Spoc.SpocRegistrationArray registrationArray)
			throws SpocEndpointException {

    // A null array, an uninitialized one (required protobuf fields missing) or an empty one is
    // rejected before any connection is opened.
    if( (registrationArray == null) || !registrationArray.isInitialized() ||
            (registrationArray.getRegistrationCount() == 0) ) {
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST,
              String.format("Incorrect or Missing Registration information."));
    }
    // Register expects at least one entry with an application ID or notification service; an array
    // with none is still sent, and the mismatch is only logged.
    if(!isAdvancedRegistration(registrationArray)){
      logger.warn("Register call is incorrect for this input.");
    }

		HttpURLConnection connection = null;
		String url = String.format(SPOC_REGISTER_URL, mSpocProtocol, mSpocHost);
		// Opening is kept apart from the exchange so a malformed URL maps to BAD_REQUEST and an
		// open failure maps to CONNECTION, and the finally block below never sees a null
		// connection.
		try {
			URL spocURL = new URL(url);
			connection = (HttpURLConnection) spocURL.openConnection();
		} catch (MalformedURLException e) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, String.format("Invalid SPOC URL. %s", url), e);
		} catch (IOException ioe) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, String.format("Failed to open connection to %s", url), ioe);
		}

		Spoc.SpocRegistrationArray response = null;
		try {
			connection.setReadTimeout(DEFAULT_READTIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.addRequestProperty(USER_AGENT_HEADER, mUserAgent);
			connection.addRequestProperty(CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE);
			// The serialized size equals the length of the toByteArray bytes written below, so the
			// declared length matches the body.
			connection.addRequestProperty("Content-Length", "" + registrationArray.getSerializedSize());

			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(registrationArray.toByteArray());
			writer.flush();
			writer.close();

			// Reading the status code after the body has been written and closed waits for the
			// server's reply.
			switch (connection.getResponseCode()) {
			// Registration expects a response body, so 304 counts as a server error here, whereas
			// Listen and Poll accept it.
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				throw new SpocEndpointException(SpocEndpointException.StatusCode.SERVER_ERROR, String.format("Server returned invalid response."));
			case HttpURLConnection.HTTP_OK:
				Spoc.SpocRegistrationArray.Builder responseBuilder = Spoc.SpocRegistrationArray.newBuilder();
        InputStream is = connection.getInputStream();
        // mergeFrom reads the stream to its end and parses the whole body as one
        // SpocRegistrationArray.
        responseBuilder.mergeFrom(is);
        is.close();
				response = responseBuilder.build();
				break;
			default:
				// Any other status, for example 401, becomes the exception built by ErrorResponse,
				// with the HTTP reason phrase as its message.
				throw ErrorResponse(connection.getResponseCode(), connection.getResponseMessage());
			}
		}
    catch(SpocEndpointException se){
      throw se; // Rethrow SpocEndpointExceptions to avoid wrapping.
    }
    catch (Exception e) {
			logger.warn("Exception during sendNotification call. ", e);
			// Any other failure, such as an IOException while writing or parsing, becomes
			// CONNECTION with the original exception kept as its cause.
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, e.getMessage(), e);
		} finally {
			// Runs on every exit path, so the connection is released whether the call returns or
			// throws.
			connection.disconnect();
		}

		return response;
	}

	/**
	 * Long-poll variant: duration goes into the t query parameter and also sizes the read timeout.
	 * Returns the server's array on 200, the request array itself on 304, and null when the read
	 * times out.
	 */
	Spoc.SpocRegistrationArray Listen(Spoc.SpocRegistrationArray registrationArray, int duration)
			throws SpocEndpointException {

    if( (registrationArray == null) || !registrationArray.isInitialized() ||
            (registrationArray.getRegistrationCount() == 0) ) {
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST,
              String.format("Incorrect or Missing Registration information."));
    }

    // The reverse of Register's check: here, entries carrying an application ID or notification
    // services only cause a warning.
    if(isAdvancedRegistration(registrationArray)){
      logger.warn("Listen call is incorrect for this input.");
    }

		HttpURLConnection connection = null;
		String url = String.format(SPOC_REGISTER_URL, mSpocProtocol, mSpocHost);
		// A duration of 30 gives .../register?t=30; a zero or negative duration is still appended
		// as is.
		url = url + "?t=" + duration;

		try {
			URL spocURL = new URL(url);
			connection = (HttpURLConnection) spocURL.openConnection();
		} catch (MalformedURLException e) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, String.format("Invalid SPOC URL. %s", url), e);
		} catch (IOException ioe) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, String.format("Failed to open connection to %s", url), ioe);
		}

		Spoc.SpocRegistrationArray response = null;
		try {
			// A duration of 30 gives a read timeout of 30*1000+100 = 30100 ms, so the server has
			// 100 ms beyond its own wait to answer; a duration of 0 or less falls back to 15000
			// ms.
			if (duration <= 0)
				connection.setReadTimeout(DEFAULT_READTIMEOUT); //default read timeout
			else
				connection.setReadTimeout((duration * 1000) + 100); //we set HTTP read timeout to bit more than the SPOC timeout

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");

			connection.addRequestProperty(USER_AGENT_HEADER, mUserAgent);
			// Asks the server to answer 304 when nothing changed; the switch below returns the
			// request unchanged in that case.
			connection.addRequestProperty("X-Symc-Expect", "304 Not Modified");
			connection.addRequestProperty(CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE);
			connection.addRequestProperty("Content-Length", "" + registrationArray.getSerializedSize());

			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(registrationArray.toByteArray());
			writer.flush();
			writer.close();

			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				// The request array goes back as the result, so the caller sees the revisions it
				// sent; the finally block still disconnects.
				return registrationArray;
			case HttpURLConnection.HTTP_OK:
				Spoc.SpocRegistrationArray.Builder responseBuilder = Spoc.SpocRegistrationArray.newBuilder();
        InputStream is = connection.getInputStream();
        responseBuilder.mergeFrom(is);
        is.close();
				response = responseBuilder.build();
				break;
			default:
				throw ErrorResponse(connection.getResponseCode(), connection.getResponseMessage());
			}
    }
    catch(SpocEndpointException se){
      throw se; // Rethrow SpocEndpointExceptions to avoid wrapping.
    }
    catch(SocketTimeoutException st){
      logger.warn("Long poll duration exceeded; socket timeout reached.");
      response = null;
    }
    catch (Exception e) {
			logger.warn("Exception during sendNotification call. ", e);
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, e.getMessage(), e);
		} finally {
			connection.disconnect();
		}
		return response;
	}

	/**
	 * Same flow as Register against /poll, with the fixed 15000 ms timeout; a 304 reply returns
	 * the request array unchanged.
	 */
	Spoc.SpocPollArray Poll(Spoc.SpocPollArray pollArray) throws SpocEndpointException {
    if( (pollArray == null) || !pollArray.isInitialized() || (pollArray.getPollCount() == 0) ){
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST,
              String.format("Incorrect or Missing Poll information."));
    }


		HttpURLConnection connection = null;
		String url = String.format(SPOC_POLL_URL, mSpocProtocol, mSpocHost);

		try {
			URL spocURL = new URL(url);
			connection = (HttpURLConnection) spocURL.openConnection();
		} catch (MalformedURLException e) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, String.format("Invalid SPOC URL. %s", url), e);
		} catch (IOException ioe) {
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, String.format("Failed to open connection to %s", url), ioe);
		}

		connection.setReadTimeout(DEFAULT_READTIMEOUT);
		Spoc.SpocPollArray response = null;
		try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.addRequestProperty(USER_AGENT_HEADER, mUserAgent);
			connection.addRequestProperty("X-Symc-Expect", "304 Not Modified");
			connection.addRequestProperty(CONTENT_TYPE_HEADER, PROTOBUF_CONTENT_TYPE);
			connection.addRequestProperty("Content-Length", "" + pollArray.getSerializedSize());

			DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
			writer.write(pollArray.toByteArray());
			writer.flush();
			writer.close();

			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_NOT_MODIFIED:
				return pollArray;
			case HttpURLConnection.HTTP_OK:
        Spoc.SpocPollArray.Builder responseBuilder = Spoc.SpocPollArray.newBuilder();
        InputStream is = connection.getInputStream();
        responseBuilder.mergeFrom(is);
        is.close();
				response = responseBuilder.build();
				break;
			default:
				throw ErrorResponse(connection.getResponseCode(), connection.getResponseMessage());
			}
    }
    catch(SpocEndpointException se){
      throw se; // Rethrow SpocEndpointExceptions to avoid wrapping.
    }
    catch (Exception e) {
			logger.warn("Exception during sendNotification call. ", e);
			throw new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, e.getMessage(), e);
		} finally {
			connection.disconnect();
		}

		return response;
	}

	/**
	 * Stops at the first entry that has an application ID or at least one notification service; a
	 * null array, an uninitialized one, or one where no entry has either gives false.
	 */
	private boolean isAdvancedRegistration(Spoc.SpocRegistrationArray registrationArray){
    boolean advancedInput = false;

    if( (registrationArray != null) && registrationArray.isInitialized()) {
      for(Spoc.SpocRegistration reg : registrationArray.getRegistrationList()){
        if(reg.hasApplicationID() || (reg.getNotificationServiceCount() > 0)){
          advancedInput = true;
          break;
        }
      }
    }

    return advancedInput;
  }

	/**
	 * Builds the exception without throwing it; callers throw the result. A negative code, which
	 * HttpURLConnection reports as -1 when no valid status line was read, maps to CONNECTION.
	 */
	private SpocEndpointException ErrorResponse(int responseCode, String response){
		if(responseCode < 0){
			return new SpocEndpointException(SpocEndpointException.StatusCode.CONNECTION, "ResponseCode is -1.  Connection was never made");
		}
		SpocEndpointException.StatusCode statusCode = SpocEndpointException.StatusCode.NONE;
		// 400 gives BAD_REQUEST, 401 AUTHENTICATION, 403 SHARED_SECRET, and 404, 503 and every
		// other code SERVER_ERROR, so the NONE default never survives the switch.
		switch (responseCode){
		case HttpURLConnection.HTTP_BAD_REQUEST:
			statusCode = SpocEndpointException.StatusCode.BAD_REQUEST;
			break;
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			statusCode = SpocEndpointException.StatusCode.AUTHENTICATION;
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			statusCode = SpocEndpointException.StatusCode.SHARED_SECRET;
			break;
		case HttpURLConnection.HTTP_NOT_FOUND:
		case HttpURLConnection.HTTP_UNAVAILABLE:
			statusCode = SpocEndpointException.StatusCode.SERVER_ERROR;
			break;
		default:
			statusCode = SpocEndpointException.StatusCode.SERVER_ERROR;
			break;
		}
		return new SpocEndpointException(statusCode, response);
	}


	public String rmPrefix(String orig, ArrayList<String> prefixes)
	{
		for (String prefix : prefixes)
		{
			if (orig.toLowerCase().startsWith(prefix)){
				return orig.substring(prefix.length());
			}
		}
		return orig;
	}


}
