package TelleZa;

/**
 * Checked exception of the vSphere jobs, with an optional message. The no-argument form carries
 * none.
 */
public class EVSphere extends Exception {

	private static final long serialVersionUID = -2279346254158416377L;

	public EVSphere(String mensagem) {
		super(mensagem);
	}

	public EVSphere() {}
}
