package es.upm.dit.eval.moodle.client.ws.api;

/**
 * A request to Moodle could not be made, or its answer could not be read.
 */
public class MoodleRequestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * cause may be null, as in MoodleSite.connect when no site matches the token.
	 */
	public MoodleRequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
