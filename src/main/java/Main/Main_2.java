/*
 * Starts the program. It stores up to three arguments (the ready-flag file path, the port and the
 * SOS folder) in static fields that the socket server reads, then constructs VSphereSocketServer.
 * It also keeps a timestamped log in vsphere.log inside the SOS folder and offers a helper that
 * overwrites a file in that folder.
 */
package Main;

import TelleZa.VSphereSocketServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Main_2 {
	  static String nameLog ="logVsphere.txt";
	  
	  static File file_Log;

	  public static String pasta;
	  public static String pastaSOS;
	  
public static int  porta;

static Writer output;

public static String fileName = "serverready.txt";

	  public static void main(String[] args) {
		  // pastaSOS is still null here, so File(null, name) puts these first log lines in
		  // vsphere.log in the working directory.
		  writeLog("Main iniciado"); 
		    for (String value : args){
		    	writeLog("argumento = " + value); 
		    }
		
		    if(args.length > 0) {
		    	File fileReceiver = new File(args[0]);
		    	pasta = fileReceiver.getParent();
		    	// The full path becomes the ready-flag file that the server recreates, and its
		    	// parent folder becomes the default SOS folder.
		    	fileName = args[0];
		    	writeLog("Pasta recebida por argumento "+fileName); 
		    	   
		    	if(args.length > 1) {
		    	writeLog("Porta setada "+args[1]); 
		    	// A port that is not numeric throws NumberFormatException and stops startup.
		    	porta = Integer.parseInt(args[1]);
		    	}
		    	
		    	if(args.length > 2) {
		    	writeLog("Pasta SOS setada "+args[2]); 
		    	pastaSOS = args[2];
		    	} else {
		    		writeLog("Pasta SOS setada default"+pasta); 
		    		pastaSOS = pasta;
		    	}
		    } else {
		    	Path currentRelativePath = Paths.get("");
		    final String s = currentRelativePath.toAbsolutePath().toString();
		    // With no arguments, the working directory serves as both folders, with backslashes
		    // turned into forward slashes.
		    pasta = s.replace("\\", "/");
		    pastaSOS =pasta;
		    }
		    writeLog("Iniciando servidor na porta " + porta); 
		    @SuppressWarnings("unused")
			VSphereSocketServer socket = new VSphereSocketServer();
		  }

		  public static void writeLog(String msg) {
		    File file = new File(pastaSOS, "vsphere.log");
		    if (!file.exists()) {
		      try {
		        file.createNewFile();
		      } catch (IOException e) {
		      }
		    }
		    Writer saida = null;
		    try {
		      DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		      Date date = new Date();
		      // Opened in append mode and closed after each message, so every line reaches the
		      // disk on its own; write errors are ignored.
		      saida = new BufferedWriter(new FileWriter(file, true));
		      saida.write(dateFormat.format(date) +" "  + msg + System.getProperty("line.separator"));
		      saida.flush();
		    } catch (IOException ex) {
		    } finally {
		      try {
		        if (saida != null)
		          saida.close();
		      } catch (IOException ex) {
		      }
		    }
		  }
		  
		  public static void writeFile(File _file,String msg) {
			    // Only the file name of _file is kept; the file goes in the SOS folder, and its
			    // content is replaced, not appended.
			    File file = new File(pastaSOS, _file.getName());
			    if (!file.exists()) {
			      try {
			        file.createNewFile();
			      } catch (IOException e) {
				        System.out.println(e.toString());
			      }
			    }
			    Writer saida = null;
			    try {
			      saida = new BufferedWriter(new FileWriter(file));
			      saida.write(msg + System.getProperty("line.separator"));
			      saida.flush();
			    } catch (IOException ex) {
				        System.out.println(ex.toString());
			    } finally {
			      try {
			        if (saida != null)
			          saida.close();
			      } catch (IOException ex) {
			    	  
			      }
			    }
			  }
		
		
	  }
