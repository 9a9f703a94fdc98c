/*
 * Form asking for a name and a password of up to 8 characters each, with OK and Back commands. OK
 * with both fields valid stores the upper-cased name and the password in GameState, wakes one
 * thread waiting on GameState.syncLock and returns to the game screen; invalid input leaves the
 * form showing. Back wakes the waiter without storing anything.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

	/**
	 * Static, so building a new form replaces the fields shared by every instance.
	 */
	private static TextField nameField;
	private static TextField passwordField;
	private Command okCommand;
	private Command backCommand;
	
	public InputForm() {
		super(ChunkRecord.translate("s32"));
		initFields();
		okCommand = new Command("OK", Command.OK, 1);
      backCommand = new Command(ChunkRecord.translate("BACK"), Command.BACK, 2);
      addCommand(okCommand);
      addCommand(backCommand);
		setCommandListener(this);
	}

	private void initFields() {
		try {
			nameField = new TextField(ChunkRecord.translate("s33"), "",
					8, TextField.ANY);

			passwordField = new TextField(ChunkRecord.translate("s34"), "",
					8, TextField.PASSWORD);

			append(ChunkRecord.translate("g150"));
			append(nameField);
			append(passwordField);
		} catch (Exception e) {
		}
	}

	// Accepts only non-empty text made of letters, digits and '-'.
	private static boolean isValidText(String s) {
		boolean ok = true;

		if (s.length() == 0) {
			return false;
		}

		int i = 0;
		// The loop stops at the first disallowed character: "AB-1" passes, while "A B" fails at
		// the space.
		do {
			if (s.charAt(i) != '-' && (s.charAt(i) < '0' || s.charAt(i) > '9')
					&& (s.charAt(i) < 'A' || s.charAt(i) > 'Z')
					&& (s.charAt(i) < 'a' || s.charAt(i) > 'z'))
				ok = false;
			i++;
		} while (i < s.length() && ok);

		return ok;
	}

	// ==========================================================================
	// Override methods
	// ==========================================================================

	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			// The non-short-circuit & checks both fields every time; the result is the same as
			// with &&.
			if (isValidText(nameField.getString())
					& isValidText(passwordField.getString())) {
				
				GameState.userName = nameField.getString().toUpperCase();
				GameState.userPassword = passwordField.getString();
				
				synchronized (GameState.syncLock) {
					GameState.syncLock.notify();
				}

				GameMidlet.instance.showGameScreen(false);
			}
		} else if (c == backCommand) {
			synchronized (GameState.syncLock) {
				GameState.syncLock.notify();
			}
			
			GameMidlet.instance.showGameScreen(false);
		}
	}
}
