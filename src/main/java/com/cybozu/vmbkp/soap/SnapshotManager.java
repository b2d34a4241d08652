package com.cybozu.vmbkp.soap;

import CalbeTor.InfoChangeDisk;

import com.cybozu.vmbkp.util.VmdkInfo;
import com.vmware.vim25.DiskChangeExtent;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One snapshot of a VM, and what changed on its disks since a change ID.
 */
public class SnapshotManager {
  private final VirtualMachine vm_;
  private final VirtualMachineSnapshot snapshot_;

  public SnapshotManager(VirtualMachine vm, VirtualMachineSnapshot snapshot) {
    vm_ = vm;
    snapshot_ = snapshot;
  }

  public VirtualMachineConfigManager getConfig() {
    return new VirtualMachineConfigManager(snapshot_.getConfig());
  }

  /**
   * "*" (no change ID stored) always counts as changed; another ID when it is not the disk's
   * change ID in this snapshot.
   */
  public boolean isChangedDisk(VmdkInfo vmdkInfo, String changeId) {
    return changeId.equals("*") || !changeId.equals(vmdkInfo.changeId_);
  }

  /**
   * The areas of the disk changed since changeId, over the whole disk: the host may answer in
   * parts, so it is asked again from where its last answer ended.
   */
  public List<DiskChangeExtent> getChangedBlocksOfDisk(VmdkInfo vmdkInfo, String changeId)
    throws FileFault, RemoteException {
    List<DiskChangeExtent> areas = new ArrayList<DiskChangeExtent>();
    long capacity = vmdkInfo.capacityInKB_ * 1024;
    long offset = 0;
    DiskChangeInfo info;
    do {
      info = vm_.queryChangedDiskAreas(snapshot_, vmdkInfo.key_, offset, changeId);
      if (info.getChangedArea() != null) {
        areas.addAll(Arrays.asList(info.getChangedArea()));
      }
      offset = info.getStartOffset() + info.getLength();
    } while (info.getLength() > 0 && offset < capacity);
    return areas;
  }

  public List<InfoChangeDisk> getChangedBlocksOfDiskList(VmdkInfo vmdkInfo, String changeId)
    throws FileFault, RemoteException {
    List<InfoChangeDisk> list = new ArrayList<InfoChangeDisk>();
    for (DiskChangeExtent area : getChangedBlocksOfDisk(vmdkInfo, changeId)) {
      list.add(new InfoChangeDisk(area.getStart(), area.getLength()));
    }
    return list;
  }
}
