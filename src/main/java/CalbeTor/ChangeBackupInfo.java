/*
 * Pairs one disk path with the change ID recorded for it; ManagerChangeIDBackup keeps a list of
 * these and matches on the path.
 */
package CalbeTor;

public class ChangeBackupInfo {
	private String pathVMDK;
	private String changeId;
	
	/**
	 * Empty strings rather than nulls, so a path comparison on a default instance cannot hit null.
	 */
	public ChangeBackupInfo() {
		setPathVMDK("");
		setChangeId("");
	}
	
	/**
	 * Takes the change ID first and the path second.
	 */
	public ChangeBackupInfo(String changeId, String path) {
		setPathVMDK(path);
		setChangeId(changeId);
	}
	
	public String getPathVMDK() {
		return pathVMDK;
	}
	
	public void setPathVMDK(String _pathVMDK) {
		this.pathVMDK = _pathVMDK;
	}
	
	public String getChangeId() {
		return changeId;
	}
	
	public void setChangeId(String _changeId) {
		this.changeId = _changeId;
	}	
}
