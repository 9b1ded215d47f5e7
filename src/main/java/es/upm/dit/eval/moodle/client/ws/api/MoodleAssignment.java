package es.upm.dit.eval.moodle.client.ws.api;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;

/**
 * An assignment of a Moodle course, to which a user submits a file.
 */
public final class MoodleAssignment {

	private final MoodleSite site;
	private final String id;

	MoodleAssignment(MoodleSite site, String id) {
		this.site = site;
		this.id = id;
	}

	/**
	 * Uploads the file to the user's draft area, then saves the draft as the user's submission.
	 * @param filename the name the file gets in Moodle
	 * @param path the file on disk
	 */
	public Submission submitFile(String token, String filename, String path) {
		// The boundary must not occur inside the file's bytes; nanoTime makes it differ from call
		// to call.
		String boundary = "entrega" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			// Map.of has no fixed order, so these parts may go out in any order. Multipart allows
			// that.
			for (Map.Entry<String, String> field : Map.of("token", token, "filearea", "draft", "itemid", "0").entrySet())
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
						+ field.getValue() + "\r\n").getBytes(UTF_8));
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file_1\"; filename=\"" + filename
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
			// The whole file is read into memory before the request is sent.
			body.write(Files.readAllBytes(Path.of(path)));
			// A CRLF ends the file content, then the boundary followed by "--" closes the body.
			body.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
		} catch (IOException e) {
			throw new MoodleRequestException("No se puede leer " + path + ": " + e, e);
		}
		JSONArray uploaded = (JSONArray) MoodleSite.post(site.url + "webservice/upload.php",
				"multipart/form-data; boundary=" + boundary, body.toByteArray());
		// The itemid of the first uploaded entry names the draft area that the save call below
		// turns into the submission. The upload must come first. String.valueOf takes it whether
		// JSON gives a number or a string.
		String itemId = String.valueOf(uploaded.getJSONObject(0).get("itemid"));
		JSONArray warnings = (JSONArray) site.call(token, "mod_assign_save_submission",
				Map.of("assignmentid", id, "plugindata[files_filemanager]", itemId));
		// Moodle answers a save with a list of warnings; an empty list means it was saved.
		return new Submission(warnings);
	}

	/**
	 * Moodle's answer to a saved submission: the warnings it raised.
	 */
	public static final class Submission {
		private final JSONArray warnings;

		Submission(JSONArray warnings) {
			this.warnings = warnings;
		}

		/** True when Moodle saved the submission with no warning. */
		public boolean isSuccessful() {
			return warnings.isEmpty();
		}
	}
}
