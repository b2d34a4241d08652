package TelleZa;

/**
 * Where a newly created VM stands: its datastore, its folder there and its final name.
 */
public class CreateVMInfo {
	private String datastoreName;
	private String folderName;
	private String vmName;

	public CreateVMInfo(String _datastoreName, String _folderName, String _vmName) {
		this.datastoreName = _datastoreName;
		this.folderName = _folderName;
		this.vmName = _vmName;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getVmName() {
		return vmName;
	}
}
