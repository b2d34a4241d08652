/*
 * Holds the disk path and change ID pairs from an earlier backup and answers lookups by path.
 * addValues pairs the two arrays by index. getChangeIDFromVmdk searches the list linearly and
 * returns "*" when nothing matches. clearList empties and drops the list, so it must be the last
 * call: any later add or lookup throws NullPointerException.
 */
package CalbeTor;

import Main.Main_2;

import java.util.ArrayList;
import java.util.Iterator;

public class ManagerChangeIDBackup {	
	private ArrayList<ChangeBackupInfo> listaInfoVmdkPropriedade;
	
	public ManagerChangeIDBackup() {
		listaInfoVmdkPropriedade = new ArrayList<ChangeBackupInfo>();		
	}
	
	public void addValues(String[] paths, String[] changeIDs) {
		Main_2.writeLog("ManagerChangeIDBackup vmdks=" + paths.length);
		Main_2.writeLog("ManagerChangeIDBackup changeIDs=" + changeIDs.length);
		
		ChangeBackupInfo change;
		
		// Arrays of different lengths are ignored, with only their sizes logged. For example, 3
		// paths and 2 IDs add nothing.
		if(paths.length == changeIDs.length) {
			for(int i=0; i < paths.length; i++) {
				change = new ChangeBackupInfo();
				change.setPathVMDK(paths[i]);
				change.setChangeId(changeIDs[i]);
				listaInfoVmdkPropriedade.add(change);
			}
		}
	}
	
	public String getChangeIDFromVmdk(String vmdk) {
		// Default returned when no path matches, including when the list is empty.
		String id = "*";
		Iterator<ChangeBackupInfo> it = listaInfoVmdkPropriedade.iterator();		
		ChangeBackupInfo changeBackupInfo;
		
		while(it.hasNext()) {
			changeBackupInfo = it.next();
			// The comparison ignores case, and with duplicate paths the first pair added wins.
			if(changeBackupInfo.getPathVMDK().equalsIgnoreCase(vmdk)) {
				id = changeBackupInfo.getChangeId();
				break;
			}
		}
		return id;
	}
	
	public void clearList(){
		if(listaInfoVmdkPropriedade != null) {
			listaInfoVmdkPropriedade.clear();
			listaInfoVmdkPropriedade = null;
		}
	}
}
