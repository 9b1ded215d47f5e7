package es.upm.dit.eval.moodle.client.ws.api;

/**
 * Moodle answered with an error; the message is Moodle's.
 */
public class MoodleResponseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the message, errorcode or error field of Moodle's JSON answer.
	 */
	public MoodleResponseException(String message) {
		super(message);
	}
}
