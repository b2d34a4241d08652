/*
 * Wraps a vSphere VirtualMachine with the operations the backup needs. These are reading and
 * toggling changed block tracking, creating a snapshot, parsing the hardware version number, and
 * naming the first datastore. Reconfiguration and snapshot creation both block in waitForTask
 * until the vSphere task finishes.
 */
package CalbeTor;

import TelleZa.EVSphere;

import com.vmware.vim25.ConcurrentAccess;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidDatastore;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

public class VirtualMachineSOS {
	private VirtualMachine virtualMachine = null;

	public VirtualMachineSOS(VirtualMachine _virtualMachine) {
		this.virtualMachine = _virtualMachine;
	}
		
	/**
	 * Reads the VM's configuration on each call, so it reflects the current tracking state.
	 */
	public boolean blockTrackingIsActive() {
		return virtualMachine.getConfig().changeTrackingEnabled;
	}
	
	public boolean changedBlockTracking(boolean isEnable) throws InvalidName, VmConfigFault, DuplicateName, TaskInProgress, FileFault, InvalidState, ConcurrentAccess, InvalidDatastore, InsufficientResourcesFault, RuntimeFault, RemoteException, InterruptedException{
		VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
		configSpec.changeTrackingEnabled =  isEnable;
		Task taskMoRef = virtualMachine.reconfigVM_Task(configSpec);    // habilita ou desabilita o CBT
		
		// waitForTask blocks until the task ends and returns its final state. Any state other than
		// "success" gives false rather than an exception.
		String ret = taskMoRef.waitForTask();
		if(ret.equals("success")) {
			return true;
		} else {
			return false;
		}		
	}
	
	public void createSnapshot(String snapName) throws Exception {
		// The arguments are name, an empty description, memory not included, and quiesce the guest
		// file system.
		Task task = virtualMachine.createSnapshot_Task(snapName, "", false, true);
		String ret = task.waitForTask();
		// Unlike changedBlockTracking, a failed task here becomes an EVSphere exception naming the
		// VM.
		if(!ret.equals("success")) {		
			throw new EVSphere("Erro ao criar snapshot da m\ufffdquina virtual " +  virtualMachine.getName());
		}
	}

	/**
	 * The version string is split on "-" and the second part is parsed. For example, "vmx-08"
	 * becomes ["vmx", "08"], which gives 8. A string without "-" makes the index throw.
	 */
	public int getVersionVM() {
		String sVersion = virtualMachine.getConfig().getVersion();
		String[] values = sVersion.split("-");
		return Integer.parseInt(values[1]);
	}
	
	public String getFirstDatastore() throws InvalidProperty, RuntimeFault, RemoteException {
		Datastore[] datastores = virtualMachine.getDatastores();
		// Takes the first element of the array as returned; an empty array makes the index throw.
		return datastores[0].getName();
	}
}
