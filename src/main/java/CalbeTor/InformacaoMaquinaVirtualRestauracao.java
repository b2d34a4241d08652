/*
 * Writes the name of every disk in the given list, one per line, to a text file. FileWriter
 * replaces any earlier content, and the disks are written in the list's iteration order.
 */
package CalbeTor;

import com.cybozu.vmbkp.soap.SnapshotManager;
import com.cybozu.vmbkp.util.VmdkInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class InformacaoMaquinaVirtualRestauracao {
	private File fileTxtList;
	
	public InformacaoMaquinaVirtualRestauracao(String _fileTxtList) {
		this.fileTxtList = new File(_fileTxtList);
	}
	
	public void writeTxtList(List<VmdkInfo> listaVmdkInfo, SnapshotManager snapshotManager) {
		Writer saida = null;
		
		try {
			saida = new BufferedWriter(new FileWriter(fileTxtList));
			
			Iterator<VmdkInfo> iterator = listaVmdkInfo.iterator();
			while (iterator.hasNext()) {
				VmdkInfo vmdkInfo = iterator.next();
				saida.write(vmdkInfo.name_ + System.getProperty("line.separator"));				
			}			
			saida.flush();		
		} catch (IOException e) {
		} finally {
			// Closing in finally releases the file handle even after a failure; close errors are
			// ignored as well.
			try {
				if (saida != null){
					saida.close();
				}
			} catch (IOException e) {
			}
		}		
	}	
}
