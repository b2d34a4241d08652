/*
 * Writes a text list of a VM's disks for backup. For each disk not excluded, it writes the disk
 * name, its current change ID, the changed-block lines since a previously recorded change ID, and
 * then an end marker. The constructor deletes any old list file and, for incremental runs, loads
 * the earlier path/change-ID pairs into a ManagerChangeIDBackup. writeTxtList then looks up each
 * disk's earlier ID there and asks the SnapshotManager which blocks changed since it.
 */
package CalbeTor;

import Main.Main_2;

import TelleZa.EVSphere;

import com.cybozu.vmbkp.soap.SnapshotManager;
import com.cybozu.vmbkp.util.VmdkInfo;
import com.vmware.vim25.FileFault;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AlteracoesMaquinaVirtualBackup {
	/**
	 * Written after each included disk's block lines so a reader can tell where that disk's entry
	 * ends.
	 */
	private final String FLAG_END_CHANGE = "EndCBT";
	private final String MENSAGEM_ERRO_FILEFAULT = "N\ufffdo foi possivel obter o CBT da VM ";
	private File fileTxtList;
	private ManagerChangeIDBackup managerChangeIDBackup;
	
	public AlteracoesMaquinaVirtualBackup(String _fileTxtList, String _paths, String _changeIDs) {
		Main_2.writeLog("Construtor AlteracoesMaquinaVirtualBackup");
		this.fileTxtList = new File(_fileTxtList);
		
		if(this.fileTxtList.exists()) {
			if(this.fileTxtList.delete())  {
				Main_2.writeLog(fileTxtList + " arquivo deletado com sucesso");
			} else {
				Main_2.writeLog("Falha ao apagar o arquivo" + fileTxtList);
			}
		}
		
		managerChangeIDBackup = new ManagerChangeIDBackup();
		String arrayPaths[] = null;
		String arrayChangeIDs[] = null;
		
		// Both arguments must be null together for a full backup. The manager then stays empty and
		// every lookup returns "*".
		if(_paths == null && _changeIDs == null) {
			// rotina backup total
		} else { // rotina backup incremental
			// Pairs are matched by position. For example, "a.vmdk#b.vmdk" and "id1#id2" give
			// (a.vmdk, id1) and (b.vmdk, id2); if the counts differ, addValues stores nothing.
			arrayPaths = _paths.split("#");
			arrayChangeIDs = _changeIDs.split("#");
			managerChangeIDBackup.addValues(arrayPaths, arrayChangeIDs);
		}
	}
	
	public void writeTxtList(List<VmdkInfo> listaVmdkInfo, SnapshotManager snapshotManager, ArrayList<String> listaDiscoExcluidoBackup) throws Exception {
		Main_2.writeLog("writeTxtList ");
		Writer saida = null;
		LinkedList<InfoChangeDisk> listaDeBlocosAlterados = new LinkedList<InfoChangeDisk>();
		Main_2.writeLog("nome do txt list " + fileTxtList);
		
		try {
			saida = new BufferedWriter(new FileWriter(fileTxtList));
			String disco = "";
			String changeID = "";
			Main_2.writeLog("quantidade de  listaVmdkInfo= " + listaVmdkInfo.size());
			
			Iterator<VmdkInfo> iterator = listaVmdkInfo.iterator();
			while (iterator.hasNext()) {
				VmdkInfo vmdkInfo = iterator.next();			
				disco = vmdkInfo.name_;
				
				// Excluded disks are skipped entirely, with no name, ID or end marker.
				if(!listaDiscoExcluidoBackup.contains(vmdkInfo.name_)) {    // verifica se o disco nao eh excluido do backup
					// Each entry is laid out as the name line, the current change ID line, zero or
					// more block lines, and the EndCBT line.
					saida.write(disco + System.getProperty("line.separator"));
					saida.write(vmdkInfo.changeId_ + System.getProperty("line.separator"));
					
					// Yields "*" when the disk is not among the earlier pairs, as in a full backup
					// or for a newly added disk, and that value is passed to the SnapshotManager
					// unchanged.
					changeID = managerChangeIDBackup.getChangeIDFromVmdk(disco);
					Main_2.writeLog("ChangeId:" + changeID + " do Vmdk:" +  disco);
					
					try {
						// Block lines are written only when the disk reports changes; otherwise
						// the entry holds just the name, ID and marker.
						if(snapshotManager.isChangedDisk(vmdkInfo, changeID)) {						
							listaDeBlocosAlterados.addAll(snapshotManager.getChangedBlocksOfDiskList(vmdkInfo, changeID));
							
							Iterator<InfoChangeDisk> it = listaDeBlocosAlterados.iterator();      
							InfoChangeDisk infoChangeDisk;							
							while(it.hasNext()) {
								infoChangeDisk = it.next();
								saida.write(infoChangeDisk.getValuesFormatados() + System.getProperty("line.separator"));
							}					 
							
							// The list is shared across disks, so clearing it keeps the next disk
							// from repeating these blocks.
							listaDeBlocosAlterados.clear();
						}								
					} catch (FileFault e) {
						Main_2.writeLog(MENSAGEM_ERRO_FILEFAULT + " (" + e.getMessage() + ")");
						throw e;
					}
					saida.write(FLAG_END_CHANGE + System.getProperty("line.separator"));
				}
			}			
			saida.flush();		
		} catch(FileFault ef) {
			Main_2.writeLog(MENSAGEM_ERRO_FILEFAULT + " (" + ef.getMessage() + ")");
			 throw ef;
		} catch (RemoteException re) {
			 Main_2.writeLog("RemoteException (" + re.getMessage() + ")");
			 throw re;
		} catch (Exception e) {
			Main_2.writeLog("Exception (" + e.getMessage() + ")");
			throw new EVSphere(MENSAGEM_ERRO_FILEFAULT + " (" + e.getMessage() + ")");
		} finally {
			// Errors from closing are ignored, so an exception raised in the try block still
			// reaches the caller.
			try {
				if (saida != null){
					saida.close();
				}
			} catch (IOException e) {}
		}		
	}
}
