/*
 * Builds and parses text messages whose fields each end with a separator, ';' by default; field 0
 * is the numeric command. For example, SocketMessage(5), then addBooleanParameter(true), then
 * addStringParameter("ab") gives "5;1;ab;", where getCommand is 5 and getBooleanParameter(1) is
 * true.
 */
package LocalServer;

public class SocketMessage {

	private String message;
	private String separador;

	public SocketMessage(String message) {
		this.message = message;
		this.separador = ";";
	}

	public SocketMessage(int command) {
		separador = ";";
		message = "";
		addIntParameter(command);
	}
	
	public SocketMessage(int command,String _separador) {
		separador = _separador;
		message = "";
		addIntParameter(command);
	}

	public void addBooleanParameter(boolean value) {
		if (value) {
			message += "1" + separador;
		} else {
			message += "0" + separador;
		}
	}

	public void addCharParameter(char value) {
		message += String.valueOf(value) + separador;
	}

	public void addIntParameter(int value) {
		message += String.valueOf(value) + separador;
	}

	public void addLongParameter(long value) {
		message += String.valueOf(value) + separador;
	}

	public void addStringParameter(String value) {
		message += value + separador;
	}

	public boolean getBooleanParameter(int index) {
		if (getParameter(index).equals("0")) {
			return false;
		} else {
			return true;
		}
	}

	public int getCommand() {
		return Integer.parseInt(getParameter(0));
	}

	public int getIntParameter(int index) {
		return Integer.parseInt(getParameter(index));
	}

	public long getLongParameter(int index) {
		return Long.parseLong(getParameter(index));
	}

	public String getMessage() {
		return message;
	}

	public String getStringParameter(int index) {
		return getParameter(index);
	}

	private String getParameter(int index) {
		// split reads the separator as a regular expression and drops trailing empty fields; an
		// index past the last field throws ArrayIndexOutOfBoundsException.
		return message.split(separador)[index];
	}

}
