package com.cybozu.vmbkp.soap;

import com.cybozu.vmbkp.util.VmdkInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The disks of a VM's config, or of a snapshot's.
 */
public class VirtualMachineConfigManager {
  private final VirtualMachineConfigInfo config_;

  public VirtualMachineConfigManager(VirtualMachineConfigInfo config) {
    config_ = config;
  }

  /**
   * @return a VmdkInfo for each virtual disk, in device order.
   */
  public List<VmdkInfo> getAllVmdkInfo() {
    List<VmdkInfo> list = new ArrayList<VmdkInfo>();
    for (VirtualDevice device : config_.getHardware().getDevice()) {
      if (device instanceof VirtualDisk) {
        list.add(new VmdkInfo((VirtualDisk) device));
      }
    }
    return list;
  }
}
