/*
 * Describes one disk by its file, capacity in KB, controller key and controller type. The class is
 * mapped to XML with the Simple XML framework. Each @Element field becomes a child element, and by
 * that framework's default it is required when an object is read back.
 */
package TelleZa;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
class DiskInfo {
	@Element private String diskFile;
	@Element private long capacityKB;
	@Element private int controllerKey;
	@Element private int typeController;
	
	public String getDiskFile() {
		return diskFile; 
	}

	public void setDiskFile(String diskFile) {
		this.diskFile = diskFile;
	}
	
	public long getCapacityKB() {
		return capacityKB;
	}

	public void setCapacityKB(long capKB) {
		this.capacityKB = capKB;
	}
	
	public int getControllerKey() {
		return controllerKey;
	}

	public void setControllerKey(int key) {
		this.controllerKey = key;
	}
	
	public int getTypeController() {
		return typeController;
	}

	public void setTypeController(int type) {
		this.typeController = type;
	}
}
