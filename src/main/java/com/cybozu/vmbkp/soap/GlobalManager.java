package com.cybozu.vmbkp.soap;

import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

/**
 * Finds the VMs of the host that a Connection reaches.
 */
public class GlobalManager {
  private final Connection conn_;

  public GlobalManager(Connection conn) {
    conn_ = conn;
  }

  public void connect() throws RemoteException, MalformedURLException {
    conn_.connect();
  }

  public void disconnect() {
    conn_.disconnect();
  }

  /**
   * @throws Exception when the host has no VM of that name.
   */
  public VirtualMachineManager searchVmWithName(String name) throws Exception {
    ManagedEntity vm = new InventoryNavigator(conn_.getServiceInstance().getRootFolder())
      .searchManagedEntity("VirtualMachine", name);
    if (vm == null) {
      throw new Exception("Virtual machine " + name + " not found.");
    }
    return new VirtualMachineManager((VirtualMachine) vm);
  }
}
