/*
 * Shows a modal Swing dialog with localized buttons chosen by type and reports whether the first
 * button was pressed.
 */
package cz.px.ks.ui.gui;

import cz.px.ks.ui.Message;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class MessageBox {
	public static enum Type {
		INFO, ERROR, QUESTION
	}
	
	private final String caption;
	private final String message;
	private final Type type;

	public MessageBox(Type type, String caption, String message) {
		this.caption = caption;
		this.message = message;
		this.type = type;
	}
	
	public boolean show(JComponent frame) {
		// QUESTION gets Yes and No buttons, while INFO and ERROR get a single OK.
		String[] options = this.type == Type.QUESTION
							? new String[]{ Message.get("mbox_yes"), Message.get("mbox_no") }
							: new String[]{ Message.get("mbox_ok") };

		int optionType;
		int messageType;
		// Because options is passed to the dialog, the buttons come from it rather than from
		// optionType, so only the icon varies per case.
		switch(this.type) {
			case INFO:
				optionType =  JOptionPane.YES_NO_OPTION;
				messageType = JOptionPane.INFORMATION_MESSAGE;
				break;
			case ERROR:
				optionType =  JOptionPane.YES_NO_OPTION;
				messageType = JOptionPane.ERROR_MESSAGE;
				break;
			case QUESTION:
				optionType =  JOptionPane.YES_NO_OPTION;
				messageType = JOptionPane.QUESTION_MESSAGE;
				break;
			default: throw new AssertionError("Unhandled case in switch: "+this.type);
		}
		
		int response = JOptionPane.showOptionDialog(
				frame,
				this.message,
				this.caption,
				optionType,
				messageType,
				null,
				options,
				options[0]);
		
		// The result is the index of the pressed button, so 0 means Yes or OK; closing the dialog
		// gives -1, hence false.
		return response == 0;
	}
}
