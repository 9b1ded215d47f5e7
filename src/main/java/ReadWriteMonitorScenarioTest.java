/*
 * JUnit 4 tests that drive the student's RW_Monitor in three ways. Single-thread sequences check
 * the reader and writer counts, an exception is expected when a close has no matching open, and
 * conflicting opens must block a second thread. setUp gives each test a new monitor. The blocking
 * tests pass this instance to a Runnable that reads its monitor field from another thread, and
 * they pass when that thread is still alive after half a second. checkClassesLoad is a static
 * pre-check, called by EntregaMain before the tests, that reports the first student class that
 * cannot be loaded or lacks the expected methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.upm.dit.adsw.ej3.Apple;
import es.upm.dit.adsw.ej3.AppleGenerator;
import es.upm.dit.adsw.ej3.AppleListMonitor;
import es.upm.dit.adsw.ej3.Ball;
import es.upm.dit.adsw.ej3.BallGenerator;
import es.upm.dit.adsw.ej3.Game;
import es.upm.dit.adsw.ej3.Nap;
import es.upm.dit.adsw.ej3.Play;
import es.upm.dit.adsw.ej3.Puntuacion;
import es.upm.dit.adsw.ej3.RW_Monitor;
import es.upm.dit.adsw.ej3.RW_MonitorTest;
import es.upm.dit.adsw.ej3.RW_Monitor_0;
import es.upm.dit.adsw.ej3.Screen;
import es.upm.dit.adsw.ej3.Serpent;
import es.upm.dit.adsw.ej3.StressTest1;
import es.upm.dit.adsw.ej3.StressTest2;
import es.upm.dit.adsw.ej3.TouchPadListener1;
import es.upm.dit.adsw.ej3.TouchPadListener2;
import es.upm.dit.adsw.ej3.XY;

import org.junit.Before;
import org.junit.Test;

/**
 *  Evaluation tests for the student's RW_Monitor implementation.
 */
public final class ReadWriteMonitorScenarioTest {

    /**
     * Declared as RW_Monitor_0 but given a RW_Monitor, so RW_Monitor must be assignable to it; it
     * is package-private so the Runnable classes can read it.
     */
    RW_Monitor_0 monitor;
    @Before
    public void setUp(){
    	// A new monitor for each test keeps one test's counts out of the next, so every test
    	// starts from 0 readers and 0 writers.
    	monitor = new RW_Monitor();
    }
    
    @Test
    public void testConcurrentReaders(){
    	
    	// Two readers may be inside at once: the reader count goes 0, 1, 2, 1, 0 while the writer
    	// count stays 0.
    	assertEquals(0, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());
    	
    	monitor.openReading();
    	assertEquals(1, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());
    	
    	monitor.openReading();
    	assertEquals(2, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn()); 	
    	
    	monitor.closeReading();
    	assertEquals(1, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());

    	monitor.closeReading();
    	assertEquals(0, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());
    }
    
    @Test
    public void testSingleWriter(){
    	
    	assertEquals(0, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());
    	
    	// A single writer: the writer count goes 0, 1, 0 while the reader count stays 0.
    	monitor.openWriting();
    	assertEquals(0, monitor.getNReadersIn());
    	assertEquals(1, monitor.getNWritersIn());
    	
    	monitor.closeWriting();
    	assertEquals(0, monitor.getNReadersIn());
    	assertEquals(0, monitor.getNWritersIn());
    }
    
    /**
     * Passes only if closeWriting throws an Exception, or a subclass of it, while a reader rather
     * than a writer is inside; returning normally or throwing an Error fails the test.
     */
    @Test(expected = Exception.class)
    public void testCloseWritingWithoutWriter(){
    	monitor.openReading();
    	monitor.closeWriting();
    }
    
    /**
     * Mirror of the previous test: closeReading while only a writer is inside must throw an
     * Exception.
     */
    @Test(expected = Exception.class)
    public void testCloseReadingWithoutReader(){
    	monitor.openWriting();
    	monitor.closeReading();
    }
    
    @Test
    public void testReadingThenWritingBlocks() throws InterruptedException {
    	Runnable runnable = new ReadThenWriteRunnable(this);
    	runAndCheckBlocked(runnable);
    }
    
    @Test
    public void testWritingThenReadingBlocks() throws InterruptedException {
    	Runnable runnable = new WriteThenReadRunnable(this);
    	runAndCheckBlocked(runnable);
    }
    
    @Test
    public void testWritingThenWritingBlocks() throws InterruptedException {
    	Runnable runnable = new WriteThenWriteRunnable(this);
    	runAndCheckBlocked(runnable);
    }
    
	
	/**
	 * If the second open returns, fail throws in the worker and the thread ends, so isAlive is
	 * false and the assertion fails; a thread still alive after 500 ms counts as blocked.
	 */
	private void runAndCheckBlocked(Runnable runnable) throws InterruptedException {
		Thread thread = new Thread(runnable);
    	thread.start();
    	
		Thread.sleep(500);
    	assertTrue(thread.isAlive());
	}

    /**
     * Returns null when every listed class loads and the checked methods exist. Otherwise it
     * returns the message for the first failure in the order below, so each run reports one
     * problem.
     */
    public static String checkClassesLoad(){
    	String error=null;
		try {
			// Naming the class literal inside each try means a class that cannot be resolved
			// throws an Error there, which catch Throwable turns into that class's message.
			Apple.class.getClassLoader().loadClass(Apple.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Apple.";
			return error;
		}
		

		try {
			
			AppleGenerator.class.getClassLoader().loadClass(AppleGenerator.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase AppleGenerator.";
			return error;
		}
		
		
		try {
			AppleListMonitor.class.getClassLoader().loadClass(AppleListMonitor.class.getCanonicalName());
			//Comprobamos algunos identificadores.
			AppleListMonitor.class.getMethod("add", Apple.class);
			AppleListMonitor.class.getMethod("getCloseApple", XY.class, XY.class);
			AppleListMonitor.class.getMethod("hitCloseApple", XY.class, XY.class);
			AppleListMonitor.class.getMethod("remove", Apple.class);
			
		}catch(Throwable e){
			error = "Error al cargar la clase AppleListMonitor.";
			return error;
		}
		

		try {
			Ball.class.getClassLoader().loadClass(Ball.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Ball.";
			return error;
		}
		

		try {
			BallGenerator.class.getClassLoader().loadClass(BallGenerator.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase BallGenerator.";
			return error;
		}
		

		try {
			Game.class.getClassLoader().loadClass(Game.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Game.";
			return error;
		}
		

		try {
			Nap.class.getClassLoader().loadClass(Nap.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Nap.";
			return error;
		}
		

		try {
			Play.class.getClassLoader().loadClass(Play.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Play.";
			return error;
		}
		

		try {
			Puntuacion.class.getClassLoader().loadClass(Puntuacion.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Puntuacion.";
			return error;
		}
		

		try {
			RW_Monitor_0.class.getClassLoader().loadClass(RW_Monitor_0.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase RW_Monitor_0.";
			return error;
		}
		

		try {
			RW_Monitor.class.getClassLoader().loadClass(RW_Monitor.class.getCanonicalName());
			//Comprobamos algunos identificadores.
			RW_Monitor.class.getMethod("openReading");
			RW_Monitor.class.getMethod("closeReading");			
			RW_Monitor.class.getMethod("openWriting");
			RW_Monitor.class.getMethod("closeWriting");
			RW_Monitor.class.getMethod("getNReadersIn");
			RW_Monitor.class.getMethod("getNWritersIn");			
						
		}catch(Throwable e){
			error = "Error al cargar la clase RW_Monitor.";
			return error;
		}
		

		try {
			RW_MonitorTest.class.getClassLoader().loadClass(RW_MonitorTest.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase RW_MonitorTest.";
			return error;
		}
		

		try {
			Screen.class.getClassLoader().loadClass(Screen.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Screen.";
			return error;
		}
		

		try {
			Serpent.class.getClassLoader().loadClass(Serpent.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase Serpent.";
			return error;
		}
		

		try {
			StressTest1.class.getClassLoader().loadClass(StressTest1.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase StressTest1.";
			return error;
		}
		

		try {
			StressTest2.class.getClassLoader().loadClass(StressTest2.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase StressTest2.";
			return error;
		}
		

		try {
			TouchPadListener1.class.getClassLoader().loadClass(TouchPadListener1.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase TouchPadListener1.";
			return error;
		}
		

		try {
			TouchPadListener2.class.getClassLoader().loadClass(TouchPadListener2.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase TouchPadListener2.";
			return error;
		}
		

		try {
			XY.class.getClassLoader().loadClass(XY.class.getCanonicalName());
		}catch(Throwable e){
			error = "Error al cargar la clase XY.";
			return error;
		}
		

		// Reached only when every check passed, with error still null.
		return error;

		
		
    }
    
}
