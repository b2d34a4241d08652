/*
 * Checked exception with an optional message; the no-argument constructor leaves the message null.
 */
package TelleZa;

public class EVSphereFileFault extends Exception {
	
	private static final long serialVersionUID = 4104971270281611802L;
	
	public EVSphereFileFault(String mensagem) {
		super(mensagem);
	}

	public EVSphereFileFault() {}
}
