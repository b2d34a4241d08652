package TelleZa;

/**
 * The snapshot a backup job created and the datastore of its VM.
 */
public class InfoSnapshot {
	private String datastoreName;
	private String snapName;

	public InfoSnapshot(String _datastoreName, String _snapName) {
		this.datastoreName = _datastoreName;
		this.snapName = _snapName;
	}

	public String getSnapName() {
		return snapName;
	}

	public String getDatastoreName() {
		return datastoreName;
	}
}
