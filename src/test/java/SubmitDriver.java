import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Starts the tool and works its window as a student does: "submit LOGIN PASSWORD" types both and
 * presses Entregar, "cancel" presses Cancelar.
 */
public class SubmitDriver {

	public static void main(String[] args) throws Exception {
		// Returns once the evaluation tests have run.
		EntregaMain.main(new String[0]);
		SwingUtilities.invokeLater(() -> {
			Component[] window = EntregaMain.submitButton.getParent().getComponents();
			if (args[0].equals("cancel")) {
				for (Component c : window)
					if (c instanceof JButton && ((JButton) c).getText().equals("Cancelar"))
						((JButton) c).doClick();
				return;
			}
			for (char c : args[1].toCharArray()) {
				EntregaMain.loginField.dispatchEvent(new KeyEvent(EntregaMain.loginField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				EntregaMain.loginField.dispatchEvent(new KeyEvent(EntregaMain.loginField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
			}
			for (Component c : window)
				if (c instanceof JPasswordField)
					((JPasswordField) c).setText(args[2]);
			EntregaMain.submitButton.doClick();
		});
	}
}
