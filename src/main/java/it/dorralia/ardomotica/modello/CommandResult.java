package it.dorralia.ardomotica.modello;

import it.dorralia.ardomotica.client.model.Command;

/**
 * A result counts as successful exactly when no exception has been set; the command itself is not
 * inspected.
 */
public class CommandResult {
	
	private Exception exception;
	private Command command;

	public CommandResult(Command command) {
		this.command = command;
	}

	public Command getCommand() {
		return command;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
	
	public boolean isSuccess() {
		return exception == null; 
	}

	/**
	 * Never null: an empty string when there is no exception, else its message, or the exception
	 * itself when it has no message.
	 */
	public String getErrors() {
		if (exception == null)
			return "";
		else if (exception.getLocalizedMessage() == null)
			return exception.toString();
		else 
			return exception.getLocalizedMessage();
	}
	
	@Override
	public String toString() {
		return "Command " + command + "\nException" + exception;
	}

	
}
