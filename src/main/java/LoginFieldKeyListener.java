import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Enables the submit button once the login field is not empty and the tests have reached the
 * last one, the same rule TestProgressListener applies when the last test starts.
 */
class LoginFieldKeyListener extends KeyAdapter {

	@Override
	public void keyReleased(KeyEvent e) {
		// Checked on every key release, so emptying the field disables the button again, and
		// typing does nothing until testsFinished is set.
		EntregaMain.submitButton.setEnabled(EntregaMain.loginField.getText().length()>0 && EntregaMain.testsFinished);
	}
}
