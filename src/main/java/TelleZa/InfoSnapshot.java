package TelleZa;

/**
 * The snapshot a backup job created and the datastore of its VM.
 */
public class InfoSnapshot {
	private String datastorname;
	private String snapName;

	public InfoSnapshot(String _datastorname, String _snapName) {
		this.datastorname = _datastorname;
		this.snapName = _snapName;
	}

	public String getSnapName() {
		return snapName;
	}

	public String getDatastorname() {
		return datastorname;
	}
}
