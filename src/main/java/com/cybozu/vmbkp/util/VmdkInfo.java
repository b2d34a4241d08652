package com.cybozu.vmbkp.util;

import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;

/**
 * What the backup jobs read of one virtual disk.
 */
public class VmdkInfo {
  /** The backing file, "[datastore] folder/file.vmdk". */
  public final String name_;
  /** The backing's change ID, null when it has none. */
  public final String changeId_;
  public final long capacityInKB_;
  public final int unitNumber_;
  /** The key of the disk's controller. */
  public final int ckey_;
  /** The disk's own device key. */
  public final int key_;

  public VmdkInfo(VirtualDisk disk) {
    VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
    name_ = backing.getFileName();
    changeId_ = backing instanceof VirtualDiskFlatVer2BackingInfo
      ? ((VirtualDiskFlatVer2BackingInfo) backing).getChangeId() : null;
    capacityInKB_ = disk.getCapacityInKB();
    unitNumber_ = disk.getUnitNumber();
    ckey_ = disk.getControllerKey();
    key_ = disk.getKey();
  }
}
