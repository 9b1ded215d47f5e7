// Stand-in for the Moodle site and the grading service, for trying the tool on this machine.
// It speaks the part of Moodle's web-service protocol the tool uses, for one course with one
// assignment and one user, and keeps each submitted file under submissions/USER/ASSIGNMENT/.
// Run: java stubs/moodle/MoodleStub.java PORT COURSE ASSIGNMENT USER:PASSWORD
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoodleStub {
	static String course, assignment, user, password;
	static final Map<String, String> tokens = new ConcurrentHashMap<>();
	// itemid -> {user, filename, content as ISO-8859-1 text}
	static final Map<String, String[]> drafts = new ConcurrentHashMap<>();
	static int nextItemId = 1000;

	public static void main(String[] args) throws IOException {
		course = args[1];
		assignment = args[2];
		user = args[3].substring(0, args[3].indexOf(':'));
		password = args[3].substring(args[3].indexOf(':') + 1);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", MoodleStub::serve);
		server.start();
		System.out.println("Moodle stand-in on http://localhost:" + args[0]);
	}

	static synchronized void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String answer;
		int status = 200;
		// The root answers an empty body, unlike a Moodle site, whose root serves its front page.
		if (path.equals("/"))
			answer = "";
		else if (path.endsWith("/version"))
			answer = "{\"Version\":\"1.0\"}";
		else if (path.endsWith("/login/token.php"))
			answer = login(form(ex.getRequestURI().getRawQuery() + "&" + body));
		else if (path.endsWith("/webservice/rest/server.php"))
			answer = rest(form(ex.getRequestURI().getRawQuery() + "&" + body));
		else if (path.endsWith("/webservice/upload.php") && type.startsWith("multipart/form-data"))
			answer = upload(multipart(type, body));
		else {
			status = 404;
			answer = "";
		}
		System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + " " + answer);
		byte[] out = ex.getRequestMethod().equals("HEAD") ? new byte[0] : answer.getBytes(UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * The service field is ignored here, whereas Moodle issues a token only for a web service that
	 * exists and is enabled.
	 */
	static String login(Map<String, String> p) {
		if (!user.equals(p.get("username")) || !password.equals(p.get("password")))
			return "{\"error\":\"Invalid login, please try again\",\"errorcode\":\"invalidlogin\"}";
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user);
		return "{\"token\":\"" + token + "\"}";
	}

	static String rest(Map<String, String> p) throws IOException {
		String who = tokens.get(String.valueOf(p.get("wstoken")));
		if (who == null)
			return exception("invalidtoken", "Invalid token - token not found");
		// Only mod_assign_get_assignments and mod_assign_save_submission are answered; every other
		// function, even one Moodle provides, gets the invalidrecord exception.
		switch (String.valueOf(p.get("wsfunction"))) {
		case "mod_assign_get_assignments":
			if (!course.equals(p.get("courseids[0]")))
				return "{\"courses\":[],\"warnings\":[]}";
			// Each assignment carries only id and name, while Moodle's mod_assign_get_assignments
			// answers many more fields for each course and assignment.
			return "{\"courses\":[{\"id\":" + course + ",\"assignments\":[{\"id\":" + assignment
					+ ",\"name\":\"Entrega\"}]}],\"warnings\":[]}";
		case "mod_assign_save_submission":
			String[] draft = drafts.get(String.valueOf(p.get("plugindata[files_filemanager]")));
			if (!assignment.equals(p.get("assignmentid")) || draft == null || !draft[0].equals(who))
				return "[{\"item\":\"assignment\",\"warningcode\":\"couldnotsavesubmission\",\"message\":\"No se pudo guardar la entrega\"}]";
			Path file = Path.of("submissions", who, assignment, draft[1]);
			Files.createDirectories(file.getParent());
			Files.write(file, draft[2].getBytes(ISO_8859_1));
			return "[]";
		default:
			return exception("invalidrecord", "Can't find data record in database table external_functions.");
		}
	}

	static String upload(Map<String, String> p) {
		String who = tokens.get(String.valueOf(p.get("token")));
		if (who == null)
			return "{\"error\":\"Invalid token - token not found\",\"errorcode\":\"invalidtoken\"}";
		if (p.get("filename") == null)
			return "{\"error\":\"No file\",\"errorcode\":\"nofile\"}";
		String itemId = String.valueOf(nextItemId++);
		drafts.put(itemId, new String[] {who, p.get("filename"), p.get("file")});
		return "[{\"component\":\"user\",\"filearea\":\"draft\",\"itemid\":" + itemId + ",\"filepath\":\"/\",\"filename\":\""
				+ p.get("filename").replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]";
	}

	static String exception(String code, String message) {
		return "{\"exception\":\"moodle_exception\",\"errorcode\":\"" + code + "\",\"message\":\"" + message + "\"}";
	}

	/** The fields of a form-encoded text. */
	static Map<String, String> form(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return fields;
	}

	/** The fields of a multipart body; a file part gives "filename" and its content as "file". */
	static Map<String, String> multipart(String type, String body) {
		Map<String, String> fields = new HashMap<>();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (String part : body.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0)
				continue;
			String headers = part.substring(0, headersEnd);
			String content = part.substring(headersEnd + 4, part.lastIndexOf("\r\n"));
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(headers);
			Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (filename.find()) {
				fields.put("filename", filename.group(1));
				fields.put("file", content);
			} else if (name.find()) {
				fields.put(name.group(1), content);
			}
		}
		return fields;
	}
}
