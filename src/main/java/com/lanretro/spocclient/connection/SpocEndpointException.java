package com.lanretro.spocclient.connection;

/**
 * Exceptions specific to Spoc Transport.
 */
public class SpocEndpointException extends Exception {
	  /**
	   * Changing this value breaks deserialization of exceptions serialized before the change.
	   */
	  private static final long serialVersionUID = 2614531678070837416L;

	  /** StatusCode for Spoc Exception  */
	  public enum StatusCode {
	    /** Default StatusCode */
	    NONE, 
	    /** Connection failure */
	    CONNECTION, 
	    /** Bad Request (from HTTP status STATUS_CODE_BAD_REQUEST) */
	    BAD_REQUEST, 
	    /** Invalid or missing shared secret (from HTTP Status STATUS_CODE_FORBIDDEN) */
	    SHARED_SECRET, 
	    /** Failed authentication (from HTTP status UNAUTHORIZED) */
	    AUTHENTICATION, 
	    /** Server error (from HTTP status STATUS_CODE_UNAVAILABLE, STATUS_CODE_NOT_FOUND
	     *  or any other unexpected status)          */
	    SERVER_ERROR
	  }

	  /** Status code of the Exception */
	  private StatusCode statusCode = StatusCode.NONE;

	  /**
	   * SpocEndpointException constructor
	   * @param status Status Code for the SpocEndpointException
	   * @param message Error message
	   */
	  public SpocEndpointException(StatusCode status, String message) {
	    super(message);
	    statusCode = status;
	  }

	  /**
	   * SpocEndpointException constructor
	   * @param status Status Code for the SpocEndpointException
	   * @param message Error message
	   * @param e Cause of the exception
	   */
	  public SpocEndpointException(StatusCode status, String message, Exception e) {
		  // Keeps the cause so the underlying stack trace stays available through getCause.
		  super(message, e);
		  statusCode = status;
	  }

	  /**
	   * Returns the status code
	   * @return StatusCode
	   */
	  public StatusCode getStatusCode() {
	    return statusCode;
	  }


}
