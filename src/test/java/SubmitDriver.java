import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Starts the tool and works its window as a student does: "submit LOGIN PASSWORD" types both and
 * presses Entregar, "early LOGIN PASSWORD" types both while the tests run and presses Entregar as
 * soon as it is enabled, "cancel" presses Cancelar.
 */
public class SubmitDriver {

	public static void main(String[] args) throws Exception {
		// The timer is started before main, because main returns only after the evaluation tests
		// have run.
		if (args[0].equals("early"))
			new Timer(10, e -> {
				if (EntregaMain.submitButton != null && EntregaMain.submitButton.isEnabled()) {
					((Timer) e.getSource()).stop();
					EntregaMain.submitButton.doClick();
				} else if (EntregaMain.progressBar != null && EntregaMain.progressBar.getValue() > 0 && EntregaMain.loginField.getText().isEmpty())
					type(args[1], args[2]);
			}).start();
		// Returns once the evaluation tests have run.
		EntregaMain.main(new String[0]);
		// In early mode the timer presses Entregar, so nothing is left to do here.
		if (args[0].equals("early")) return;
		// Runs on the event thread, after main has built the window.
		SwingUtilities.invokeLater(() -> {
			if (args[0].equals("cancel")) {
				for (Component c : EntregaMain.submitButton.getParent().getComponents())
					if (c instanceof JButton && ((JButton) c).getText().equals("Cancelar"))
						((JButton) c).doClick();
				return;
			}
			type(args[1], args[2]);
			EntregaMain.submitButton.doClick();
		});
	}

	private static void type(String login, String password) {
		for (char c : login.toCharArray()) {
			// KEY_TYPED puts the character in the field. KEY_RELEASED runs LoginFieldKeyListener,
			// which may enable Entregar.
			EntregaMain.loginField.dispatchEvent(new KeyEvent(EntregaMain.loginField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			EntregaMain.loginField.dispatchEvent(new KeyEvent(EntregaMain.loginField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
		}
		// The password field is found among the submit button's siblings and filled in directly.
		for (Component c : EntregaMain.submitButton.getParent().getComponents())
			if (c instanceof JPasswordField)
				((JPasswordField) c).setText(password);
	}
}
