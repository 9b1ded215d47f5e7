package es.upm.dit.eval.moodle.client.http;

/**
 * The HTTP method a ServiceClient sends its requests with.
 */
public enum HttpVerb {
	/**
	 * Each constant's name() is sent as the HTTP method, so a name must be a real method.
	 */
	GET, POST
}
