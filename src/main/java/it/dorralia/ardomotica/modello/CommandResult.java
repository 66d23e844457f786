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
	 * Returns an empty string, never null, when there is no exception.
	 */
	public String getErrors() {
		if (exception == null)
			return "";
		else 
			return exception.getLocalizedMessage();
	}
	
	@Override
	public String toString() {
		return "Command " + command + "\nException" + exception;
	}

	
}
