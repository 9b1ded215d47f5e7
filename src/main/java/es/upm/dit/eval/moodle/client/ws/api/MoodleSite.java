package es.upm.dit.eval.moodle.client.ws.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import es.upm.dit.eval.moodle.client.http.HttpVerb;
import es.upm.dit.eval.moodle.client.http.ServiceClient;

/**
 * A Moodle site, reached through its REST web service with a user's token.
 */
public final class MoodleSite {

	/** The site on which each token was issued by MoodleLogin. */
	static final Map<String, MoodleSite> SITES = new ConcurrentHashMap<>();
	/**
	 * One client shared by every site, so every request goes out as POST, whether it is a form or
	 * multipart.
	 */
	private static final ServiceClient CLIENT = ServiceClient.builder().method(HttpVerb.POST).build();

	final String url;

	MoodleSite(String url) {
		this.url = url;
	}

	/**
	 * Only tokens returned by MoodleLogin.login in this JVM are found. Any other token throws
	 * MoodleRequestException.
	 */
	public static MoodleSite connect(String token) {
		MoodleSite site = SITES.get(token);
		if (site == null)
			throw new MoodleRequestException("No se ha iniciado sesión en moodle con ese token", null);
		return site;
	}

	/**
	 * @return the course with that id and its assignments, or null when the site has no such course
	 */
	public MoodleCourse findCourse(String courseId, String token) {
		// This asks for one course, but the answer may list none, so the loop still matches the
		// id.
		JSONObject answer = (JSONObject) call(token, "mod_assign_get_assignments", Map.of("courseids[0]", courseId));
		for (Object course : answer.getJSONArray("courses")) {
			JSONObject c = (JSONObject) course;
			if (String.valueOf(c.get("id")).equals(courseId))
				return new MoodleCourse(this, c.getJSONArray("assignments"));
		}
		return null;
	}

	/** Calls a function of the REST web service; its answer is a JSONObject or a JSONArray. */
	Object call(String token, String function, Map<String, String> params) {
		// The copy keeps the caller's order and leaves params unchanged. The three web-service
		// fields go last and replace any entries with the same name.
		Map<String, String> all = new LinkedHashMap<>(params);
		all.put("wstoken", token);
		all.put("wsfunction", function);
		all.put("moodlewsrestformat", "json");
		return postForm(url + "webservice/rest/server.php", all);
	}

	/** Posts the fields form-encoded; answers as post does. */
	static Object postForm(String url, Map<String, String> fields) {
		StringJoiner body = new StringJoiner("&");
		// Keys and values are both encoded. With UTF-8, "a b" becomes "a+b", as a form body
		// expects.
		fields.forEach((k, v) -> body.add(URLEncoder.encode(k, UTF_8) + "=" + URLEncoder.encode(v, UTF_8)));
		return post(url, "application/x-www-form-urlencoded", body.toString().getBytes(UTF_8));
	}

	/**
	 * @throws MoodleResponseException when Moodle answers with an error
	 */
	static Object post(String url, String contentType, byte[] body) {
		String text = CLIENT.execute(CLIENT.newRequest(url, contentType, body)).body();
		Object answer;
		try {
			// nextValue reads only the first JSON value. A bare string or number is refused as an
			// invalid answer.
			answer = new JSONTokener(text).nextValue();
			if (!(answer instanceof JSONObject || answer instanceof JSONArray))
				throw new JSONException("Se esperaba un objeto o una lista JSON");
		} catch (JSONException e) {
			throw new MoodleRequestException("Respuesta no válida de " + url + ": " + text, e);
		}
		// Errors are read from the JSON body. The HTTP status is never checked. A REST failure
		// carries an exception field, and other failures carry an error field.
		if (answer instanceof JSONObject) {
			JSONObject o = (JSONObject) answer;
			if (o.has("exception"))
				throw new MoodleResponseException(o.optString("message", o.optString("errorcode")));
			if (o.has("error"))
				throw new MoodleResponseException(o.getString("error"));
		}
		return answer;
	}
}
