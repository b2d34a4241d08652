/*
 * Drives one host or server through the vSphere web services API for backup and restore work. It
 * takes and removes snapshots, writes the disk file lists that the backup and restore steps
 * consume, creates empty VMs from comma-separated controller and disk lists, attaches existing
 * vmdk files to a helper VM, detaches listed disks, and reports VM, datastore and version details.
 * The only shared state is the server address and credentials; every public method opens its own
 * session, either a ServiceInstance or a Connection with GlobalManager. Snapshots made here are
 * named with an "SOS" timestamp, and the cleanup helpers pick snapshots by that text, so naming
 * and cleanup must change together.
 */
package TelleZa;

import Main.Main_2;

import CalbeTor.AlteracoesMaquinaVirtualBackup;
import CalbeTor.InformacaoMaquinaVirtualRestauracao;
import CalbeTor.VirtualMachineSOS;

import com.cybozu.vmbkp.soap.Connection;
import com.cybozu.vmbkp.soap.GlobalManager;
import com.cybozu.vmbkp.soap.VirtualMachineManager;
import com.cybozu.vmbkp.util.VmdkInfo;
import com.vmware.vim25.Description;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000e;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.VirtualVmxnet;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps no session between calls, so instances can be reused across any number of calls; each call
 * logs in again with the stored credentials.
 */
public class VSphere {

    /**
     * Separator for every list passed in or returned as one string: the controller keys,
     * controller type ids and disk sizes read by createDisks, and the datastore names joined by
     * GetListaDatastore.
     */
    private final String SEPARADOR_VALORES = ",";
    /**
     * Marker used by ReadVmdkFromTxtList: any line that contains it anywhere is taken as a disk
     * path.
     */
    private final String EXT_VMDK = ".vmdk";
    /**
     * Lowest VM hardware version accepted for an incremental backup; createSnapshotIncremental
     * checks it against VirtualMachineSOS.getVersionVM before touching block tracking.
     */
    private static final int VERSAO_VM_MINIMO_INCREMENTAL = 7;


    public VSphere(String server, String userName, String password)
            throws RemoteException, MalformedURLException {
        super();
        this.server = server;
        this.userName = userName;
        this.password = password;
        new ServiceInstance(new URL("https://" + server
                + "/sdk/"), userName, password, false).getServerConnection().logout();
    }

    /**
     * Finds VMs through the datastores of the datacenter named by DC_NAME, collects their hardware
     * and disk details with getVmsInfo and overwrites fileName with them. A VM registered on none
     * of those datastores is not reported.
     */
    public void createInfoVMs(String fileName) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL("https://" + server
                + "/sdk/"), userName, password, false);

        Folder rootFolder = si.getRootFolder();

        // The cast assumes a Datacenter with that name exists; a null search result makes
        // dc.getDatastores throw.
        Datacenter dc = (Datacenter) new InventoryNavigator(rootFolder)
                .searchManagedEntity("Datacenter", DC_NAME);

        Datastore[] dataStore = dc.getDatastores();

        generateTextFile(getVmsInfo(getAllVms(dataStore)), fileName);
        si.getServerConnection().logout();
    }


    /**
     * Same report as createInfoVMs, but taken from every VirtualMachine entity under the root
     * folder instead of walking datastores.
     */
    public void createInfoVMs2(String fileName) throws Exception {
        ServiceInstance si = new ServiceInstance(new URL("https://" + server
                + "/sdk/"), userName, password, false);

        Folder rootFolder = si.getRootFolder();
        ManagedEntity[] vms = new InventoryNavigator(rootFolder)
                .searchManagedEntities("VirtualMachine");

        // searchManagedEntities returns the base ManagedEntity type, so each entry is cast into
        // the VirtualMachine[] that getVmsInfo takes.
        VirtualMachine[] allVMS = new VirtualMachine[vms.length];

        for (int i = 0; i < vms.length; i++) {
            allVMS[i] = ((VirtualMachine) vms[i]);
        }

        generateTextFile(getVmsInfo(allVMS), fileName);
    }

    /**
     * Takes a snapshot for a full backup (backup true) or a restore, then writes the vmdk names to
     * fileName, one per line, minus excluded disks. With backup true, earlier snapshots whose
     * names contain "SOS" are removed first, and the call fails if vmPossuiSnapshot still reports
     * one. With backup false, existing snapshots are left in place. Returns the VM's first
     * datastore and the new snapshot name. Any failure ends as an EVSphere carrying only the
     * original message.
     */
    public InfoSnapshot createSnapshot(String vmName, String fileName, boolean backup, ArrayList<String> listaDiscoExcluidoBackup) throws EVSphere {
        String datastoreName = "";
        String snapName = "";
        GlobalManager gm = null;


        try {

            Connection conn = new Connection("https://" + server
                    + "/sdk/", userName, password);
            gm = new GlobalManager(conn);
            VirtualMachineManager vmm;

            try {
                // Every lookup failure, including a connection error, is reported as a missing VM.
                vmm = gm.searchVmWithName(vmName);
            } catch (Exception e) {
                Main_2.writeLog("Erro:"+e.getMessage());
                Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                throw new EVSphere("M\ufffdquina virtual " + vmName + " n\ufffdo existe no servidor " + this.server);
            }


            if (this.vmPossuiSnapshot(vmm)) {
                if (backup) {
                    // A true result means a snapshot still exists after the "SOS" cleanup, which
                    // aborts the backup.
                    if (this.deletarSnapshotCriadoPeloSos(vmm)) {
                        String msg = "M\ufffdquina virtual possui snapshot!";
                        Main_2.writeLog(msg);
                        throw new EVSphere(msg);
                    }
                }
            } else {
                Main_2.writeLog("N\ufffdo possui snapshot");
            }

            // Names have minute resolution, so two snapshots taken in the same minute get the same
            // name.
            snapName = this.generateSnapshotName();
            VirtualMachineSOS vm = new VirtualMachineSOS(vmm.getVirtualMachine());

            Main_2.writeLog("Nome snapshot "+snapName);

            boolean ret = false;
            try {
                // An exception is only logged and leaves ret false, so it ends in the same failure
                // as a false return.
                ret = vmm.createSnapshot(snapName);
            } catch (Exception ex) {
                Main_2.writeLog("Erro "+ex.getMessage());
                Main_2.writeLog("Erro ao criar um snapshot" + snapName + " da m\ufffdquina virtual " + vmName);
            }
            if (!ret) {
                Main_2.writeLog("Erro ao criar um snapshot da m\ufffdquina virtual " + vmName);
                throw new Exception("Erro ao criar um snapshot da m\ufffdquina virtual " + vmName);
            }

            // Salva o nome de cada vmdk em uma linha
            File namesFile = new File(fileName);

            if (!namesFile.exists()) {
                Main_2.writeLog("Criando arquivo " + fileName);
                namesFile.createNewFile();
            }

            List<VmdkInfo> vmdkInfoList;
            // For a restore, the live configuration is reloaded and listed. For a backup, the
            // disks come from the configuration stored with the current snapshot, the one just
            // created.
            if (!backup) {
                vmm.reload();
                vmdkInfoList = vmm.getConfig().getAllVmdkInfo();
            } else {
                // Usa os discos do snapshot atual
                vmdkInfoList = vmm.getCurrentSnapshot().getConfig().getAllVmdkInfo();
            }
            // FileWriter without append truncates, so fileName holds only this run's list whether
            // or not it existed before.
            Writer namesFileOutput = new BufferedWriter(new FileWriter(namesFile));

            try {
                // listaDiscoExcluidoBackup must be non-null. Names are compared by exact string
                // match with VmdkInfo.name_, and every name is logged whether it is kept or
                // skipped.
                for (VmdkInfo vmdkInfo : vmdkInfoList) {
                    // Ignora os discos excluidos do backup
                    if (!listaDiscoExcluidoBackup.contains(vmdkInfo.name_))
                        namesFileOutput.write(vmdkInfo.name_ + System.getProperty("line.separator"));
                    else
                        Main_2.writeLog("ignorado");
                    Main_2.writeLog(vmdkInfo.name_);
                }
            } finally {
                namesFileOutput.close();
            }

            // The datastore comes from VirtualMachineSOS.getFirstDatastore and is returned with
            // the snapshot name.
            datastoreName = vm.getFirstDatastore();
            gm.disconnect();

            // After a 3-second pause the manager reconnects and looks the VM up again; a failure
            // in this step still fails the whole call.
            Thread.sleep(3000);
            gm.connect();
            vmm = gm.searchVmWithName(vmName);
            gm.disconnect();
        } catch (Exception e) {
            // gm is still null only when Connection or GlobalManager construction threw.
            if (gm != null) gm.disconnect();
            throw new EVSphere(e.getMessage());
        }

        return new InfoSnapshot(datastoreName, snapName);
    }

    /**
     * Takes the snapshot for an incremental backup (backup true) or a restore.
     * AlteracoesMaquinaVirtualBackup or InformacaoMaquinaVirtualRestauracao then write fileName
     * from the snapshot's disks; vmdks and changeIds go only to the backup writer. The body runs
     * at most twice: if writing the backup list fails, corrigeCBT runs and one more pass follows.
     * A snapshot created here is kept on success; if the call fails after creating one, the
     * finally block removes it.
     */
    public InfoSnapshot createSnapshotIncremental(String vmName, String fileName, boolean backup, String vmdks, String changeIds, ArrayList<String> listaDiscoExcluidoBackup) throws Exception {
        boolean snapshotFoiCriado = false;
        String datastoreName = "";
        String snapName = "";
        VirtualMachineManager virtualMachineManager = null;
        boolean tentarNovamente = false;
        // tentarNovamente asks for one more pass, and numeroTentativa counts passes after the
        // first. Trace: pass 1 fails the list write, corrigeCBT succeeds, tentarNovamente becomes
        // true and the error is swallowed; the loop test (true && 0 < 1) repeats. At the top
        // numeroTentativa becomes 1, so a second failure is rethrown, and a second success ends
        // the loop because 1 < 1 is false.
        int numeroTentativa = 0;
        try {
            do {
                if (tentarNovamente)
                    numeroTentativa++;
                Connection conn = new Connection("https://" + server
                        + "/sdk/", userName, password);
                GlobalManager gm = new GlobalManager(conn);
                try {
                    virtualMachineManager = gm.searchVmWithName(vmName);
                } catch (Exception e) {
                    Main_2.writeLog("Erro:" + e.getMessage());
                    Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                    throw new EVSphere("M\ufffdquina virtual " + vmName + " n\ufffdo existe no servidor " + this.server);
                }
                snapName = this.generateSnapshotName();

                Main_2.writeLog("Nome snapshot " + snapName);

                VirtualMachineSOS vm = new VirtualMachineSOS(virtualMachineManager.getVirtualMachine());

                Main_2.writeLog("Obteu vm  " + virtualMachineManager.getVirtualMachine().getName());
                // For a backup, only "SOS" snapshots are removed, and any survivor aborts the
                // call. For a restore, every snapshot of the VM is deleted, whatever its name.
                if (this.vmPossuiSnapshot(virtualMachineManager)) {
                    if (backup) {
                        if (this.deletarSnapshotCriadoPeloSos(virtualMachineManager)) {
                            String msg = "M\ufffdquina virtual possui snapshot!";
                            Main_2.writeLog(msg);
                            throw new EVSphere(msg);
                        }
                    } else {
                        Main_2.writeLog("N\ufffdo possui snapshot");
                        this.deleteAllSnapshot(vmName, virtualMachineManager);
                    }
                } else {
                    Main_2.writeLog("N\ufffdo possui snapshot");
                }

                // Backups need block tracking, so it is switched on if it is off; restores switch
                // it off if it is on. Both happen before the snapshot is taken.
                if (backup){
                    Main_2.writeLog("Vm version = " + vm.getVersionVM());
                    // Example: hardware version 4 is rejected because 4 < 7; version 7 or above
                    // goes on.
                    if (vm.getVersionVM() < VERSAO_VM_MINIMO_INCREMENTAL)
                        throw new EVSphere("Vers\ufffdo minina do hardware da m\ufffdquina virtual \ufffd " + VERSAO_VM_MINIMO_INCREMENTAL);
                    if (!vm.blockTrackingIsActive()){
                        Main_2.writeLog("habiliatando o Block Tracking");
                    vm.changedBlockTracking(true);
                    }
                }
                else
                if (vm.blockTrackingIsActive())
                    vm.changedBlockTracking(false);

                Main_2.writeLog("Chamando create snapshot");

                boolean ret = false;
                try {
                    // A false return is only logged and the pass continues with snapshotFoiCriado
                    // unchanged. Only an exception triggers the fallback through
                    // VirtualMachineSOS.createSnapshot, and a failure of that fallback is
                    // rethrown.
                    ret = virtualMachineManager.createSnapshot(snapName);
                    if (ret) {
                        snapshotFoiCriado = true;
                        Main_2.writeLog("sucesso o create snapshot");
                    } else {
                        Main_2.writeLog("Falha o create snapshot");

                    }
                } catch (Exception e) {
                    Main_2.writeLog("Error create snapshot da vm " + vmName + " msg:" + e.getMessage());
                    try {
                        vm.createSnapshot(snapName);
                        snapshotFoiCriado = true;
                    } catch (Exception e2) {
                        tentarNovamente = false;
                        Main_2.writeLog("Error create snapshot da vm " + vmName + " msg:" + e2.getMessage());
                        throw e2;
                    }
                }

                File namesFile = new File(fileName);


                if (!namesFile.exists()) {
                    Main_2.writeLog("Criando arquivo " + fileName);
                    namesFile.createNewFile();
                }
                // For backups, any exception while reading the current snapshot's disks or writing
                // the list is treated as a block-tracking error and handled through corrigeCBT.
                if (backup) {
                    try {
                        List<VmdkInfo> vmdkInfoList = virtualMachineManager.getCurrentSnapshot().getConfig().getAllVmdkInfo();
                        Main_2.writeLog("Quantidade de vmdkInfoList" + vmdkInfoList.size());
                        AlteracoesMaquinaVirtualBackup alteracoesMaquinaVirtual = new AlteracoesMaquinaVirtualBackup(fileName, vmdks, changeIds);
                        alteracoesMaquinaVirtual.writeTxtList(vmdkInfoList, virtualMachineManager.getCurrentSnapshot(), listaDiscoExcluidoBackup);
                    } catch (Exception e) {
                        Main_2.writeLog("corrigindo erro de cbt " + e.toString());
                        // corrigeCBT is tried only while no retry has been requested yet. If it
                        // throws, tentarNovamente is reset and the original error e is rethrown,
                        // not the corrigeCBT error.
                        if (!tentarNovamente) {
                            try {
                                corrigeCBT(virtualMachineManager, snapName);
                                tentarNovamente = true;
                            } catch (Exception e2) {
                                Main_2.writeLog("Erro ao corrigir o cbt " + e2.toString());
                                tentarNovamente = false;
                            }
                        }
                        // Swallows e only on the first pass after a successful corrigeCBT. That
                        // pass then finishes normally, and the loop condition starts the second
                        // pass.
                        if (!tentarNovamente || numeroTentativa > 0) throw e;
                    }
                } else {
                    // For a restore, the live configuration is reloaded before listing disks,
                    // while the current snapshot is still passed to the writer.
                    virtualMachineManager.reload();
                    List<VmdkInfo> vmdkInfoList = virtualMachineManager.getConfig().getAllVmdkInfo();
                    InformacaoMaquinaVirtualRestauracao informacaoRestauracao = new InformacaoMaquinaVirtualRestauracao(fileName);
                    informacaoRestauracao.writeTxtList(vmdkInfoList, virtualMachineManager.getCurrentSnapshot());

                }

                // Same pause, reconnect and lookup as in createSnapshot, on every pass.
                datastoreName = vm.getFirstDatastore();
                gm.disconnect();

                Thread.sleep(3000);
                gm.connect();
                virtualMachineManager = gm.searchVmWithName(vmName);
                gm.disconnect();
            } while (tentarNovamente && numeroTentativa < 1);
            // Clearing the flag after the loop marks success, so the finally block keeps the new
            // snapshot.
            snapshotFoiCriado = false;

        } catch (EVSphereFileFault e) {
            // EVSphereFileFault passes through unchanged. Every other exception, including a plain
            // EVSphere, is replaced by a new EVSphere holding only its message.
            throw e;
        } catch (Exception e) {
            throw new EVSphere(e.getMessage());
        } finally {
            try {
                // Runs only when this call created a snapshot and then failed. It removes every
                // snapshot whose name contains "SOS", and its own errors are only logged, so the
                // original exception still propagates.
                if (snapshotFoiCriado && virtualMachineManager != null)
                    this.deletarSnapshotCriadoPeloSos(virtualMachineManager);
            } catch (Exception e2) {
                Main_2.writeLog("Removendo snapshot " + e2.toString());
            }
        }

        return new InfoSnapshot(datastoreName, snapName);
    }

    /**
     * Finds the disk on the bus-0 SCSI controller at unit number scsiId by matching both
     * controller key and unit number. Throws EVSphere when getSCSIController finds no such
     * controller or no disk matches; disks on other controllers are never returned.
     */
    protected VirtualDisk getVirtualDisk(VirtualMachine machine,
                                         Integer scsiId) throws EVSphere {
        VirtualSCSIController scsiController = getSCSIController(machine);
        VirtualDisk disk = null;

        VirtualDevice[] devices = machine.getConfig().getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                VirtualDisk tmpDisk = VirtualDisk.class.cast(device);
                Main_2.writeLog("tmpDisk  " + tmpDisk.getDeviceInfo().getLabel());
                Main_2.writeLog("tmpDisk.getUnitNumber()  " + tmpDisk.getUnitNumber());
                Main_2.writeLog("tmpDisk.getControllerKey() " + tmpDisk.getControllerKey());
                if (tmpDisk.getControllerKey() != null
                        && tmpDisk.getControllerKey().equals(
                        scsiController.getKey())
                        && tmpDisk.getUnitNumber() != null
                        && tmpDisk.getUnitNumber().equals(scsiId)) {
                    disk = tmpDisk;
                    Main_2.writeLog("tmpDisk achado " + tmpDisk.getDeviceInfo().getLabel() );
                    break;
                }
            }
        }
        if (disk == null) {
            throw new EVSphere("Erro ao obter informa\ufffd\ufffdes do disco");
        }

        return disk;
    }

    /**
     * Returns the first SCSI controller of any subtype that sits on bus 0. Controllers on other
     * buses are ignored, and a VM without a bus-0 controller gives EVSphere.
     */
    protected VirtualSCSIController getSCSIController(VirtualMachine machine)
            throws EVSphere {
        VirtualSCSIController scsiController = null;

        VirtualDevice[] devices = machine.getConfig().getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSCSIController) {
                VirtualSCSIController controller = VirtualSCSIController.class
                        .cast(device);
                if (controller.getBusNumber() == 0) {
                    scsiController = controller;
                    break;
                }
            }
        }
        if (scsiController == null) {
            throw new EVSphere("Controladora scsi n\ufffdo encontrada");
        }

        return scsiController;
    }

    /**
     * Builds, but does not apply, a disk device that points at the existing vmdk file fileName on
     * the bus-0 SCSI controller at unit scsiId. A disk must already exist at unit 0 of that
     * controller, because its backing supplies the thin-provisioning flag; without it
     * getVirtualDisk throws. That backing is cast to flat version 2, and any other backing type
     * throws ClassCastException.
     */
    protected VirtualDisk reuseDisk(VirtualMachine machine, Integer scsiId,
                                    String fileName) throws EVSphere {
        VirtualSCSIController scsiController = getSCSIController(machine);
        VirtualDisk machineDisk = getVirtualDisk(machine, 0);
        VirtualDiskFlatVer2BackingInfo machineBackingInfo = VirtualDiskFlatVer2BackingInfo.class
                .cast(machineDisk.getBacking());

        VirtualDisk disk = new VirtualDisk();
        disk.setUnitNumber(scsiId);
        disk.setControllerKey(scsiController.getKey());
        // Negative keys mark devices being added. Example: controller key 1000 and unit 3 give
        // -1003.
        disk.setKey((scsiController.getKey() + scsiId) * -1);

        VirtualDiskFlatVer2BackingInfo backingInfo = new VirtualDiskFlatVer2BackingInfo();
        backingInfo.setFileName(fileName);
        // Writes made through this attachment are discarded at power off, and the disk is left out
        // of snapshots, so the attached file stays as it was.
        backingInfo.setDiskMode("independent_nonpersistent");
        backingInfo.setSplit(false);
        backingInfo.setEagerlyScrub(false);
        backingInfo.setThinProvisioned(machineBackingInfo.getThinProvisioned());
        backingInfo.setWriteThrough(false);
        disk.setBacking(backingInfo);

        VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
        connectInfo.setAllowGuestControl(true);
        connectInfo.setStartConnected(true);
        connectInfo.setConnected(true);
        disk.setConnectable(connectInfo);

        return disk;
    }


    /**
     * Returns the highest unit number among the VM's vmdk disks across all controllers, or -1 when
     * there are none, so the caller's +1 starts at 0. Example: units 0, 1 and 3 give 3, and the
     * next disk goes to unit 4 even though 2 is free.
     */
    private int getLastUnitNumberUsed(VirtualMachineManager virtualMachineManager) {
        int lastNumberUsed = -1;
        List<VmdkInfo> vmdkInfoList = virtualMachineManager.getConfig().getAllVmdkInfo();
        for (VmdkInfo vmdkInfo : vmdkInfoList) {
            if (vmdkInfo.unitNumber_ > lastNumberUsed)
                lastNumberUsed = vmdkInfo.unitNumber_;
        }
        return lastNumberUsed;
    }

    /**
     * Deletes each snapshot whose name contains "SOS", the prefix of both name generators. Each
     * deletion waits for completion through deleteSnapShot, which opens its own session per name.
     * A failed deletion is logged and the loop moves on. Returns vmPossuiSnapshot afterwards;
     * callers read true as "a snapshot still remains" and treat it as an error.
     */
    private boolean deletarSnapshotCriadoPeloSos(VirtualMachineManager virtualMachineManager) throws Exception {
        String vmName = virtualMachineManager.getVirtualMachine().getName();
        List<String> listaNomeSnapshot = virtualMachineManager.getAllSnapshotNameList();

        for (String snapName : listaNomeSnapshot) {
            if (snapName.contains("SOS")) {
                try {
                    deleteSnapShot(vmName, snapName, true);
                } catch (Exception e) {
                    Main_2.writeLog("Removendo snapshot " + snapName + " erro " + e.toString());

                }
            }
        }
        return vmPossuiSnapshot(virtualMachineManager);
    }

    /**
     * Same as createVM2 with an empty firmware type, so the firmware setting is left out of the
     * spec.
     */
    public CreateVMInfo createVM(String vmName, String guestOsId, int numCpu, String typeControllerS, String listaComTamanhoHD, String listaControllerKey, long memorySizeMB, String typeAdapterNetwork, String datastoreName) throws RemoteException, MalformedURLException, Exception {
        return createVM2(vmName, guestOsId, numCpu, typeControllerS, listaComTamanhoHD, listaControllerKey, memorySizeMB, typeAdapterNetwork, datastoreName, "");
    }

    /**
     * Creates an empty VM in the first resource pool of the datacenter named by DC_NAME and
     * returns where it was placed. Disks and controllers come from three parallel comma-separated
     * lists: controller key, controller type id and size in KB, one entry per disk. One NIC of
     * typeAdapterNetwork is attached to the datacenter's first network. The name is prefixed with
     * a timestamp and cut to the host's limit, and that final name goes to getFolderName and
     * CreateVMInfo.
     */
    public CreateVMInfo createVM2(String vmName, String guestOsId, int numCpu, String typeControllerS, String listaComTamanhoHD, String listaControllerKey, long memorySizeMB, String typeAdapterNetwork, String datastoreName, String typeFirmware) throws RemoteException, MalformedURLException, Exception {
        ServiceInstance si = new ServiceInstance(new URL("https://" + this.server
                + "/sdk/"), this.userName, this.password, false);

        Main_2.writeLog("VMname " + vmName);
        Main_2.writeLog("guestOsId " + guestOsId);
        Main_2.writeLog("numCpu " + numCpu);
        Main_2.writeLog("typeControllerS " + typeControllerS);
        Main_2.writeLog("HDs " + listaComTamanhoHD);
        Main_2.writeLog("Adptador de rede " + typeAdapterNetwork);

        Folder rootFolder = si.getRootFolder();

        Datacenter dc = (Datacenter) new InventoryNavigator(rootFolder)
                .searchManagedEntity("Datacenter", DC_NAME);
        // Uses the first resource pool found under the datacenter; indexing [0] throws if there is
        // none.
        ResourcePool rp = (ResourcePool) new InventoryNavigator(dc)
                .searchManagedEntities("ResourcePool")[0];
        Folder vmFolder = dc.getVmFolder();


        // Example: while the year offset has two digits, the prefix is "SOS", ten digits and a
        // space, 14 characters. That leaves 18 characters of the given name under the 32-character
        // limit and 66 under the 80-character one.
        vmName = SOSTimeString() + " " + vmName;
        // GetVersionApiVmware keeps at most two dot-separated parts, so the string parses as a
        // float.
        float versiof = Float.parseFloat(this.GetVersionApiVmware(si));
        Main_2.writeLog("Version Vsphere convertido = " + versiof);

        // Hosts whose API version is below 5 get the 32-character limit; 5 and above get 80.
        if (this.VERSAO_VMWARE_5 > versiof) {

            if (vmName.length() > this.LIMITE_STRING_VMWARE_4) {
                vmName = vmName.substring(0, this.LIMITE_STRING_VMWARE_4);
                Main_2.writeLog("Versao vmware 4 ou inferior");
            }

        } else {

            if (vmName.length() > this.LIMITE_STRING_VMWARE_5) {
                vmName = vmName.substring(0, this.LIMITE_STRING_VMWARE_5);
                Main_2.writeLog("Versao vmware 5.0");
            }
        }
        // The NIC always goes on the datacenter's first network, and that name also becomes the
        // NIC summary.
        String netName = dc.getNetworks()[0].getName();

        VirtualMachineConfigSpec vmSpec = new VirtualMachineConfigSpec();
        vmSpec.setName(vmName);
        // The annotation takes a fresh timestamp, which can differ from the name prefix if the
        // minute changed in between.
        vmSpec.setAnnotation("S.O.S Backup " + SOSTimeString());
        vmSpec.setMemoryMB(memorySizeMB);
        vmSpec.setNumCPUs(numCpu);
        vmSpec.setGuestId(guestOsId);

        // An empty typeFirmware leaves the firmware field unset in the spec.
        if (!typeFirmware.isEmpty()) //SETA O TIPO DE FIRMWARE
            vmSpec.setFirmware(typeFirmware);
        // create virtual devices
        ArrayList<VirtualDeviceConfigSpec> listaDevices = new ArrayList<VirtualDeviceConfigSpec>();
        Main_2.writeLog("Criando discos");
        // Each controller spec is added to listaDevices ahead of the disks that use it, in the
        // order its key first appears.
        createDisks(listaControllerKey, typeControllerS, listaComTamanhoHD, datastoreName, listaDevices);

        Main_2.writeLog("Criando adaptador de rede");
        listaDevices.add(createAdapterNetwork(netName, typeAdapterNetwork));


        // Copies into an array for setDeviceChange, keeping the order controllers, disks, NIC.
        VirtualDeviceConfigSpec[] devices = new VirtualDeviceConfigSpec[listaDevices.size()];
        for (int i = 0; i < listaDevices.size(); i++) {
            if (listaDevices.get(i) != null) {
                devices[i] = listaDevices.get(i);
            }
        }
        vmSpec.setDeviceChange(devices);

        // Set up files metadata.
        VirtualMachineFileInfo vmfi = new VirtualMachineFileInfo();
        // Only the datastore is given, so the host picks the folder and .vmx path itself;
        // getFolderName reads the chosen folder back.
        vmfi.setVmPathName("[" + datastoreName + "]");
        vmSpec.setFiles(vmfi);

        // Go ahead and create it.
        Main_2.writeLog("Executando create vm task");
        Task task = vmFolder.createVM_Task(vmSpec, rp, null);
        String result = task.waitForTask();

        // Any task result other than success ends in an EVSphere without a message.
        if (result != Task.SUCCESS) {
            throw new EVSphere();
        }

        Main_2.writeLog("createVm info");
        // getFolderName looks the VM up again over a separate session by its final, possibly
        // truncated name.
        CreateVMInfo createVmInfo = new CreateVMInfo(datastoreName, getFolderName(vmName), vmName);
        si.getServerConnection().logout();
        return createVmInfo;
    }

    /**
     * Opens its own session, looks up vmName and deletes snapName only if vmPossuiSnapshot reports
     * snapshots. With waitDelete, a false result becomes EVSphere; without it, the result is
     * ignored. A lookup failure becomes EVSphere that carries the cause text.
     */
    public void deleteSnapShot(String vmName, String snapName, boolean waitDelete) throws Exception {
        Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
        GlobalManager gm = new GlobalManager(conn);
        VirtualMachineManager vmm = null;
        try {
            vmm = gm.searchVmWithName(vmName);
        } catch (Exception e) {
            throw new EVSphere("Maquina virtual:" + vmName + " n\ufffdo encontrada, motivo :" + e.toString());
        }

        if (vmPossuiSnapshot(vmm)) {

            if (waitDelete) {
                boolean ret = vmm.deleteSnapshot(snapName);
                if (!ret) {
                    Main_2.writeLog("Erro ao deletar o snapshot da vm " + vmName);
                    throw new EVSphere("Erro ao deletar o snapshot da vm " + vmName);
                }
            } else {
                vmm.deleteSnapshot(snapName);

            }
        }
        gm.disconnect();
    }

    /**
     * Public form of deletarSnapshotCriadoPeloSos with its own session. It throws when any
     * snapshot remains afterwards, including ones that do not carry the "SOS" text.
     */
    public void deletarTodosSnapShotCriadoPeloSOS(String vmName) throws Exception {
        Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
        GlobalManager gm = new GlobalManager(conn);
        VirtualMachineManager vmm = null;
        try {
            vmm = gm.searchVmWithName(vmName);
        } catch (Exception e) {
            Main_2.writeLog("M\ufffdquina virtual n\ufffdo encontrada");
            throw new EVSphere("Maquina virtual:" + vmName + " n\ufffdo encontrada, motivo :" + e.toString());
        }
        if (vmPossuiSnapshot(vmm)) {
            if (deletarSnapshotCriadoPeloSos(vmm)) {
                String msg = "M\ufffdquina virtual possui snapshot!";
                Main_2.writeLog(msg);
                throw new EVSphere(msg);
            }
        }

        Main_2.writeLog("Finalizando a remo\ufffd\ufffdo de snapshots");
        gm.disconnect();
    }

    /**
     * Returns false both when the search returns null and when it throws, so a connection or login
     * problem also reads as "not found".
     */
    public boolean ExisteVMnoHost(String vmName) {
        boolean resp = false;
        Main_2.writeLog("Verificando se a vm "+vmName+" existe no host");
        Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
        GlobalManager gm = new GlobalManager(conn);
        try {
            VirtualMachineManager vmm = gm.searchVmWithName(vmName);
            if (vmm != null)
                resp = true;
            else resp = false;
        } catch (Exception e) {
            Main_2.writeLog("Erro:"+e.getMessage());
            Main_2.writeLog("M\ufffdquina virtual "+vmName+" n\ufffdo existe no servidor "+this.server);
        }
        gm.disconnect();

        return resp;

    }


    /**
     * Returns the lines of nameTxtList that contain ".vmdk" anywhere, unchanged and in file order;
     * all other lines are skipped. Any read error, including a missing file, becomes EVSphere.
     */
    private ArrayList<String> ReadVmdkFromTxtList(String nameTxtList) throws EVSphere {
        ArrayList<String> Result = new ArrayList<String>();
        try {

            FileReader inputFile = new FileReader(nameTxtList);
            BufferedReader bufferReader = new BufferedReader(inputFile);
            String line;
            while ((line = bufferReader.readLine()) != null) {
                if (line.indexOf(EXT_VMDK) > -1) {
                    Result.add(line);
                    Main_2.writeLog("Disco encontrado " + line);
                }
            }
            bufferReader.close();

        } catch (Exception e) {
            Main_2.writeLog("Erro ao ler os vmdk do arquivo \"" + nameTxtList + "\"" + "Motivo: " + e.toString());
            throw new EVSphere("Erro ao ler os vmdk do arquivo " + nameTxtList);
        }

        return Result;
    }


    /**
     * Reverts the VM to snapName, then deletes that same snapshot. A failure in either step raises
     * EVSphere without a message and skips any later step, including the disconnect.
     */
    public void revertSnapShot(String vmName, String snapName) throws Exception {
        Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
        GlobalManager gm = new GlobalManager(conn);
        VirtualMachineManager vmm = gm.searchVmWithName(vmName);
        boolean ret = vmm.revertToSnapshot(snapName);
        if (!ret) {
            throw new EVSphere();
        }
        ret = vmm.deleteSnapshot(snapName);
        if (!ret) {
            throw new EVSphere();
        }
        gm.disconnect();
    }

    /**
     * Inventory name of the datacenter searched by each method that walks the inventory;
     * GetVmxSpec writes the same name into its dcPath parameter.
     */
    private final String DC_NAME = "ha-datacenter";
    /**
     * Disk mode for disks created by createVM2; with this mode, writes go to the disk file and are
     * kept.
     */
    private final String DISK_MODE = "persistent";
    /**
     * Label given to the single NIC built by createAdapterNetwork.
     */
    private final String NIC_NAME = "Network Adapter 1";
    /**
     * Controller type ids shared by getDiskControllerType, which reads them from devices, and
     * createControllerLogic, which builds from them. -1 means no device had the disk's controller
     * key.
     */
    private final int ID_TYPE_CONTROLLER_NOT_HAVE = -1;
    private final int ID_TYPE_CONTROLLER_IDE = 0;
    private final int ID_TYPE_CONTROLLER_SCSI_BUS_LOGIC = 1;
    private final int ID_TYPE_CONTROLLER_SCSI_LOGIC_PARALLEL = 2;
    private final int ID_TYPE_CONTROLLER_SCSI_SAS = 3;
    private final int ID_TYPE_CONTROLLER_PARAVIRTUAL = 4;

    /**
     * Adapter names matched against typeAdapterNetwork in createAdapterNetwork and returned by
     * getAdapterCardNetwork; each equals the simple class name of its vim25 type.
     */
    private final String TYPE_ADAPTER_NETWORK_E1000 = "VirtualE1000";
    private final String TYPE_ADAPTER_NETWORK_E1000E = "VirtualE1000e";
    private final String TYPE_ADAPTER_NETWORK_FLEXIBLE = "VirtualPCNet32";
    private final String TYPE_ADAPTER_NETWORK_VMXNET = "VirtualVmxnet";
    private final String TYPE_ADAPTER_NETWORK_VMXNET2 = "VirtualVmxnet2";
    private final String TYPE_ADAPTER_NETWORK_VMXNET3 = "VirtualVmxnet3";

    /**
     * Simple class names of controller types, matched in getDiskControllerType to turn a device
     * into its type id.
     */
    private final String TYPE_CONTROLLER_IDE = "VirtualIDEController";
    private final String TYPE_CONTROLLER_SCSI_BUS_LOGIC = "VirtualBusLogicController";
    private final String TYPE_CONTROLLER_SCSI_LOGIC_PARALLEL = "VirtualLsiLogicController";
    private final String TYPE_CONTROLLER_SCSI_SAS = "VirtualLsiLogicSASController";
    private final String TYPE_CONTROLLER_PARAVIRTUAL = "ParaVirtualSCSIController";

    /**
     * Written as the "Ver=" first line of the file produced by generateTextFile.
     */
    private final int VMS_INFO_VERSION = 6;
    /**
     * API version boundary between the two VM name length limits in createVM2.
     */
    private final float VERSAO_VMWARE_5 = 5;
    private final int LIMITE_STRING_VMWARE_4 = 32;
    private final int LIMITE_STRING_VMWARE_5 = 80;

    /**
     * Key bases. A new IDE controller's bus number is its key minus 200, and a SCSI controller's
     * is its key minus 1000, so key 1001 is SCSI bus 1. The paravirtual value becomes the
     * paravirtual controller's own controllerKey.
     */
    private final int KEY_CONTROLLER_PARAVIRTUAL_INIT = 100;
    private final int KEY_CONTROLLER_IDE_INIT = 200;
    private final int KEY_CONTROLLER_SCSI_INIT = 1000;
    /**
     * Set once by the constructor and used to open every session.
     */
    private String server;
    private String userName;
    private String password;

    /**
     * Attaches the existing vmdk fileNameVmdk to vmNameForAttach on the bus-0 SCSI controller, in
     * independent nonpersistent mode, at one past the highest unit number in use. Failures are
     * thrown rather than returned. The manager and the connection are both disconnected in the
     * finally block on every path.
     */
    public boolean attachDiskToVmForBackup(String vmNameForAttach, String fileNameVmdk) throws Exception {
        boolean result = true;
        VirtualMachineManager virtualMachineManagerBackup = null;

        //Adicionando na vm sos
        ArrayList<VirtualDeviceConfigSpec> listaDeDiskConfigSpec = new ArrayList<>();

        Connection conn = new Connection("https://" + server
                + "/sdk/", userName, password);
        GlobalManager gm = new GlobalManager(conn);
        try {
            try {
                virtualMachineManagerBackup = gm.searchVmWithName(vmNameForAttach);
            } catch (Exception e) {
                Main_2.writeLog("Erro:" + e.getMessage());
                Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                throw new EVSphere("M\ufffdquina virtual " + vmNameForAttach + " n\ufffdo existe no servidor " + this.server);
            }

            VirtualMachine virtualMachineBackup = virtualMachineManagerBackup.getVirtualMachine();

            // Example: existing units 0 and 1 give 1, so the new disk goes to unit 2.
            int currentUnitNumber = this.getLastUnitNumberUsed(virtualMachineManagerBackup);
            currentUnitNumber++;
            VirtualDisk disk = reuseDisk(virtualMachineBackup, currentUnitNumber, fileNameVmdk);
            if (disk != null) {
                listaDeDiskConfigSpec.add(this.createAddDiskConfigSpec(disk));
            }


            if (listaDeDiskConfigSpec.size() > 0) {
                if (!this.attachDiskToVm(virtualMachineBackup, listaDeDiskConfigSpec)) {
                    result = false;
                    Main_2.writeLog("Erro ao adicionar o(s) disco(s) na vm " + vmNameForAttach);
                    throw new EVSphere("Erro ao adicionar o(s) disco(s) na vm " + vmNameForAttach);
                }
            } else {
                Main_2.writeLog("Erro: nenhum disco configurado para ser adcionado na vm  " + vmNameForAttach);
                throw new EVSphere("Erro nenhum disco configurado para ser adcionado na vm " + vmNameForAttach);
            }


        } finally {
            if (gm != null)
                gm.disconnect();
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }


    /**
     * Applies all specs in one reconfigure task and waits for it. Returns true only when the task
     * ends in success; a failed task gives false, while exceptions from starting or waiting on the
     * task propagate.
     */
    private boolean attachDiskToVm(VirtualMachine vm, ArrayList<VirtualDeviceConfigSpec> listaDeDiskConfigSpec) throws Exception {
        boolean Resp = false;

        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
        VirtualDeviceConfigSpec[] listaVirtualDeviceConfigSpec = new VirtualDeviceConfigSpec[listaDeDiskConfigSpec.size()];
        for (int i = 0; i < listaDeDiskConfigSpec.size(); i++) {
            listaVirtualDeviceConfigSpec[i] = listaDeDiskConfigSpec.get(i);
            Main_2.writeLog("disk speck " + i);
        }
        vmConfigSpec.setDeviceChange(listaVirtualDeviceConfigSpec);

        Task task = vm.reconfigVM_Task(vmConfigSpec);
        if (task.waitForMe()==Task.SUCCESS) {
            Main_2.writeLog("Disk adicionando com sucesso.");
            Resp = true;
        } else {
            Main_2.writeLog("Erro ao adcionar o(s) disco(s)");
            Resp = false;
        }
        return Resp;
    }


    /**
     * Called after the backup list writer fails. It removes snapshotName, turns block tracking
     * off, creates and removes a temporary snapshot, turns tracking on, then creates and removes a
     * second temporary snapshot. Nothing happens when vmPossuiSnapshot is false. Any failing step
     * is thrown and leaves the VM in whatever state that step reached.
     */
    private void corrigeCBT(VirtualMachineManager virtualMachineManager, String snapshotName) throws Exception {
        VirtualMachineSOS vm = new VirtualMachineSOS(virtualMachineManager.getVirtualMachine());

        if (vmPossuiSnapshot(virtualMachineManager)) {
            Main_2.writeLog("Removendo snapshot " + snapshotName + " da vm " + virtualMachineManager.getName());
            // The given snapshot must go first; a false result stops the reset with EVSphere.
            if (!virtualMachineManager.deleteSnapshot(snapshotName)) {
                String msg = "Falha ao remover o snapshot " + snapshotName;
                throw new EVSphere(msg);
            }

            try {
                Main_2.writeLog("Desabilitando o CBT");
                vm.changedBlockTracking(false);
            } catch (Exception e2) {
                Main_2.writeLog("Erro ao desabilitar o cbt " + e2.toString());
                throw e2;
            }


            // SOSTimeString2 has second resolution and the "SOS" prefix, so a leftover temporary
            // snapshot is still found by deletarSnapshotCriadoPeloSos.
            snapshotName = SOSTimeString2();
            Main_2.writeLog("name snapshot = " + snapshotName);
            boolean retok = false;
            try {
                // retok tells the catch below what failed. A false return throws inside the try
                // with retok false, so it takes the same fallback as an exception:
                // VirtualMachineSOS.createSnapshot followed by the same deletion. If creation
                // succeeded and the deletion failed, retok is true and the error is rethrown as
                // is.
                retok = virtualMachineManager.createSnapshot(snapshotName);
                if (!retok) {
                    Main_2.writeLog("Falha ao criar snapshot");
                    throw new EVSphere("Falha ao criar o snapshot " + snapshotName);
                }
                Main_2.writeLog("sucesso o create snapshot " + snapshotName);

                try {
                    // deleteSnapShot opens a separate session and finds the VM again by name.
                    this.deleteSnapShot(virtualMachineManager.getName(), snapshotName, true);
                    Main_2.writeLog("Snapshot " + snapshotName + " deletado");
                } catch (Exception e5) {
                    Main_2.writeLog("Falha  ao deletar o snapshot " + snapshotName);
                    throw new EVSphere("Falha ao remover o snapshot " + snapshotName);
                }


            } catch (Exception e) {
                if (retok) throw e;
                Main_2.writeLog("Error create snapshot da vm " + snapshotName + " msg:" + e.getMessage());
                try {
                    vm.createSnapshot(snapshotName);
                    Main_2.writeLog("sucesso o create snapshot " + snapshotName);
                    try {
                        this.deleteSnapShot(virtualMachineManager.getName(), snapshotName, true);
                        Main_2.writeLog("Snapshot " + snapshotName + " deletado");
                    } catch (Exception e5) {
                        Main_2.writeLog("Falha  ao deletar o snapshot " + snapshotName);
                        throw new EVSphere("Falha ao remover o snapshot " + snapshotName);
                    }
                } catch (Exception e2) {
                    Main_2.writeLog("Error create snapshot da vm " + snapshotName + " msg:" + e2.getMessage());
                    throw e2;
                }
            }

            try {
                Main_2.writeLog("Habilitando o CBT");
                // Tracking is switched back on before the second temporary snapshot, which follows
                // the same create, delete and fallback rules.
                vm.changedBlockTracking(true);
            } catch (Exception e2) {
                Main_2.writeLog("Erro ao habilitar o cbt " + e2.toString());
                throw e2;
            }


            snapshotName = SOSTimeString2();
            Main_2.writeLog("name snapshot = " + snapshotName);

            retok = false;
            try {
                retok = virtualMachineManager.createSnapshot(snapshotName);
                if (!retok) {
                    Main_2.writeLog("Falha ao criar snapshot");
                    throw new EVSphere("Falha ao criar o snapshot " + snapshotName);
                }
                Main_2.writeLog("sucesso o create snapshot " + snapshotName);

                try {
                    this.deleteSnapShot(virtualMachineManager.getName(), snapshotName, true);
                    Main_2.writeLog("Snapshot " + snapshotName + " deletado");
                } catch (Exception e5) {
                    Main_2.writeLog("Falha  ao deletar o snapshot " + snapshotName);
                    throw new EVSphere("Falha ao remover o snapshot " + snapshotName);
                }


            } catch (Exception e) {
                if (retok) throw e;
                Main_2.writeLog("Error create snapshot da vm " + snapshotName + " msg:" + e.getMessage());
                try {
                    vm.createSnapshot(snapshotName);
                    Main_2.writeLog("sucesso o create snapshot " + snapshotName);
                    try {
                        this.deleteSnapShot(virtualMachineManager.getName(), snapshotName, true);
                        Main_2.writeLog("Snapshot " + snapshotName + " deletado");
                    } catch (Exception e5) {
                        Main_2.writeLog("Falha  ao deletar o snapshot " + snapshotName);
                        throw new EVSphere("Falha ao remover o snapshot " + snapshotName);
                    }
                } catch (Exception e2) {
                    Main_2.writeLog("Error create snapshot da vm " + snapshotName + " msg:" + e2.getMessage());
                    throw e2;
                }
            }


        }
        Main_2.writeLog("Fim correcao cbt");

    }

    /**
     * Wraps the device in an add operation with no file operation, so the existing backing file is
     * attached and no new file is created.
     */
    private VirtualDeviceConfigSpec createAddDiskConfigSpec(VirtualDisk disk) throws Exception {
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        diskSpec.setDevice(disk);
        return diskSpec;
    }

    /**
     * Returns a remove spec for the disk whose backing file name equals diskName exactly, or null
     * when no disk matches. No file operation is set, so the disk is detached and its file is
     * kept.
     */
    private VirtualDeviceConfigSpec createRemoveDiskConfigSpec(VirtualMachineConfigInfo vmConfig, String diskName, boolean deletarDisco) throws Exception {
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        VirtualDisk disk = (VirtualDisk) findVirtualDevice(vmConfig, diskName);
        if (disk != null) {
            diskSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
            diskSpec.setDevice(disk);
        } else {
            Main_2.writeLog("Disco n\ufffdo encontrado :" + diskName);
            diskSpec = null;
        }

        return diskSpec;
    }

    /**
     * Looks for an exact, case-sensitive match on the full backing path, such as "[ds1]
     * vm/vm_1.vmdk", and returns the first match. Each disk's backing is cast to flat version 2,
     * so a disk with another backing type throws ClassCastException.
     */
    private VirtualDevice findVirtualDevice(VirtualMachineConfigInfo cfg, String name) {
        VirtualDevice[] devices = cfg.getHardware().getDevice();
        String nameDisk = "";
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                VirtualDiskFlatVer2BackingInfo machineBackingInfo = VirtualDiskFlatVer2BackingInfo.class
                        .cast(device.getBacking());
                nameDisk = machineBackingInfo.getFileName();
                if (nameDisk.equals(name)) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Detaches from vmName, in one reconfigure task, every disk whose path is listed in
     * fileTxtList. Listed paths with no matching disk are logged and skipped; if none match, an
     * empty change list is still submitted. Returns false when the VM is not found or the task
     * does not succeed.
     */
    public boolean removeDiskToVm(String vmName, String fileTxtList, boolean deletar) throws Exception {

        boolean Resp = false;
        // The list is read before any session opens, so an unreadable file fails without
        // contacting the host.
        ArrayList<String> listaVMDK = ReadVmdkFromTxtList(fileTxtList);
        ServiceInstance si = new ServiceInstance(new URL("https://" + this.server
                + "/sdk/"), this.userName, this.password, false);

        Folder rootFolder = si.getRootFolder();
        Main_2.writeLog("rootFolder " + rootFolder);

        VirtualMachine vm = (VirtualMachine) new InventoryNavigator(
                rootFolder).searchManagedEntity("VirtualMachine", vmName);


        if (vm == null) {
            Main_2.writeLog("No VM " + vmName + " found");
            si.getServerConnection().logout();
            return Resp;
        }


        VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

        ArrayList<VirtualDeviceConfigSpec> listaVirtualDeviceConfigSpecParaRemover = new ArrayList<VirtualDeviceConfigSpec>();
        for (String diskName : listaVMDK) {

            VirtualDeviceConfigSpec vdiskSpec = createRemoveDiskConfigSpec(vm.getConfig(), diskName, false);
            if (vdiskSpec != null) {
                listaVirtualDeviceConfigSpecParaRemover.add(vdiskSpec);
            }

        }

        VirtualDeviceConfigSpec[] listaVirtualDeviceConfigSpec = new VirtualDeviceConfigSpec[listaVirtualDeviceConfigSpecParaRemover.size()];
        listaVirtualDeviceConfigSpec = listaVirtualDeviceConfigSpecParaRemover.toArray(listaVirtualDeviceConfigSpec);


        vmConfigSpec.setDeviceChange(listaVirtualDeviceConfigSpec);

        Task task = vm.reconfigVM_Task(vmConfigSpec);
        if (task.waitForMe()==Task.SUCCESS) {
            Main_2.writeLog("Disk(s) removed.");
            Resp = true;
        } else {
            Main_2.writeLog("Error while removing disk(s)");
            Resp = false;
        }

        si.getServerConnection().logout();
        return Resp;

    }

    /**
     * Builds an add spec for one NIC of the type named by typeAdapterNetwork; for example,
     * "VirtualE1000e" gives a VirtualE1000e. An unknown name falls to the default branch and gives
     * vmxnet3. The card gets a generated MAC address and is backed by the network netName.
     */
    private VirtualDeviceConfigSpec createAdapterNetwork(String netName, String typeAdapterNetwork) throws Exception {
        VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
        nicSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        // Tipo desconhecido usa VirtualVmxnet3
        VirtualEthernetCard nic = null;

        switch (typeAdapterNetwork) {
            case TYPE_ADAPTER_NETWORK_VMXNET3:
                nic = new VirtualVmxnet3();
                break;
            case TYPE_ADAPTER_NETWORK_VMXNET2:
                nic = new VirtualVmxnet2();
                break;
            case TYPE_ADAPTER_NETWORK_VMXNET:
                nic = new VirtualVmxnet();
                break;
            case TYPE_ADAPTER_NETWORK_FLEXIBLE:
                nic = new VirtualPCNet32();
                break;
            case TYPE_ADAPTER_NETWORK_E1000:
                nic = new VirtualE1000();
                break;
            case TYPE_ADAPTER_NETWORK_E1000E:
                nic = new VirtualE1000e();
                break;
            default:
                Main_2.writeLog("Criando adaptador de rede  default TYPE_ADAPTER_NETWORK_VMXNET3");
                nic = new VirtualVmxnet3();
                break;
        }

        VirtualEthernetCardNetworkBackingInfo nicBacking = new VirtualEthernetCardNetworkBackingInfo();

        nicBacking.setDeviceName(netName);

        Description info = new Description();
        info.setLabel(NIC_NAME);
        info.setSummary(netName);
        nic.setDeviceInfo(info);

        nic.setAddressType("generated");
        nic.setBacking(nicBacking);
        nic.setKey(0);
        nicSpec.setDevice(nic);
        return nicSpec;
    }


    /**
     * Maps a controller type id to the matching spec builder. For any other id, including -1 from
     * getDiskControllerType, key 1000 gets an LSI Logic SAS controller and any other key a
     * paravirtual one.
     */
    private VirtualDeviceConfigSpec createControllerLogic(int typeController, int key) {
        VirtualDeviceConfigSpec controllerSpec = null;
        switch (typeController) {
            case ID_TYPE_CONTROLLER_IDE:
                controllerSpec = createIdeSpec(key);
                break;
            case ID_TYPE_CONTROLLER_SCSI_BUS_LOGIC:
                controllerSpec = createScsiBUSlogicSpec(key);
                break;
            case ID_TYPE_CONTROLLER_SCSI_LOGIC_PARALLEL:
                controllerSpec = createScsiLSIlogicSpec(key);
                break;
            case ID_TYPE_CONTROLLER_SCSI_SAS:
                controllerSpec = createScsiLSI_SASSpec(key);
                break;
            case ID_TYPE_CONTROLLER_PARAVIRTUAL:
                controllerSpec = createParavirtualSpec(key);
                break;
            default:
                Main_2.writeLog("Restaurando Controller default");
                if (key == KEY_CONTROLLER_SCSI_INIT) {
                    Main_2.writeLog("create ScsiLSI_SASSpec");
                    controllerSpec = createScsiLSI_SASSpec(key);
                } else {
                    Main_2.writeLog("create ParavirtualSpec");
                    controllerSpec = createParavirtualSpec(key);
                }


                break;
        }
        return controllerSpec;
    }


    /**
     * Walks the disk sizes in order and reads the entry at the same index in the key and type
     * lists. Both lists therefore need at least as many entries as there are sizes, or an index
     * error follows. A controller spec is added the first time its key appears, with that entry's
     * type; later disks on the same key reuse it, and any type given for them is ignored.
     */
    private void createDisks(String listaControllerKey, String typeControllerS, String listaComTamanhoHD, String datastoreName, ArrayList<VirtualDeviceConfigSpec> listaDevices) {

        //Cria um array com as controladoras criadas para depois definir a key a partir dos unit number
        ArrayList<ControllerInfo> controllerCreatedInfo = new ArrayList<ControllerInfo>();


        //Transformar string em um array de inteiros
        int[] ckeys = getArrayIntFromString(listaControllerKey);
        int[] typeController = getArrayIntFromString(typeControllerS);
        String[] ListDiskSizeKB = listaComTamanhoHD.split(SEPARADOR_VALORES);

        ControllerInfo controleInfo = null;

        // Example: keys "1000,1000,1001", types "3,3,4" and three sizes add a SAS controller 1000,
        // two disks on it, a paravirtual controller 1001 and one disk on that.
        for (int j = 0; j < ListDiskSizeKB.length; j++) {
            // Sizes are in KB and must be plain integers, or Long.valueOf throws
            // NumberFormatException.
            long diskSizeKB = Long.valueOf(ListDiskSizeKB[j]);

            //Verifica se a controladora em uso foi criada anteriormente
            boolean existeControladora = false;
            for (ControllerInfo controller : controllerCreatedInfo) {
                if (controller.getCkey() == ckeys[j]) {
                    existeControladora = true;
                    controleInfo = controller;
                    break;
                }
            }

            if (!existeControladora) {
                controleInfo = new ControllerInfo(ckeys[j]);

                //Incluir a atual controladora na lista de controladoras criadas
                controllerCreatedInfo.add(controleInfo);
                //criando a controladora
                listaDevices.add(createControllerLogic(typeController[j], ckeys[j]));
            }

            // The disk takes its controller's next unit number from ControllerInfo, which is
            // advanced right after, so disks on one controller get increasing units.
            VirtualDeviceConfigSpec diskSpec = createDiskSpec(datastoreName, ckeys[j], diskSizeKB, DISK_MODE, controleInfo.getNextUnitNumber());

            controleInfo.incrementNextUnitNumber();
            listaDevices.add(diskSpec);
        }
    }


    /**
     * Builds an add-and-create spec for a new thin-provisioned disk of diskSizeKB on controller
     * cKey at unitNumber. The backing path is only "[dsName]", so the host chooses the file name
     * on that datastore. The device key is the negative unit number; unit 2 gives -2.
     */
    private VirtualDeviceConfigSpec createDiskSpec(String dsName, int cKey, long diskSizeKB, String diskMode, int unitNumber) {
        VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
        diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
        diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);

        Main_2.writeLog("createDiskSpec - unitNunber = " + unitNumber);
        VirtualDisk vd = new VirtualDisk();
        vd.setCapacityInKB(diskSizeKB);
        diskSpec.setDevice(vd);
        vd.setKey(unitNumber * -1);
        vd.setUnitNumber(unitNumber);

        vd.setControllerKey(cKey);


        VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();
        String fileName = "[" + dsName + "]";
        diskfileBacking.setFileName(fileName);
        diskfileBacking.setDiskMode(diskMode);

        diskfileBacking.setThinProvisioned(true);
        vd.setBacking(diskfileBacking);

        return diskSpec;
    }


    /**
     * The bus number comes from the key: 200 gives bus 0 and 201 gives bus 1.
     */
    private VirtualDeviceConfigSpec createIdeSpec(int cKey) {
        VirtualDeviceConfigSpec ideSpec = new VirtualDeviceConfigSpec();
        ideSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualIDEController ideCtrl = new VirtualIDEController();
        ideCtrl.setKey(cKey);
        ideCtrl.setBusNumber(cKey - KEY_CONTROLLER_IDE_INIT);
        ideSpec.setDevice(ideCtrl);

        return ideSpec;

    }


    /**
     * The bus is the key minus 1000, so 1000 gives bus 0, and the bus is not shared with other
     * VMs.
     */
    private VirtualDeviceConfigSpec createScsiLSIlogicSpec(int cKey) {
        VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
        scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualLsiLogicController scsiCtrl = new VirtualLsiLogicController();
        scsiCtrl.setKey(cKey);
        scsiCtrl.setBusNumber(cKey - KEY_CONTROLLER_SCSI_INIT);
        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
        scsiSpec.setDevice(scsiCtrl);

        return scsiSpec;
    }

    /**
     * Same layout as createScsiLSIlogicSpec, with the SAS controller type.
     */
    private VirtualDeviceConfigSpec createScsiLSI_SASSpec(int cKey) {
        VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
        scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualLsiLogicSASController scsiCtrl = new VirtualLsiLogicSASController();
        scsiCtrl.setKey(cKey);
        scsiCtrl.setBusNumber(cKey - KEY_CONTROLLER_SCSI_INIT);
        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
        scsiSpec.setDevice(scsiCtrl);

        return scsiSpec;
    }

    /**
     * Same layout as createScsiLSIlogicSpec, with the BusLogic controller type.
     */
    private VirtualDeviceConfigSpec createScsiBUSlogicSpec(int cKey) {
        VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
        scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        VirtualBusLogicController scsiCtrl = new VirtualBusLogicController();
        scsiCtrl.setKey(cKey);
        scsiCtrl.setBusNumber(cKey - KEY_CONTROLLER_SCSI_INIT);
        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
        scsiSpec.setDevice(scsiCtrl);

        return scsiSpec;
    }


    /**
     * Unlike the other SCSI builders, this sets no bus number. It sets controllerKey to 100 and
     * the controller's own SCSI unit to 7.
     */
    private VirtualDeviceConfigSpec createParavirtualSpec(int cKey) {
        VirtualDeviceConfigSpec scsiSpec = new VirtualDeviceConfigSpec();
        scsiSpec.setOperation(VirtualDeviceConfigSpecOperation.add);

        ParaVirtualSCSIController scsiCtrl = new ParaVirtualSCSIController();
        scsiCtrl.setKey(cKey);
        scsiCtrl.setControllerKey(KEY_CONTROLLER_PARAVIRTUAL_INIT);
        scsiCtrl.setScsiCtlrUnitNumber(7);
        scsiCtrl.setSharedBus(VirtualSCSISharing.noSharing);
        scsiSpec.setDevice(scsiCtrl);

        return scsiSpec;
    }

    /**
     * Deletes every snapshot of the VM, whatever its name, each through deleteSnapShot with
     * waiting; the first failure stops the loop.
     */
    private void deleteAllSnapshot(String vmName, VirtualMachineManager vmManager) throws Exception {

        for (String snapshotName : vmManager.getAllSnapshotNameList()) {
            deleteSnapShot(vmName, snapshotName, true);
        }
    }

    /**
     * Gives new snapshots the "SOS" prefix that deletarSnapshotCriadoPeloSos uses to find them.
     */
    private String generateSnapshotName() {
        return SOSTimeString();
    }

    /**
     * Overwrites fileName with a "Ver=6" line, followed by each VM's block as written by
     * VirtualMachineInfo.outputToTextFile.
     */
    private void generateTextFile(ArrayList<VirtualMachineInfo> vmList, String fileName) throws IOException {
        File file = new File(fileName);
        Writer output = new BufferedWriter(new FileWriter(file));
        output.write("Ver=" + VMS_INFO_VERSION + System.getProperty("line.separator"));
        for (VirtualMachineInfo vmi : vmList) {
            vmi.outputToTextFile(output);
        }

        output.close();
    }


    /**
     * Reports the type of the first device whose summary equals "VM Network", ignoring case, as
     * its class name without the package. For example, com.vmware.vim25.VirtualVmxnet3 becomes
     * "VirtualVmxnet3". With no such device it returns "VirtualE1000".
     */
    private String getAdapterCardNetwork(VirtualDevice[] devices) {
        String typeAdapter = TYPE_ADAPTER_NETWORK_E1000;
        String path = "";
        for (VirtualDevice virtualDevice : devices) {
            if (!virtualDevice.getDeviceInfo().getSummary().equalsIgnoreCase("VM Network"))
                continue;

            String typeAux = virtualDevice.getClass().getName();
            Main_2.writeLog(" VM Networkv typeAux " + typeAux);
            path = virtualDevice.getClass().getPackage().getName();
            Main_2.writeLog(" VM Networkv package " + path);
            typeAdapter = typeAux.substring(path.length() + 1);
            Main_2.writeLog(" VM Network " + typeAdapter);
            path = null;

            break;
        }
        return typeAdapter;
    }

    /**
     * Collects the VMs of all given datastores in first-seen order. A VM whose files sit on
     * several datastores is added once, as judged by List.contains.
     */
    private VirtualMachine[] getAllVms(Datastore[] dataStores) throws Exception {
        ArrayList<VirtualMachine> listaDeVms = new ArrayList<VirtualMachine>();

        for (Datastore datastore : dataStores) {
            VirtualMachine[] vms = datastore.getVms();
            Main_2.writeLog("Datastore localizado " + datastore.getName());
            for (VirtualMachine vm : vms) {
                if (!listaDeVms.contains(vm)) {
                    listaDeVms.add(vm);
                    Main_2.writeLog("Maquina virtual localizada " + vm.getName());
                }
            }
        }

        VirtualMachine[] allVMS = new VirtualMachine[listaDeVms.size()];
        for (int i = 0; i < listaDeVms.size(); i++) {
            allVMS[i] = listaDeVms.get(i);
        }
        return allVMS;
    }

    /**
     * Splits on commas and parses each piece, so "1000,1001" gives {1000, 1001}. A space or an
     * empty piece makes Integer.parseInt throw.
     */
    private int[] getArrayIntFromString(String string) {
        String[] arrayOfString = string.split(SEPARADOR_VALORES);
        int[] arrayInt = new int[arrayOfString.length];
        for (int i = 0; i < arrayOfString.length; i++) {
            arrayInt[i] = Integer.parseInt(arrayOfString[i]);
        }
        return arrayInt;
    }


    /**
     * Looks the VM up again by name over its own session. For each vmdk it adds the path, capacity
     * in KB, controller type id and controller key to virtualMachineInfo. The device list is read
     * before reload and the vmdk list after it. Any failure becomes EVSphere with only the
     * message, which getVmsInfo logs before skipping the VM.
     */
    private void getDiskInfo(String vmName, VirtualMachineInfo virtualMachineInfo) throws EVSphere {
        try {
            Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
            GlobalManager gm = new GlobalManager(conn);

            VirtualMachineManager vmm;

            try {
                vmm = gm.searchVmWithName(vmName);
            } catch (Exception e) {
                Main_2.writeLog("getDiskInfo Erro:"+e.getMessage());
                Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                throw new EVSphere("M\ufffdquina virtual " + vmName + " n\ufffdo existe no servidor " + this.server);
            }

            VirtualMachineConfigInfo configuracao = vmm.getVirtualMachine().getConfig();
            VirtualDevice[] devices = configuracao.getHardware().getDevice();
            vmm.reload();
            List<VmdkInfo> vmdkInfoList = vmm.getConfig().getAllVmdkInfo();
            for (VmdkInfo vmdkinfo : vmdkInfoList) {
                Main_2.writeLog("getDiskInfo unitNumber " + vmdkinfo.unitNumber_);
                virtualMachineInfo.addDisk(vmdkinfo.name_, vmdkinfo.capacityInKB_, getDiskControllerType(devices, vmdkinfo.ckey_), vmdkinfo.ckey_);
            }

            gm.disconnect();

            // Same pause, reconnect and lookup sequence as the snapshot methods; a failure here
            // also fails the VM's entry.
            Thread.sleep(3000);
            gm.connect();
            vmm = gm.searchVmWithName(vmName);
            gm.disconnect();

        } catch (Exception e) {
            throw new EVSphere(e.getMessage());
        }
    }

    /**
     * Finds the device whose key equals the disk's controller key and maps its simple class name
     * to a type id. An unlisted controller class counts as BusLogic, and a key that matches no
     * device gives -1. Example: ckey 1000 on a VirtualLsiLogicSASController gives 3. A paravirtual
     * controller's fields are also printed to standard output.
     */
    private int getDiskControllerType(VirtualDevice[] devices, int key) {
        int typeController = ID_TYPE_CONTROLLER_NOT_HAVE;

        for (VirtualDevice device : devices) {

            if (key != device.getKey())
                continue;

            String simpleName = device.getClass().getSimpleName();

            if (device instanceof VirtualSCSIController) {

                if (device instanceof ParaVirtualSCSIController) {
                    ParaVirtualSCSIController paravirtual = (ParaVirtualSCSIController) device;
                    System.out.println("busNumber = " + paravirtual.busNumber);
                    System.out.println("key = " + paravirtual.key);
                    System.out.println("controllerKey = " + paravirtual.controllerKey);
                    System.out.println("scsiCtlrUnitNumber = " + paravirtual.scsiCtlrUnitNumber);
                    System.out.println("unitNumber = " + paravirtual.unitNumber);
                    System.out.println("sharedBus = " + paravirtual.sharedBus);
                }


            }

            switch (simpleName) {
                case TYPE_CONTROLLER_PARAVIRTUAL:
                    typeController = ID_TYPE_CONTROLLER_PARAVIRTUAL;
                    break;
                case TYPE_CONTROLLER_IDE:
                    typeController = ID_TYPE_CONTROLLER_IDE;
                    break;
                case TYPE_CONTROLLER_SCSI_BUS_LOGIC:
                    typeController = ID_TYPE_CONTROLLER_SCSI_BUS_LOGIC;
                    break;
                case TYPE_CONTROLLER_SCSI_LOGIC_PARALLEL:
                    typeController = ID_TYPE_CONTROLLER_SCSI_LOGIC_PARALLEL;
                    break;
                case TYPE_CONTROLLER_SCSI_SAS:
                    typeController = ID_TYPE_CONTROLLER_SCSI_SAS;
                    break;
                default:
                    typeController = ID_TYPE_CONTROLLER_SCSI_BUS_LOGIC;
                    break;
            }
        }
        return typeController;
    }


    /**
     * Reads the folder part of the .vmx path. For "[ds1] myvm/myvm.vmx", the start is two past "]"
     * and the end is the first "/", giving "myvm". A path without "/" makes substring throw.
     */
    private String getFolderName(String vmName) throws Exception {
        String folderName = "";
        Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
        GlobalManager gm = new GlobalManager(conn);
        VirtualMachineManager vmm = gm.searchVmWithName(vmName);
        String tempFolderName = vmm.getVirtualMachine().getConfig().files.vmPathName;
        int posicaoInicial = tempFolderName.indexOf("]") + 2;
        int posicaoFinal = tempFolderName.indexOf("/");
        folderName = tempFolderName.substring(posicaoInicial, posicaoFinal);
        gm.disconnect();
        return folderName;
    }


    /**
     * Returns the first device whose class is exactly VirtualDisk; subclasses do not match, and
     * null means there is none.
     */
    private VirtualDevice getVirtualDisk(VirtualMachineConfigInfo cfg) {
        VirtualDevice[] devices = cfg.getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device.getClass() == VirtualDisk.class) {
                return device;
            }
        }
        return null;
    }

    /**
     * Builds one VirtualMachineInfo per VM with name, firmware, guest, hardware version, memory,
     * CPU count, NIC type and disks. A VM that fails at any step is logged by its managed object
     * id and left out, so the list can be shorter than the input.
     */
    private ArrayList<VirtualMachineInfo> getVmsInfo(VirtualMachine[] vm) throws IOException, EVSphere {

        ArrayList<VirtualMachineInfo> listaVirtualMachineInfo = new ArrayList<VirtualMachineInfo>();

        for (VirtualMachine virtualMachine : vm) {

            try {

                VirtualMachineInfo virtualMachineInfo = new VirtualMachineInfo();
                virtualMachineInfo.setVmName(virtualMachine.getName());
                VirtualMachineConfigInfo configuracao = virtualMachine.getConfig();

                virtualMachineInfo.SetFirmwareType(configuracao.firmware);
                virtualMachineInfo.setGuestFullName(configuracao.getGuestFullName());
                virtualMachineInfo.setGuestID(configuracao.getGuestId());
                virtualMachineInfo.setVmVersion(configuracao.getVersion());

                VirtualHardware vh = configuracao.getHardware();

                virtualMachineInfo.setMemoryMBs(vh.getMemoryMB());
                virtualMachineInfo.setNumCPUs(vh.getNumCPU());
                virtualMachineInfo.setCardAdapterNetwork(getAdapterCardNetwork(vh.getDevice()));


                getDiskInfo(virtualMachine.getName(), virtualMachineInfo);

                listaVirtualMachineInfo.add(virtualMachineInfo);

            } catch (Exception e) {
                Main_2.writeLog("Erro ao ler a vm " + virtualMachine.getMOR().getVal() + ": " + e.toString());
            }
        }

        return listaVirtualMachineInfo;
    }

    /**
     * Same exact-class test as getVirtualDisk(VirtualMachineConfigInfo), returning only whether a
     * match exists.
     */
    private boolean haveVirtualDisk(VirtualMachineConfigInfo cfg) {
        VirtualDevice[] devices = cfg.getHardware().getDevice();
        for (VirtualDevice device : devices) {
            if (device.getClass() == VirtualDisk.class) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides only on whether getAllSnapshotNameList returns null; any non-null list counts as
     * having snapshots, whatever its size.
     */
    private boolean vmPossuiSnapshot(VirtualMachineManager virtualMachineManager) {
        boolean resp = false;

        if (virtualMachineManager.getAllSnapshotNameList() != null)
            resp = true;
        return resp;
    }

    /**
     * Builds a local-time stamp after "SOS": the year minus 2000, then month, day, hour and
     * minute, each padded to two digits. Two calls in the same minute return equal strings.
     */
    private String SOSTimeString() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        return "SOS" + String.format("%d%02d%02d%02d%02d", cal.get(Calendar.YEAR) - 2000, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * Local time to the second, as yyyy-MM-dd HH:mm:ss after "SOS"; unlike SOSTimeString, the
     * result contains a space and colons.
     */
    private String SOSTimeString2() {
        Calendar cal = Calendar.getInstance(); // creates calendar
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "SOS" + dateFormat.format(cal.getTimeInMillis());
    }

    /**
     * Unit labels indexed by how many times GetStringTamanhoFromBytes divided by 1024.
     */
    private final String[] INDICADOR_DE_TAMANHO = new String[]{"B", "KB", "MB", "GB", "TB"};

    /**
     * Divides by 1024 in long arithmetic until the quotient is below 1024, counting the divisions.
     * Example: 5,000,000 gives 4882 (count 1, not yet below 1024), then 4 (count 2), so "4.0 MB";
     * the remainder is dropped at every step. Values below 1024 give "0.0 KB". The labels cover
     * only values below 1024 to the fifth power.
     */
    private String GetStringTamanhoFromBytes(long espacolivreB) {
        boolean continuar = true;
        int indiceMarcador = 0;
        double tamanho = 0;
        int divisor = 1024;
        while (continuar) {
            tamanho = espacolivreB / divisor;
            if (tamanho < divisor) {
                indiceMarcador++;
                continuar = false;
            } else {
                espacolivreB = (long) tamanho;
                indiceMarcador++;
            }
        }
        return tamanho + " " + INDICADOR_DE_TAMANHO[indiceMarcador];

    }

    /**
     * espacoNecessario is in KB and is multiplied by 1024 to compare with free bytes. A datastore
     * qualifies only with strictly more free space; "1048576" needs more than 1073741824 bytes.
     * Returns the qualifying names joined with commas, such as "ds1,ds2", and throws EVSphere when
     * none qualifies.
     */
    public String GetListaDatastore(String espacoNecessario) throws RemoteException, MalformedURLException, EVSphere {
        ArrayList<String> listaDataStoreComEspaco = new ArrayList<String>();
        Main_2.writeLog("GetListaDatastore espacoNecessario=" + espacoNecessario);
        long espacoNecessarioB = Long.parseLong(espacoNecessario) * 1024;

        String result = "";
        ServiceInstance si = new ServiceInstance(new URL("https://" + this.server
                + "/sdk/"), this.userName, this.password, false);
        Folder rootFolder = si.getRootFolder();
        Datacenter dc = (Datacenter) new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", DC_NAME);
        int tamanho = dc.getDatastores().length;
        long espacolivreB = 0;
        for (int i = 0; i < tamanho; i++) {
            espacolivreB = dc.getDatastores()[i].getInfo().getFreeSpace();
            Main_2.writeLog("Espaco livre no " + dc.getDatastores()[i].getName() + " =" + GetStringTamanhoFromBytes(espacolivreB));

            if (espacolivreB > espacoNecessarioB) {
                Main_2.writeLog("datastore que tem espaco =" + dc.getDatastores()[i].getName());
                listaDataStoreComEspaco.add(dc.getDatastores()[i].getName());
            }

        }
        si.getServerConnection().logout();

        if (listaDataStoreComEspaco.size() == 0) {
            throw new EVSphere("Nenhum Datastore tem espa\ufffdo livre neste servidor");
        }

        for (String datastoreName : listaDataStoreComEspaco) {
            result += datastoreName + SEPARADOR_VALORES;
        }
        // Cuts the trailing comma left by the join loop; the list is known to be non-empty here,
        // so lastIndexOf finds it.
        int indexLast = result.lastIndexOf(SEPARADOR_VALORES);
        result = result.substring(0, indexLast);

        return result;
    }


    /**
     * Returns the path, capacity in KB and controller type id of each vmdk, in VmdkInfo order. It
     * uses the same lookup, reload and reconnect sequence as getDiskInfo.
     */
    public ArrayList<InfoVMDK> GetListaInfoVMDK(String vmName) throws EVSphere {
        ArrayList<InfoVMDK> result = new ArrayList<InfoVMDK>();

        try {
            Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
            GlobalManager gm = new GlobalManager(conn);

            VirtualMachineManager vmm;

            try {
                vmm = gm.searchVmWithName(vmName);
            } catch (Exception e) {
                Main_2.writeLog("Erro:"+e.getMessage());
                Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                throw new EVSphere("M\ufffdquina virtual " + vmName + " n\ufffdo existe no servidor " + this.server);
            }

            VirtualMachineConfigInfo configuracao = vmm.getVirtualMachine().getConfig();
            VirtualDevice[] devices = configuracao.getHardware().getDevice();
            vmm.reload();
            List<VmdkInfo> vmdkInfoList = vmm.getConfig().getAllVmdkInfo();
            for (VmdkInfo vmdkinfo : vmdkInfoList) {

                InfoVMDK infoVMDKtemp = new InfoVMDK();

                infoVMDKtemp.setPathVMDK(vmdkinfo.name_);
                infoVMDKtemp.setCapacityKB(vmdkinfo.capacityInKB_);
                infoVMDKtemp.setTypeController(getDiskControllerType(devices, vmdkinfo.ckey_));

                result.add(infoVMDKtemp);
            }

            gm.disconnect();

            Thread.sleep(3000);
            gm.connect();
            vmm = gm.searchVmWithName(vmName);
            gm.disconnect();

        } catch (Exception e) {
            throw new EVSphere(e.getMessage());
        }

        return result;

    }

    /**
     * Splits the .vmx path into datastore and relative path and formats them into a query string.
     * Example: "[ds1] vm/vm.vmx" gives "vm/vm.vmx?dcPath=ha-datacenter&dsName=ds1". Every failure,
     * including a missing VM, ends as the outer server-connection EVSphere, because the inner one
     * is caught and replaced.
     */
    public String GetVmxSpec(String vmName) throws EVSphere {
        String pathVmx = "";
        String datastore = "";
        final String vmxSpec = "%s?dcPath=ha-datacenter&dsName=%s";
        String result = "";
        String strError = "";
        try {
            Connection conn = new Connection("https://" + this.server + "/sdk/", this.userName, this.password);
            GlobalManager gm = new GlobalManager(conn);
            VirtualMachineManager vmm;

            try {
                vmm = gm.searchVmWithName(vmName);
                String vmxPathFile = vmm.getVirtualMachine().getConfig().files.getVmPathName();
                datastore = vmxPathFile.substring(vmxPathFile.indexOf("[") + 1, vmxPathFile.indexOf("]"));
                // The +2 skips "] ", so the path must have the "[ds] relative" form.
                pathVmx = vmxPathFile.substring(vmxPathFile.indexOf("]") + 2);

            } catch (Exception e) {
                try {
                    strError = e.getMessage();
                } catch (Exception e1) {
                }
                Main_2.writeLog("Erro:"+strError+" ao executar o GetVmxSpec");
                Main_2.writeLog("M\ufffdquina n\ufffdo existe no servidor");
                throw new EVSphere("M\ufffdquina virtual " + vmName + " n\ufffdo existe no servidor " + this.server);
            }

            result = String.format(vmxSpec, pathVmx, datastore);
        } catch (Exception e) {
            try {
                strError = e.getMessage();
            } catch (Exception e1) {
            }
            Main_2.writeLog("Erro ao conectar no servidor " + this.server +" chamando GetVmxSpec");
            throw new EVSphere("Erro ao conectar no servidor " + this.server);
        }
        return result;
    }

    /**
     * Opens a session only to read the API version, shortened by GetVersionApiVmware, then logs
     * out.
     */
    public String GetVersaoHost() throws RemoteException, MalformedURLException {
        ServiceInstance si = new ServiceInstance(new URL("https://" + this.server
                + "/sdk/"), this.userName, this.password, false);

        String version = GetVersionApiVmware(si);
        si.getServerConnection().logout();
        return version;
    }

    /**
     * Keeps the text before the second dot when the last dot sits past index 2. Trace for "a.b.c"
     * with one-character parts: the last dot is at 3 > 2 and the second dot is at 3, giving "a.b".
     * "a.b" has its last dot at 1 and is returned unchanged, and so is a two-part value whose last
     * dot is at 2. createVM2 parses the result as a float.
     */
    private String GetVersionApiVmware(ServiceInstance si) {
        String version = si.getAboutInfo().getApiVersion();
        if (version.lastIndexOf('.') > 2) {
            String newVersion = "";
            int posicao = version.indexOf(".", version.indexOf(".") + 1);
            newVersion = version.substring(0, posicao);
            return newVersion;
        }

        return version;
    }



}
