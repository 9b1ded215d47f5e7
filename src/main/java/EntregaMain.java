/*
 * Builds a zip of the project's src folder, runs the read/write monitor evaluation tests, uploads
 * the zip to a Moodle assignment, and shows a Swing login window while this happens. main first
 * exits if a JDWP agent is among the JVM arguments and loads the course and assignment ids. It
 * then opens the window and, in order, checks the remote services, checks that the student classes
 * load, builds the zip and runs the tests. A failure in any of those steps prints a message and
 * exits with -1. Static fields hold the progress bar, the button and the login field, which
 * TestProgressListener shares. When Entregar is pressed, the login handler logs in and uploads,
 * waits on testsStored for main to finish the tests, then prints an indicative grade and the
 * failure feedback to the console.
 */
import es.upm.dit.eval.moodle.client.http.HttpVerb;
import es.upm.dit.eval.moodle.client.http.ServiceClient;
import es.upm.dit.eval.moodle.client.ws.api.MoodleAssignment;
import es.upm.dit.eval.moodle.client.ws.api.MoodleCourse;
import es.upm.dit.eval.moodle.client.ws.api.MoodleResponseException;
import es.upm.dit.eval.moodle.client.ws.api.MoodleRequestException;
import es.upm.dit.eval.moodle.client.ws.api.MoodleLogin;
import es.upm.dit.eval.moodle.client.ws.api.MoodleSite;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.json.JSONObject;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class EntregaMain {

	/**
	 * Read by uploadSubmission; both ids come from the course= and assignment= lines of
	 * course.properties and stay null if those lines are absent.
	 */
	private static String courseId; 
	private static String assignmentId; 
	/**
	 * Shared with TestProgressListener, which adds one per started test; runTests sets its maximum
	 * to the test count.
	 */
	static JProgressBar progressBar;
	private static JLabel statusLabel;
	/**
	 * Starts disabled; TestProgressListener enables it only once the last test has started and
	 * loginField holds text.
	 */
	static JButton submitButton;
	static JTextField loginField;
	/**
	 * Written by TestProgressListener; it turns true when the last test starts.
	 */
	static boolean testsFinished=false;
	private static String feedbackMessage;
	public static boolean testsRunning=false;
	private static final String ZIP_FILE_NAME = "entrega.zip" ;
	/**
	 * Can be overridden with -Dmoodle.eval.url; checkMoodleConnection appends "version" directly,
	 * so an override must keep the trailing slash.
	 */
	private static final String MOODLE_EVAL_URL= System.getProperty("moodle.eval.url", "https://grading.example/moodle/v1/moodleeval/");
	/**
	 * Can be overridden with -Dmoodle.url; used both for the HEAD reachability check and, with a
	 * path appended, as the login endpoint.
	 */
	private static final String MOODLE_URL= System.getProperty("moodle.url", "https://moodle.upm.es");
	
	/**
	 * Set by buildSubmissionZip, which runs before any test starts, so it is set before Entregar
	 * can be enabled; the login handler uploads it by absolute path.
	 */
	private static File entregaZip=null;

	/**
	 * Stored by runTests and read by computeGrade; it stays null until junit.run returns.
	 */
	private static Result testResult;
	// Released once main has stored testResult and feedbackMessage.
	private static final CountDownLatch testsStored=new CountDownLatch(1);


    /**
     * Closing the frame exits the JVM; main returns after the tests while the visible frame keeps
     * the process running.
     */
    private static void showLoginFrame(final LoginListener r){
    	JFrame loginFrame=new JFrame("Entrega de práctica");
    	loginFrame.setSize(420,240);
    	loginFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    JPanel loginPanel=new JPanel();
	    loginFrame.add(loginPanel);
   		buildLoginPanel(loginPanel, r);
   	 	loginFrame.toFront();
   	 	loginFrame.setVisible(true);
    }
    
	private static void buildLoginPanel(JPanel loginPanel, LoginListener r){
		// With a null layout, every component is placed by the absolute setBounds rectangles
		// below.
		loginPanel.setLayout(null);
	
		JLabel userLabel=new JLabel("Login de UPM Moodle");
		userLabel.setBounds(10, 10, 200, 25);
		loginPanel.add(userLabel);

		loginField=new JTextField(20);
		loginField.setBounds(200,10, 200,25);
		loginField.addKeyListener(new LoginFieldKeyListener());
		loginPanel.add(loginField);
		
		JLabel passwordLabel=new JLabel("Password de UPM Moodle");
		passwordLabel.setBounds(10, 40, 200, 25);
		loginPanel.add(passwordLabel);
		
		JPasswordField passwordText=new JPasswordField(20);
		passwordText.setBounds(200,40, 200,25);
		loginPanel.add(passwordText);
		
		JLabel consoleLabel=new JLabel("Los resultados de la entrega aparecerán en la consola.");
		consoleLabel.setBounds(10, 70, 400, 25);
		loginPanel.add(consoleLabel);
	
		submitButton=new JButton("Entregar");
		submitButton.setBounds(10, 110, 100, 25);
		submitButton.setEnabled(false);
		// Runs on the event thread, so loginDone blocks the window until login, upload, the wait
		// and the report are done; the process exits as soon as it returns.
		ActionListener submitListener = (ActionEvent e) -> {             
			r.loginDone(loginField.getText(), new String(passwordText.getPassword()), courseId, assignmentId);
			System.exit(-1);
		};
		submitButton.addActionListener(submitListener);
		loginPanel.add(submitButton);
		
		JButton cancelButton=new JButton("Cancelar");
		cancelButton.setBounds(200, 110, 100, 25); 
		cancelButton.addActionListener(( ActionEvent e) -> { 
			System.exit(-1); 
		});
		loginPanel.add(cancelButton);
		
		statusLabel=new JLabel("");
		statusLabel.setBounds(10,145, 200,25);
		loginPanel.add(statusLabel);
		
		// runTests later replaces the maximum of 10 with the number of tests in the request.
		progressBar = new JProgressBar(0,10);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setBounds(200,150, 200,20);
		loginPanel.add(progressBar);
	}
	
	/**
	 * This method loads all files and subfolder in the srcFolder
	 * into a zip file. All filenames added to the zip
	 * are relative to the parent folder of srcFolder
	 * @param zipFile File where the zip will be saved
	 * @param srcFolder Folder to be saved in the zip
	 * @throws IOException if an I/O error is detected
	 */
	private static void zipDirectory(File zipFile, File srcFolder) throws IOException {

		System.out.println("--- buildzip "+zipFile.getPath()+" - "+srcFolder.getPath());
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		// Entry names are relative to the parent of srcFolder, so they begin with the folder's own
		// name; a folder with no parent serves as its own base.
		File baseFolder=srcFolder.getParentFile();
		if (baseFolder==null) baseFolder=srcFolder;

		addFilesToZip(srcFolder, zip,baseFolder);
		zip.close();
	}

	private static void addFilesToZip(File srcFile, ZipOutputStream zip, File baseFolder)
			throws IOException {
		// Only regular files become entries and directories are descended into, so an empty
		// directory leaves no entry in the zip.
		File[] files=srcFile.listFiles();
		byte[] buffer=new byte[1024];
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isDirectory()) {
				// With base /p and file /p/src/a/B.java, relativize gives src/a/B.java, written
				// with forward slashes whatever the platform separator is.
				String path=baseFolder.toURI().relativize(files[i].toURI()).getPath();
				FileInputStream fin=new FileInputStream(files[i].getAbsolutePath());
				System.out.println(" Adding: " + files[i].getAbsolutePath());
				zip.putNextEntry(new ZipEntry(path));
				int length;
				// read returns -1 at end of file, which ends the copy; each pass writes only the
				// bytes actually read into the 1024-byte buffer.
				while ((length = fin.read(buffer)) > 0) {
					zip.write(buffer, 0, length);
				}
				zip.closeEntry();
				fin.close();
			} else {
				addFilesToZip(files[i], zip, baseFolder);
			}
		}
	}
	
	/**
	 * Uploads the zip file with the submission to the Moodle assignment
	 * identified by <code>courseId</code> and <code>assignmentId</code>.
	 * @param filename Name of the zipfile that is uploaded
	 * @param path Path to the zipfile that is uploaded
	 * @param token Moodle token of the logged in user
	 */
	private static void uploadSubmission(String filename, String path, String token) 
			{
		try {
			// The course is found by courseId, then the assignment inside it. A missing course, a
			// missing assignment or an unsuccessful submit each throws a RuntimeException whose
			// message the login handler prints before exiting.
			final MoodleCourse course = MoodleSite.connect(token).findCourse(courseId, token);
			if (course==null) throw new RuntimeException("No se encuentra el curso en moodle");
			final MoodleAssignment assignment = course.findAssignment(assignmentId);
			if (assignment==null) throw new RuntimeException("No se encuentra la entrega ("+assignmentId+") en moodle");
			boolean result = assignment.submitFile(token, filename, path).isSuccessful();
			if (!result) throw new RuntimeException("Error al guardar el fichero zip "+path+" de la práctica "+assignmentId+" en moodle");
		} catch (MoodleRequestException e) {
			throw e;
		} catch (MoodleResponseException e) {
			throw e;
		}
	}

	
	public final static void main(String[] args) {
		//Comprobamos si la JVM se está ejecutando en modo depuración
		String jvmArgs=ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
		// List.toString wraps the arguments in brackets, so index 0 is always '[' and a match
		// anywhere in the list gives an index of 1 or more.
		if (jvmArgs.indexOf("-agentlib:jdwp")>0) {
			System.err.println("La entrega de prácticas no se debe ejecutar en modo de depuración");
			System.exit(-1);
		}
		// Loaded before the window opens, so a broken configuration exits before anything else is
		// shown.
		loadCourseProperties();
		/*
		 * Creamos el panel de login de moodle.
		 * Cuando se pulsa "Entregar", se lanza este LoginListener que:
		 * 	-Sube a moodle el zip de la entrega.
		 * 	-Muestra la nota orientativa.
		 * 	-Muestra indicaciones sobre los fallos encontrados en las pruebas.
		 */
		showLoginFrame((final String user, final String password, String courseId, String assignmentId) -> {
	    	// The handler blocks the event thread during login and upload, so the label is painted
	    	// at once instead of after the handler returns.
	    	statusLabel.setText("Subiendo zip a moodle");
	    	progressBar.setIndeterminate(true);
	    	statusLabel.paintImmediately(statusLabel.getVisibleRect());
	    	Throwable error=null;
	    	try {
	    		// The token from this login authorises both the site lookup and the file
	    		// submission.
	    		String token = MoodleLogin.login(user, password, MOODLE_URL+"/titulaciones/oficiales/");
				// The upload happens before the wait, so the zip is submitted whatever the test
				// results turn out to be.
				uploadSubmission(ZIP_FILE_NAME, entregaZip.getAbsolutePath(), token);
				// Entregar is enabled when the last test starts; the grade needs its results.
				testsStored.await();
			} catch (Throwable e) {
				// Any failure in the login, the upload or the wait, including the Moodle request
				// and response exceptions, leads to exit -1 before a grade is shown.
				error=e;
			}
	    	if (error!=null) {
	    		System.err.println("Error al actualizar la entrega en moodle. "+error.getMessage());
				System.exit(-1);
	    	}
	    	// Reached only after testsStored was released, so main has already stored testResult
	    	// and feedbackMessage.
	    	String calificacion=computeGrade();
			try {
				//Log on system output
				System.out.println("Nota orientativa: "+calificacion);
				System.out.println("Esta calificación se refiere sólo a la compilación y pruebas básicas del programa.");
				System.out.println("La evaluación de la entrega se realizará cuando acabe el plazo de entrega de la práctica.");
				System.out.println("Al refrescar en eclipse el proyecto de esta entrega, aparecerá el fichero entrega.zip que se ha subido a moodle");
				System.out.println("Esta herramienta de entrega de prácticas está en pruebas.");
				System.out.println();
				
				// runTests adds text for each failure or for a run it could not evaluate, so an
				// empty string means no test failed.
				if (feedbackMessage.length()>0) {
					System.out.println("Se han encontrado fallos en la ejecución.\n"
							+ "El alumno debe encontrar esos fallos depurando la práctica. Estas son algunas indicaciones:");
					System.out.println(feedbackMessage);
				}
					
				
			} catch (Throwable e) {
				//Los errores al mostrar los resultados se ignoran
			}
		});
		// These steps run after the window is shown, and each exits with -1 on failure;
		// testsStored is therefore released only once the tests have run.
		checkMoodleConnection();
		checkStudentClasses();
		buildSubmissionZip();
		feedbackMessage = runTests();
		// Releases the handler waiting in testsStored.await; if Entregar is pressed after this
		// point, the await returns at once because the count is already zero.
		testsStored.countDown();
		
    	statusLabel.setText("Esperando login y passwd");
    	progressBar.setIndeterminate(true);
	}


	private static void loadCourseProperties() {
		try{
			// The resource name is resolved relative to this class's package; EntregaMain has no
			// package, so the file sits at the classpath root.
			InputStream inputStream = EntregaMain.class.getResourceAsStream("course.properties");
			Scanner scanner = new Scanner(inputStream);
			while (scanner.hasNextLine()){
				String line = scanner.nextLine();
				// 7 and 11 are the lengths of "course=" and "assignment=", so each value is the
				// rest of the line; a repeated key keeps its last value.
				if (line.startsWith("course="))
					EntregaMain.courseId = line.substring(7);
				if (line.startsWith("assignment="))
					EntregaMain.assignmentId = line.substring(11);
			}
			scanner.close();

		}catch(Throwable e){
			System.err.println("Error al cargar parámetros de configuración."
					+ "La práctica no se ha importado correctamente.");
			System.exit(-1);
		}
		
	}


	private static void checkMoodleConnection() {
		try {
			statusLabel.setText("Probando servicios");
			progressBar.setIndeterminate(true);
			
			ServiceClient c = ServiceClient.builder().method(HttpVerb.GET).build();
			// The body must be JSON holding a string Version; a parse failure or a missing key
			// throws and reaches the catch below.
			String s=c.execute(c.newRequest(MOODLE_EVAL_URL+"version")).body();
			new JSONObject(s).getString("Version");
			
		    URL url = new URL(MOODLE_URL);
		    HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		    huc.setConnectTimeout(5000);
		    huc.setReadTimeout(5000); 
		    // HEAD fetches only the status and headers; both 5000 ms timeouts make an unreachable
		    // server fail instead of hang.
		    huc.setRequestMethod("HEAD");
		    int responseCode = huc.getResponseCode();
		    // Any 2xx or 3xx status counts as available: 302 passes, while 404 or 503 throws.
		    boolean good=200 <= responseCode && responseCode <= 399;
			if (!good) {
				throw new RuntimeException("El servidor de moodle.upm.es no está disponible");
			}

			
		} catch (Throwable e) {
			System.err.println(
					"Error al intentar acceder al servidor moodle."+
					"La práctica sólo se puede entregar con acceso a internet."+ e.getMessage());
			System.exit(-1);
		}
	}


	private static void checkStudentClasses() {
		/*
		 * Comprobamos que las clases que tiene el alumno para realizar
		 * la práctica están bien construidas y son accesibles.
		 * (y que están en el class path)
		 */
		String error=null;
		try{
			loadCourseProperties();
			// Returns the message for the first class that fails to load or lacks a required
			// method, or null when all of them pass.
			error = ReadWriteMonitorScenarioTest.checkClassesLoad();
			if (error!=null) throw new Exception(error);
			//Comprobamos que la librería JUnit es accesible
			JUnitCore.class.getMethods();
			
		}catch(Throwable e){
			System.err.println("Error en el acceso a JUnit o en el "
					+ "acceso a las clases del alumno."
					+ "\nLa práctica no está correctamente importada, o tiene errores de compilación, "
					+ "\no los identificadores no se ajustan al enunciado."
					+ (error!=null?error:""));
			System.exit(-1);
		}
	}


	private static void buildSubmissionZip() {
		try {
			statusLabel.setText("Creando zip");
			progressBar.setIndeterminate(true);
			/*
			 * Obtenemos la ruta de la carpeta actual de ejecuccion.
			 * Esta ruta deberá ser la carpeta raíz del proyecto de la práctica..
			 */
			String currentFolder = System.getProperty("user.dir");
			File srcFile=new File(currentFolder+File.separator+"src");
			if (!srcFile.exists() )
				throw new RuntimeException("No se encuentra la carpeta src: "+srcFile.getAbsolutePath());
			/* 
			 * Buscamos el archivo zip de la entrega. Si existe lo borramos
			 */
			entregaZip=new File(currentFolder+File.separator+ZIP_FILE_NAME);
			// exists() is tested before delete() so a first run, with no old zip, does not fail; a
			// zip that cannot be deleted stops the submission.
			if (entregaZip.exists() && !entregaZip.delete()){
				throw new RuntimeException("No se puede borrar la versión antigua de la entrega: "+entregaZip.getAbsolutePath());
			}
			
			zipDirectory(entregaZip, srcFile);
			
		}catch(Throwable e){
			System.err.println("Error al construir el zip de la entrega: "+ e.getMessage());
			System.exit(-1);
		}
	}
	
	
	private static String runTests() {
		testsRunning=true;
		String feedbackMensaje="";
		statusLabel.setText("Ejecutando pruebas");
		progressBar.setIndeterminate(false);

		try {
			/*
			 * Ejecutamos el evaluador de la entrega sobre la clase del alumno.
			 */
			final JUnitCore junit = new JUnitCore();
			Request testRequest = Request.aClass(ReadWriteMonitorScenarioTest.class);
			// The bar runs from 0 to the number of tests in the request, and TestProgressListener
			// adds one per started test.
			progressBar.setMaximum(testRequest.getRunner().testCount());
			junit.addListener(new TestProgressListener(testRequest));
			testResult = junit.run(testRequest);
		}catch(Throwable e){
			System.err.println("Error al cargar el evaluador."
					+"La evaluación no se puede efectuar con errores de compilación, ni si los identificadores y "
					+ "las signaturas de la práctica no se ajustan al enunciado.");
			System.exit(-1);
		}

		// Falls back to a generic message when there is no result, or when every test run failed
		// and the first failure carries no message.
		if (testResult==null || (
				testResult.getFailureCount()==testResult.getRunCount() && 
				testResult.getFailures().get(0).getMessage() == null )) {
			feedbackMensaje = "No se han podido realizar pruebas de su entrega: Compruebe "
								+"que las clases y el paquete tienen nombres correctos "
								+"y que los constructores funcionan de forma correcta";
		}else {
			
		
			for (Failure f: testResult.getFailures()) {
				String mensaje = f.getMessage();
				// A timeout message is replaced by a loop hint. getTestHeader is the display name,
				// such as testWritingThenWritingBlocks(ReadWriteMonitorScenarioTest); the split
				// keeps the text before the first underscore, or the whole header when it has
				// none.
				if (mensaje!=null && mensaje.contains("timed out")) {
					String methodTested = f.getTestHeader().split("_")[0];
					mensaje = "<p>Error detectado al probar el método "+methodTested +
							": Ha excedido el tiempo de prueba. " +
							"Compruebe que no tiene bucles infinitos en su codigo.</p> ";
				}
				// Each failure adds a newline before its message and a period after it, so two
				// failures give "\nfirst.\nsecond.".
				feedbackMensaje += "\n" + mensaje + ".";
			}
		}
		return feedbackMensaje;

	}
	
	private static String incrementDigits(String intString) {
		char[] ch=intString.toCharArray();
		for (int i=0;i<ch.length;i++) {
			if (ch[i]>'9' || ch[i]<'0') continue;
			int c=(int)(ch[i])-(int)('0');
			c=(c+1)%10;
			ch[i]=(char)(c+(int)('0'));
		}
		return new String(ch);
	}


	private static String computeGrade() {
		// The grade is the share of passing tests scaled to 10. With this class's 7 tests: all
		// pass gives 10 (bien); one failure gives 8.57 and two give 7.14 (regular); three give
		// 5.71 (insuficiente).
		double nota = 10.0*(testResult.getRunCount()-testResult.getFailureCount())/testResult.getRunCount();
		if (nota>=9.5) return "bien";
		else if (7<=nota && nota<9.5) return "regular";
		else return "insuficiente";
	}


}
