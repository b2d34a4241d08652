package com.cybozu.vmbkp.soap;

import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * One VM and its snapshots. Its config is read when it is found and again by reload(); the
 * snapshots are read from the host on each call.
 */
public class VirtualMachineManager {
  private final VirtualMachine vm_;
  private VirtualMachineConfigInfo config_;

  public VirtualMachineManager(VirtualMachine vm) {
    vm_ = vm;
    config_ = vm.getConfig();
  }

  public VirtualMachine getVirtualMachine() {
    return vm_;
  }

  public String getName() {
    return vm_.getName();
  }

  public void reload() {
    config_ = vm_.getConfig();
  }

  public VirtualMachineConfigManager getConfig() {
    return new VirtualMachineConfigManager(config_);
  }

  /**
   * @return the name of every snapshot in the VM's tree, or null when it has none.
   */
  public List<String> getAllSnapshotNameList() {
    List<String> names = new ArrayList<String>();
    for (VirtualMachineSnapshotTree tree : getAllSnapshotTrees()) {
      names.add(tree.getName());
    }
    return names.isEmpty() ? null : names;
  }

  public boolean createSnapshot(String name) throws Exception {
    return succeeded(vm_.createSnapshot_Task(name, "", false, false));
  }

  /**
   * @return false also when the VM has no snapshot of that name.
   */
  public boolean deleteSnapshot(String name) throws Exception {
    VirtualMachineSnapshot snapshot = searchSnapshotWithName(name);
    return snapshot != null && succeeded(snapshot.removeSnapshot_Task(false));
  }

  /**
   * @return false also when the VM has no snapshot of that name.
   */
  public boolean revertToSnapshot(String name) throws Exception {
    VirtualMachineSnapshot snapshot = searchSnapshotWithName(name);
    return snapshot != null && succeeded(snapshot.revertToSnapshot_Task(null));
  }

  public SnapshotManager getCurrentSnapshot() throws RemoteException {
    return new SnapshotManager(vm_, vm_.getCurrentSnapShot());
  }

  private static boolean succeeded(Task task) throws Exception {
    return Task.SUCCESS.equals(task.waitForTask());
  }

  private VirtualMachineSnapshot searchSnapshotWithName(String name) {
    for (VirtualMachineSnapshotTree tree : getAllSnapshotTrees()) {
      if (tree.getName().equals(name)) {
        return new VirtualMachineSnapshot(vm_.getServerConnection(), tree.getSnapshot());
      }
    }
    return null;
  }

  private List<VirtualMachineSnapshotTree> getAllSnapshotTrees() {
    List<VirtualMachineSnapshotTree> trees = new ArrayList<VirtualMachineSnapshotTree>();
    VirtualMachineSnapshotInfo info = vm_.getSnapshot();
    if (info != null) {
      addSnapshotTrees(info.getRootSnapshotList(), trees);
    }
    return trees;
  }

  private static void addSnapshotTrees(VirtualMachineSnapshotTree[] list, List<VirtualMachineSnapshotTree> trees) {
    if (list != null) {
      for (VirtualMachineSnapshotTree tree : list) {
        trees.add(tree);
        addSnapshotTrees(tree.getChildSnapshotList(), trees);
      }
    }
  }
}
