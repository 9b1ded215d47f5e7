package es.upm.dit.eval.moodle.client.ws.api;

import java.util.Map;

import org.json.JSONObject;

/**
 * Signs in to a Moodle site through its login/token.php.
 */
public final class MoodleLogin {

	private MoodleLogin() {
	}

	/**
	 * @param siteUrl the site's root, ending with a slash
	 * @return the web-service token of the user, with which MoodleSite.connect finds the site
	 * @throws MoodleResponseException when Moodle refuses the login
	 */
	public static String login(String user, String password, String siteUrl) {
		Object answer = MoodleSite.postForm(siteUrl + "login/token.php",
				Map.of("username", user, "password", password, "service", "moodle_mobile_app"));
		// getString throws JSONException when there is no token field. Moodle's own error answers
		// were already thrown as MoodleResponseException in post.
		String token = ((JSONObject) answer).getString("token");
		// Registered so MoodleSite.connect can find the site for this token. The same token again
		// replaces its entry.
		MoodleSite.SITES.put(token, new MoodleSite(siteUrl));
		return token;
	}
}
