/*
 * Collects the properties of one virtual machine and its disks, then writes them out as XML or as
 * plain text. Values come in as name/value pairs through addAttribute or through the separate
 * setters, and addDisk adds disks to a list. The Simple XML annotations map the fields and the
 * disk list to XML elements. outputToTextFile writes the same data as key=value lines in a fixed
 * order and ends each record with an EndVM line.
 */
package TelleZa;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class VirtualMachineInfo {

	@Attribute
	private String vmName;

	/**
	 * Keys are dotted property paths, and any key not listed here is ignored without error. The
	 * two hardware keys are parsed with Integer.valueOf, so a value like "4GB" throws
	 * NumberFormatException and the field keeps its old value. The network adapter type has no key
	 * here and is set only through setCardAdapterNetwork.
	 */
	public void addAttribute(String name, String value) {
		switch (name) {
			case "name":					vmName = value;
											break;
			case "config.version":			vmVersion = value;
											break;
			case "config.guestId":			GuestID = value;
											break;
			case "config.guestFullName":	guestFullName = value;
											break;
			case "config.hardware.numCPU":	numCPUs = Integer.valueOf(value);
											break;
			case "config.hardware.memoryMB":memoryMBs = Integer.valueOf(value);
											break;
			case "firmware":				FirmwareType = value;
											break;
		}
	}
	
	@Element
	private String guestFullName;
	
	@Element
	private String vmVersion;
	
	@Element
	private String GuestID;
	
	@Element
	private int numCPUs;
	
	@Element
	private int memoryMBs;
	
	@Element
	private String NetworkAdapterType;

	public String getVmName() {
		return vmName;
	}
	public String getGuestFullname() {
		return guestFullName;
	}
	public String getVmVersion() {
		return vmVersion;
	}
	public String getGuestId() {
		return GuestID;
	}
	public int getNumCPUs() {
		return numCPUs;
	}
	public int getMemoryMBs() {
		return memoryMBs;
	}
	public String getCardAdapterNetwork() {
		return NetworkAdapterType;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}
	public void setGuestFullName(String guestFullName) {
		this.guestFullName = guestFullName;
	}
	public void setVmVersion(String vmVersion) {
		this.vmVersion = vmVersion;
	}
	public void setGuestID(String guestID) {
		GuestID = guestID;
	}
	public void setNumCPUs(int numCPUs) {
		this.numCPUs = numCPUs;
	}
	public void setMemoryMBs(int memoryMBs) {
		this.memoryMBs = memoryMBs;
	}
	public void setCardAdapterNetwork(String card) {
		NetworkAdapterType = card;
	}
	

	@Element
	private String FirmwareType;
	
	public void SetFirmwareType(String typeFirmware) {
		FirmwareType = typeFirmware;
	}
	
	
	/**
	 * Each call wraps the arguments in a new DiskInfo and appends it. Duplicates are not checked,
	 * so the same disk file added twice is listed twice.
	 */
	public void addDisk(String diskFile, long capacityKB, int typeController, int controllerKey) {
		DiskInfo di = new DiskInfo();
		di.setDiskFile(diskFile);
		di.setCapacityKB(capacityKB);
		di.setTypeController(typeController);
		di.setControllerKey(controllerKey);
		disks.add(di);
	}
	
	/**
	 * Every line ends with the platform's line separator, so the output differs between Windows
	 * and Unix. A field that was never set is written as the literal text "null". The Writer is
	 * neither flushed nor closed, so the caller still owns it.
	 */
	public void outputToTextFile(Writer output) throws IOException {
		
		output.write("VMName=" + vmName + System.getProperty("line.separator"));
		output.write("GuestFullName=" + guestFullName + System.getProperty("line.separator"));
		output.write("VMVersion=" + vmVersion + System.getProperty("line.separator"));
		output.write("GuestID=" + GuestID + System.getProperty("line.separator"));
		output.write("NumCPUs=" + numCPUs + System.getProperty("line.separator"));
		output.write("MemoryMBs=" + memoryMBs + System.getProperty("line.separator"));
		output.write("NetworkAdapterType=" + NetworkAdapterType + System.getProperty("line.separator"));
		output.write("Firmware=" + FirmwareType + System.getProperty("line.separator"));

		output.write("DisksList" + System.getProperty("line.separator"));
		// Each disk gives four lines in a fixed order. With no disks, "DisksList" is followed
		// directly by "EndList".
		for (int i=0;i<disks.size();i++) {
			DiskInfo di = disks.get(i);
			output.write("CapacityKB=" + di.getCapacityKB() + System.getProperty("line.separator"));
			output.write("Disk File=" + di.getDiskFile() + System.getProperty("line.separator"));
			output.write("TypeController=" + di.getTypeController() + System.getProperty("line.separator"));
			output.write("ControllerKey=" + di.getControllerKey() + System.getProperty("line.separator"));
		}
		
		output.write("EndList" + System.getProperty("line.separator"));
		output.write("EndVM" + System.getProperty("line.separator"));
	}
	
	/**
	 * The list is created at declaration, so addDisk works on a new instance without any setup.
	 */
	@ElementList
	private ArrayList<DiskInfo> disks = new ArrayList<DiskInfo>();
}
