/*
 * Advances the submission progress bar at each test start, and enables Entregar once the last test
 * starts and a login is typed.
 */
import org.junit.runner.Description;
import org.junit.runner.Request;
import org.junit.runner.notification.RunListener;

class TestProgressListener extends RunListener{

	private final Request request;
	
	TestProgressListener(Request r){
		this.request=r;
	}
	
	@Override
	public void testStarted(Description description) {
		// With 7 tests, the 7th start sees the value 6, and 6+1>=7 sets the flag.
		EntregaMain.testsFinished=EntregaMain.progressBar.getValue()+1>=request.getRunner().testCount();
		EntregaMain.progressBar.setValue(EntregaMain.progressBar.getValue()+1);
		EntregaMain.submitButton.setEnabled(EntregaMain.loginField.getText()!=null && EntregaMain.loginField.getText().length()>0 && EntregaMain.testsFinished);
	}
	
	
}
