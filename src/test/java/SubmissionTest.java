/*
 * Runs the submission tool end to end against a MoodleStub process, which is started once per
 * class on a free port. Before each test, the sample project is copied into a fresh folder.
 * runTool then launches SubmitDriver in a separate JVM whose moodle.url and moodle.eval.url point
 * at the stub. Tests check what the tool printed and whether the stub stored the zip under its
 * working folder. The last test calls the Moodle client classes directly in this JVM against the
 * same stub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import es.upm.dit.eval.moodle.client.ws.api.MoodleCourse;
import es.upm.dit.eval.moodle.client.ws.api.MoodleLogin;
import es.upm.dit.eval.moodle.client.ws.api.MoodleResponseException;
import es.upm.dit.eval.moodle.client.ws.api.MoodleSite;

/**
 * The tool run as a student runs it, in its own JVM from a copy of the sample project, against
 * the Moodle stand-in of stubs/moodle.
 */
public class SubmissionTest {

	@ClassRule
	public static TemporaryFolder stubFolder = new TemporaryFolder();
	@Rule
	public TemporaryFolder project = new TemporaryFolder();

	private static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");
	private static final Properties COURSE = new Properties();
	private static Process stub;
	private static String moodleUrl;

	@BeforeClass
	public static void startStub() throws Exception {
		COURSE.load(SubmissionTest.class.getResourceAsStream("/course.properties"));
		int port;
		// Binding port 0 makes the OS choose a free port, which is read and released so the stub
		// can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		moodleUrl = "http://localhost:" + port;
		// Launching java on a .java file runs it in source-file mode, so the stub needs no
		// separate compile. Its working directory is stubFolder, so the log and its submissions
		// folder land there.
		stub = new ProcessBuilder(JAVA.toString(), new File("stubs/moodle/MoodleStub.java").getAbsolutePath(), "" + port,
				COURSE.getProperty("course"), COURSE.getProperty("assignment"), "alumno:secreto")
				.directory(stubFolder.getRoot()).redirectErrorStream(true).redirectOutput(stubFolder.newFile("log")).start();
		// Polls every 100 ms until the stub accepts connections. It rethrows the connect failure
		// on the 302nd attempt (i = 301), after about 30 seconds of sleeping.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void copySampleProject() throws Exception {
		// Relative to the working directory, so tests must run from the folder holding stubs/. The
		// copy keeps the tree under src/, which is why zip entries start with src/.
		Path src = Path.of("stubs/ej3/src");
		try (Stream<Path> files = Files.walk(src)) {
			for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
				Path copy = project.getRoot().toPath().resolve("src").resolve(src.relativize(f));
				Files.createDirectories(copy.getParent());
				Files.copy(f, copy);
			}
		}
	}

	/** Runs the tool in its own JVM from the copy of stubs/ej3 and answers what it printed. */
	private String runTool(String url, String... args) throws Exception {
		// The child gets this JVM's class path, so it finds the tool and SubmitDriver. Extra args
		// go after the system properties, so they can start with JVM options such as -cp or
		// -agentlib before the main class.
		List<String> command = new ArrayList<>(List.of(JAVA.toString(), "-cp", System.getProperty("java.class.path"),
				"-Dmoodle.url=" + url, "-Dmoodle.eval.url=" + url + "/eval/"));
		command.addAll(List.of(args));
		File out = File.createTempFile("out", ".txt", project.getRoot());
		Process tool = new ProcessBuilder(command).directory(project.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		// destroyForcibly runs whether or not the tool ended, so a hung window never outlives the
		// test. The output is read before the assertion so a timeout still shows what was printed.
		boolean ended = tool.waitFor(60, TimeUnit.SECONDS);
		tool.destroyForcibly();
		String printed = Files.readString(out.toPath());
		assertTrue("the tool did not end:\n" + printed, ended);
		return printed;
	}

	private Path stored() {
		// The stub writes to submissions/USER/ASSIGNMENT/FILENAME under its working directory
		// stubFolder. alumno is the user given to the stub at start.
		return stubFolder.getRoot().toPath().resolve(Path.of("submissions", "alumno", COURSE.getProperty("assignment"), "entrega.zip"));
	}

	@Test
	public void submitStoresTheZipAndPrintsTheGrade() throws Exception {
		String printed = runTool(moodleUrl, "SubmitDriver", "submit", "alumno", "secreto");
		assertTrue(printed, printed.contains("Nota orientativa: bien"));
		try (ZipFile zip = new ZipFile(stored().toFile())) {
			assertEquals(19, zip.size());
			assertTrue(zip.stream().map(ZipEntry::getName).allMatch(name -> name.startsWith("src/es/upm/dit/adsw/ej3/")));
		}
		// stubFolder lives for the whole class, so the zip is removed to keep later tests'
		// assertFalse(Files.exists(stored())) from seeing it.
		Files.delete(stored());
	}

	@Test
	public void submitPressedDuringTheLastTestStillPrintsTheGrade() throws Exception {
		// A student's monitor that waits for a reader before refusing closeReading, so the last test
		// of the run takes two seconds.
		Path slow = project.newFolder("slow").toPath();
		Path source = slow.resolve("RW_Monitor.java");
		// Makes closeReading wait up to two seconds before it still throws. The assertion after it
		// fails if the sample's text changed and the replace matched nothing.
		String slowMonitor = Files.readString(Path.of("stubs/ej3/src/es/upm/dit/adsw/ej3/RW_Monitor.java")).replace(
				"throw new IllegalStateException(\"No hay lectores dentro\")",
				"{ try { wait(2000); } catch (InterruptedException e) { } throw new IllegalStateException(\"No hay lectores dentro\"); }");
		assertTrue("the sample's closeReading no longer refuses with that line", slowMonitor.contains("wait(2000)"));
		Files.writeString(source, slowMonitor);
		String classPath = System.getProperty("java.class.path");
		// Compiles only the changed RW_Monitor into slow against the test class path; a result of
		// 0 means javac succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", slow.toString(), source.toString()));
		// slow comes first on this -cp, so its RW_Monitor shadows the sample's class on the normal
		// class path.
		String printed = runTool(moodleUrl, "-cp", slow + File.pathSeparator + classPath, "SubmitDriver", "early", "alumno", "secreto");
		assertTrue(printed, printed.contains("Nota orientativa: bien"));
		Files.delete(stored());
	}

	@Test
	public void wrongPasswordPrintsTheErrorAndStoresNothing() throws Exception {
		String printed = runTool(moodleUrl, "SubmitDriver", "submit", "alumno", "otra");
		assertTrue(printed, printed.contains("Error al actualizar la entrega en moodle. Invalid login"));
		assertFalse(printed.contains("Nota orientativa"));
		assertFalse(Files.exists(stored()));
	}

	@Test
	public void cancelEndsWithoutSubmitting() throws Exception {
		String printed = runTool(moodleUrl, "SubmitDriver", "cancel");
		assertFalse(printed, printed.contains("Nota orientativa") || printed.contains("Error"));
		assertFalse(Files.exists(stored()));
	}

	@Test
	public void refusesToRunWithoutServicesOrUnderADebugger() throws Exception {
		// The stub is not listening on port 1, so the tool cannot reach its services.
		String printed = runTool("http://localhost:1", "SubmitDriver", "cancel");
		assertTrue(printed, printed.contains("Error al intentar acceder al servidor moodle."));
		// Port 0 lets the debug agent take any free port, and suspend=n keeps the JVM from waiting
		// for a debugger to attach.
		printed = runTool(moodleUrl, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=localhost:0", "SubmitDriver", "cancel");
		assertTrue(printed, printed.contains("La entrega de prácticas no se debe ejecutar en modo de depuración"));
	}

	@Test
	public void clientAnswersNullForWhatTheSiteLacksAndRaisesMoodleErrors() {
		String token = MoodleLogin.login("alumno", "secreto", moodleUrl + "/");
		MoodleSite site = MoodleSite.connect(token);
		// The stub answers an empty courses list for any course but its own, so findCourse gives
		// null. With a bad token, the stub's exception answer becomes MoodleResponseException in
		// post.
		assertNull(site.findCourse("1", token));
		MoodleCourse course = site.findCourse(COURSE.getProperty("course"), token);
		assertNull(course.findAssignment("1"));
		assertThrows(MoodleResponseException.class, () -> site.findCourse(COURSE.getProperty("course"), "bad"));
	}
}
