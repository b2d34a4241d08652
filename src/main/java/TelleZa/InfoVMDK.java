/*
 * Mutable holder for a disk path, its capacity in KB and a controller type. The defaults are an
 * empty path and zeros, so the getters never return null before the setters run.
 */
package TelleZa;

public class InfoVMDK {
	private String pathVMDK = "";
	private long capacityKB = 0;
	private int typeController = 0;
	
	public String getPathVMDK() {
		return pathVMDK;
	}
	
	public void setPathVMDK(String path) {
		this.pathVMDK = path;
	}

	public long getCapacityKB() {
		return capacityKB;
	}
	
	public void setCapacityKB(long capacity) {
		this.capacityKB = capacity;
	}
	
	public int getTypeController() {
		return typeController;
	}

	public void setTypeController(int type) {
		this.typeController = type;
	}
}
