/*
 * Receives command messages over a socket and turns each into a call on a VSphere object, replying
 * to each handled request except the shutdown command with one SocketMessage. processMessage reads
 * the command number and dispatches to one handler per command, then sends whatever response that
 * handler returns. Each handler writes an int result code first, then an optional message text and
 * any payload. A connect command must come first, because it creates the VSphere instance that the
 * other handlers use, and that instance stays in a field across later messages. Handlers catch
 * exceptions from the VSphere calls and turn them into per-command error codes instead of letting
 * them escape.
 */
package TelleZa;

import LocalServer.SOSSocketServer;
import LocalServer.SocketMessage;

import Main.Main_2;

import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Subclass of SOSSocketServer that supplies processMessage; the quitRun and finalizarPrograma
 * flags and sendMessage used here are not declared in this class, so they come from the
 * superclass.
 */
public class VSphereSocketServer extends SOSSocketServer {

    /**
     * Set by the connect command and null until the first successful connect, so a handler that
     * runs before that throws NullPointerException on its vSphere call, and its catch turns this
     * into that command's error code.
     */
    private VSphere vSphere;

    /**
     * Command numbers carried by messages. CMD_RESPONSE (0) is used only as the command of
     * outgoing replies, while the request commands run consecutively from 1000 to 1017.
     */
    private final int CMD_RESPONSE                = 0;
    private final int CMD_CONNECT_VSPHERE         = 1000;
    private final int CMD_DISCONNECT_VSPHERE      = 1001;
    private final int CMD_GET_VMS_INFO            = 1002;
    private final int CMD_CREATE_VM               = 1003;
    private final int CMD_CREATE_SNAPSHOT         = 1004;
    private final int CMD_DELETE_SNAPSHOT         = 1005;
    private final int CMD_REVERT_SNAPSHOT         = 1006;
    private final int CMD_CREATE_SNAPSHOT_INC     = 1007; 
    private final int CMD_GET_LISTA_DATASTORE     = 1008; 
    private final int CMD_GET_LISTA_INFO_VMDK     = 1009;
    private final int CMD_CHECK_VM_EXIST          = 1010;
    private final int CMD_ADD_DISK_VM             = 1011;
    private final int CMD_REMOVE_DISK_VM          = 1012;
    private final int CMD_FINALIZAR_APP           = 1013;
    private final int CMD_GET_VMX_SPEC            = 1014;
    private final int CMD_GET_VERSION_HOST        = 1015;
    private final int CMD_REMOVE_ALL_SNAPSHOT_VM  = 1016;
    private final int CMD_CREATE_VM_2             = 1017;
            
    /**
     * Result codes, sent as the first int parameter of every reply, where 0 means success. Some
     * codes are shared: the host version handler reports 4 like the VM info handler, and the
     * remove-all-snapshots handler reports 7 like single snapshot deletion.
     */
    private final int RESULT_OK                   = 0;
    private final int RESULT_GENERIC_ERROR        = 1;
    private final int RESULT_INVALID_COMMAND      = 2;
    private final int RESULT_CONNECT_ERROR        = 3;
    private final int RESULT_GET_VMS_INFO_ERROR   = 4;
    private final int RESULT_CREATE_VM_ERROR      = 5;
    private final int RESULT_CREATE_SNAPSHOT_ERROR= 6;
    private final int RESULT_DELETE_SNAPSHOT_ERROR= 7;
    private final int RESULT_REVERT_SNAPSHOT_ERROR= 8;
    private final int RESULT_CREATE_SNAPSHOT_INC_ERROR = 9;
    private final int RESULT_FILE_FAULT_ERROR    = 10;
    private final int RESULT_CHECK_VM_EXIST_ERROR = 11;
    private final int RESULT_REMOVE_DISK_VM_ERROR = 12;
    private final int RESULT_ADD_DISK_VM_ERROR  = 13;
    private final int RESULT_GET_VMX_SPEC_ERROR = 14;
    private final int RESULT_GET_LISTA_DATASTORE_ERROR  = 15;
    private final int RESULT_GET_LISTA_INFO_VMDK_ERROR  = 16;
    private final int RESULT_CREATE_VM_2_ERROR = 17;

    // this function must be implemented
    @Override
    protected void processMessage(SocketMessage message) {
        // ignore empty messages
        if (message.getMessage().length() > 1) {
            // Only messages whose text is longer than one character reach this point; shorter ones
            // are dropped without any reply, so a client waiting for a response would wait in
            // vain.
            int   command  = message.getCommand();
            System.out.println("Comando recebido = " + command );
            // initialize response
            SocketMessage resposta = new SocketMessage(CMD_RESPONSE);
            // verify command
            switch (command){
                // Each case passes the request and the fresh reply to a handler and stores what
                // comes back; every handler returns the same object it was given, already holding
                // the result code and payload.
                case CMD_CONNECT_VSPHERE:
                    resposta = processConnectVSphere(message, resposta);
                    break;
                case CMD_DISCONNECT_VSPHERE:
                    resposta = processDisconnectVSphere(message, resposta);
                    break;
                case CMD_GET_VMS_INFO:
                    resposta = ProcessGetVMsInfo(message, resposta);
                    break;
                case CMD_CREATE_VM:
                    resposta = processCreateVM(message, resposta);
                    break;
                case CMD_CREATE_VM_2:
                    resposta = processCreateVM2(message, resposta);
                    break;
                case CMD_CREATE_SNAPSHOT:
                    resposta = processCreateSnapShot(message, resposta);
                    break;
                case CMD_DELETE_SNAPSHOT:
                    resposta = processDeleteSnapShot(message, resposta);
                    break;
                case CMD_REVERT_SNAPSHOT:
                    resposta = processRevertSnapShot(message, resposta);
                    break;    
                case CMD_CREATE_SNAPSHOT_INC:
                    resposta = processCreateSnapShotIncremental(message, resposta);
                    break;
                case CMD_GET_LISTA_DATASTORE:
                    resposta = processGetListaDataStore(message, resposta);
                    break;
                case CMD_GET_LISTA_INFO_VMDK:
                    resposta = processGetListaInfoVMDK(message,resposta);
                    break;
                case CMD_CHECK_VM_EXIST:
                    resposta = processExisteVMnoHost(message, resposta);
                    break;
                case CMD_ADD_DISK_VM:
                    resposta = processAttachDiskToVmForBackup(message, resposta);
                    break;
                case CMD_REMOVE_DISK_VM:
                    resposta = processRemoveDiskToVm(message, resposta);
                    break;
                // Both flags are set and the JVM exits inside this case, so no reply is sent for
                // this command and the break below is not reached.
                case CMD_FINALIZAR_APP:
                    finalizarPrograma = true;
                    quitRun = true;
                    Main_2.writeLog("Saindo da aplicação");
                    System.exit(0);
                    break;
                case CMD_GET_VMX_SPEC:
                    resposta = processGetVmxSpec(message, resposta);
                    break;   
                case CMD_GET_VERSION_HOST:
                    resposta = ProcessGetVersaoHost(message, resposta);
                    break;
                case CMD_REMOVE_ALL_SNAPSHOT_VM:
                    resposta = deletarSnapshotCriadoPeloSos(message, resposta);
                    break;
                // Unknown command numbers get RESULT_INVALID_COMMAND (2) with no message text, so
                // the client still receives a reply it can check.
                default:
                    // default: command not found
                    resposta.addIntParameter(RESULT_INVALID_COMMAND);
                    break;
            }
            // send response to client
            sendMessage(resposta);
        }
    }

    //---------------------------------------------------------------------------------------------
    private SocketMessage processCreateVM(SocketMessage message, SocketMessage resposta) {
        // Parameters 1 to 9 are read in order: all are strings except an int at 3 and a long at 7,
        // and they go straight to createVM. Parameter 1 is read before the try, so an exception
        // from that read is not caught here.
        String vmName = message.getStringParameter(1);
        try {
            CreateVMInfo createVmInfo = vSphere.createVM(vmName,message.getStringParameter(2),message.getIntParameter(3),
                                                         message.getStringParameter(4),message.getStringParameter(5),
                                                         message.getStringParameter(6),message.getLongParameter(7), 
                                                         message.getStringParameter(8),message.getStringParameter(9));
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            // The empty string fills the message slot so the success layout is code, text, folder
            // name, VM name, with the text always second, as it is in error replies.
            resposta.addStringParameter("");
            resposta.addStringParameter(createVmInfo.getFolderName());
            resposta.addStringParameter(createVmInfo.getVmName());
            Main_2.writeLog("Criado com sucesso a vm");
        } catch (EVSphere ex) {
            resposta.addIntParameter(RESULT_CREATE_VM_ERROR); // erro result command => failed
            String motivo = "";
            resposta.addStringParameter("Erro ao criar a máquina virtual " + vmName + " motivo ="+motivo );
        } catch (Exception ex) {
            // writeLog is wrapped so that a failure while logging cannot stop the error reply from
            // being built.
            try {
                Main_2.writeLog("message erro  = "+ex.getMessage());
            } catch (Exception ex1) {
            }
            resposta.addIntParameter(RESULT_CREATE_VM_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao criar a máquina virtual " + vmName );
        }
        // Runs for both outcomes, after the reply is complete, so the log shows exactly what will
        // be sent.
        Main_2.writeLog("Resposta criacao Vm " + resposta.getMessage());
        return resposta;
    }   
    //---------------------------------------------------------------------------------------------
    private SocketMessage processCreateVM2(SocketMessage message, SocketMessage resposta) {
        // Same flow and reply layout as processCreateVM, but a tenth string parameter is passed to
        // createVM2 and both failure paths use code 17 instead of 5.
        String vmName = message.getStringParameter(1);
        try {
            CreateVMInfo createVmInfo = vSphere.createVM2(vmName,message.getStringParameter(2),message.getIntParameter(3),
                                                         message.getStringParameter(4),message.getStringParameter(5),
                                                         message.getStringParameter(6),message.getLongParameter(7), 
                                                         message.getStringParameter(8),message.getStringParameter(9),message.getStringParameter(10));
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter("");
            resposta.addStringParameter(createVmInfo.getFolderName());
            resposta.addStringParameter(createVmInfo.getVmName());
            Main_2.writeLog("Criado com sucesso a vm");
        } catch (EVSphere ex) {
            resposta.addIntParameter(RESULT_CREATE_VM_2_ERROR); // erro result command => failed
            String motivo = "";
            resposta.addStringParameter("Erro ao criar a máquina virtual " + vmName + " motivo ="+motivo );
        } catch (Exception ex) {
            try {
                Main_2.writeLog("message erro  = "+ex.getMessage());
            } catch (Exception ex1) {
            }
            resposta.addIntParameter(RESULT_CREATE_VM_2_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao criar a m\ufffdquina virtual " + vmName );
        }
        Main_2.writeLog("Resposta criacao Vm " + resposta.getMessage());
        return resposta;
    }
    //--------------------------------------------------------------------------------------------
    private SocketMessage processCreateSnapShot(SocketMessage message, SocketMessage resposta) {
        // Request layout: 1 VM name, 2 a string and 3 a boolean passed to createSnapshot, 4 the
        // count of disks left out of the backup, then that many disk names starting at position 5.
        String vmName = message.getStringParameter(1);
        ArrayList<String> listaDiscoExcluidoBackup = new ArrayList<String>();
        try {
            //extrair a quantidade de disco que foi excluido do backup
            int quant = message.getIntParameter(4);
            for(int i = 0 ; i < quant; i++){
                listaDiscoExcluidoBackup.add(message.getStringParameter(5+i));
            }
        } catch (Exception e) {
        }
        
         try {    
            // Success reply: code 0, empty text, snapshot name, datastore name. Any exception,
            // EVSphere ones included, ends in code 6 with the exception's own message as the text.
            InfoSnapshot info = vSphere.createSnapshot(vmName, message.getStringParameter(2),message.getBooleanParameter(3), listaDiscoExcluidoBackup);
            
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter("");
            resposta.addStringParameter(info.getSnapName());
            resposta.addStringParameter(info.getDatastoreName()); 
        } catch (Exception ex) {
            try {
                Main_2.writeLog("ProcessCreateSnapShot message erro  = "+ex.getMessage());
            } catch (Exception e) {
            }
            resposta.addIntParameter(RESULT_CREATE_SNAPSHOT_ERROR); // erro result command => failed
            resposta.addStringParameter(ex.getMessage());
        }
        return resposta;
    }

    //--------------------------------------------------------------------------------------------
    private SocketMessage processCreateSnapShotIncremental(SocketMessage message, SocketMessage resposta) {
        // Request layout: 1 VM name, 2 a string, 3 a boolean, 4 VMDK values, 5 change IDs, 6 the
        // count of excluded disks, then that many names starting at position 7.
        String vmName = message.getStringParameter(1);
        String valoresVmdk   = "";
        String valoresChangeIds ="";
        String errorStr = "";
        ArrayList<String> listaDiscoExcluidoBackup = new ArrayList<String>();
        // If parameter 4 cannot be read, null is passed on to createSnapshotIncremental and the
        // request is not aborted.
        try {
            valoresVmdk = message.getStringParameter(4);    
        }
        catch(Exception e){
            valoresVmdk = null;
        }
        // Any exception in this block, including one from the length call in the first log line,
        // sets the change IDs to null, and that null is what createSnapshotIncremental receives.
        try {
            valoresChangeIds = message.getStringParameter(5);    
            Main_2.writeLog("size ChangeID: "+valoresChangeIds.length());
            Main_2.writeLog("Valores recebidos de ChangeID: "+valoresChangeIds);
        }
        catch(Exception e){
            valoresChangeIds = null;
            Main_2.writeLog("error: valoresChangeIds = null");
        }
         // Example: a count of 3 reads parameters 7, 8 and 9; read failures are swallowed as in
         // processCreateSnapShot, keeping the names already collected.
         try {
            //extrair a quantidade de disco que foi excluido do backup
            int quant = message.getIntParameter(6);
            for(int i = 0 ; i < quant; i++){
                listaDiscoExcluidoBackup.add(message.getStringParameter(7+i));
            }
        } catch (Exception e) {
        }
        
        try {     
            // Same success layout as a full snapshot: code 0, empty text, snapshot name, datastore
            // name.
            InfoSnapshot info = vSphere.createSnapshotIncremental(vmName, message.getStringParameter(2),message.getBooleanParameter(3), valoresVmdk, valoresChangeIds, listaDiscoExcluidoBackup);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter("");
            resposta.addStringParameter(info.getSnapName());
            resposta.addStringParameter(info.getDatastoreName());
        } catch (EVSphereFileFault ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessCreateSnapShotIncremental message erro  = "+errorStr);
            resposta.addIntParameter(RESULT_FILE_FAULT_ERROR); // erro result command => failed
            resposta.addStringParameter(errorStr);
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessCreateSnapShotIncremental message erro  = "+errorStr);
            resposta.addIntParameter(RESULT_CREATE_SNAPSHOT_INC_ERROR); // erro result command => failed
            resposta.addStringParameter(errorStr +" da m\ufffdquina virtual " + vmName);
        }
        return resposta;        
    }

    //---------------------------------------------------------------------------------------------
    private SocketMessage processConnectVSphere(SocketMessage message, SocketMessage resposta) {
        // Parameters 1 to 3 are server, user name and password; only the server and user name are
        // written to the log.
        String server   = message.getStringParameter(1);
        String userName = message.getStringParameter(2);
        String password = message.getStringParameter(3);
        Main_2.writeLog("Server ="+ server);
        Main_2.writeLog("username=" + userName);
        String errorStr = "";
        try {
            // The field is assigned only if the constructor returns normally, so a failed connect
            // leaves any earlier VSphere instance in place, while a successful one replaces it for
            // all later commands.
            vSphere = new VSphere(server, userName, password);//connect info contains all necessary information for connect
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            } catch (RemoteException | MalformedURLException ex) {
                Main_2.writeLog("ProcessConnectVSphere message erro  = "+errorStr);
                Main_2.writeLog("Server ="+ server);
                Main_2.writeLog("username=" + userName);
                resposta.addIntParameter(RESULT_CONNECT_ERROR); // erro result command => failed
                resposta.addStringParameter("Erro ao estabelecer conex\ufffdo com o servidor " + server + ".\n"
                    + "Verifique:\n"+
                    "Se IP/Name, usu\ufffdrio e senha est\ufffdo corretos.");
            } catch (Exception ex) {
                Main_2.writeLog(ex.getMessage());
                resposta.addIntParameter(RESULT_CONNECT_ERROR); // erro result command => failed
                resposta.addStringParameter("Erro ao estabelecer conex\ufffdo com o servidor " + server + ".");
            }   
        Main_2.writeLog("Resposta conexao =" + resposta.getMessage());
        return resposta;
    }

    //--------------------------------------------------------------------------------------------
    private SocketMessage processDeleteSnapShot(SocketMessage message, SocketMessage resposta) {
        // Parameters 1 and 2 are the VM and snapshot names; parameter 3, whether to wait for the
        // deletion, is optional.
        String vmName = message.getStringParameter(1);
        String snapName = message.getStringParameter(2);
        //verificando se é para esperar
        boolean waitDelete = true;
        // If parameter 3 cannot be read, waitDelete stays true, so a request with only two
        // parameters waits for the deletion to finish.
        try {
            // aguardar a conclusão da exclusão
            waitDelete = message.getBooleanParameter(3);
        } catch (Exception e) {
            //por padrão aguardar a conclusão
            waitDelete = true;
        }
                
        String errorStr = "";
        try {
            // On failure the reply is code 7 with a text naming both the snapshot and the VM; the
            // exception message goes only to the log.
            vSphere.deleteSnapShot(vmName, snapName,waitDelete);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessDeleteSnapShot message erro  = "+errorStr);
            resposta.addIntParameter(RESULT_DELETE_SNAPSHOT_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao remover snapshot " + snapName + " da m\ufffdquina virtual " + vmName);
        }
        return resposta;        
    }
    //--------------------------------------------------------------------------------------------
    private SocketMessage processDisconnectVSphere(SocketMessage message, SocketMessage resposta) {
        // Sets the quitRun flag and replies 0 without touching the vSphere field; processMessage
        // still sends this reply after the handler returns.
        quitRun = true;
        resposta.addIntParameter(RESULT_OK); // ok result command => sucess
        return resposta;
    }
    //--------------------------------------------------------------------------------------------     
    private SocketMessage processExisteVMnoHost(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        String errorStr = "";
        try {
            // The success reply is code 0 followed directly by a boolean, with no empty text slot,
            // so the client must read a boolean as the second item here.
            boolean resp = vSphere.ExisteVMnoHost(vmName);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addBooleanParameter(resp);
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessExisteVMnoHost message erro  = "+errorStr); 
            resposta.addIntParameter(RESULT_CHECK_VM_EXIST_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao localizar a vm");
        }
        return resposta;  
    }
      
    //--------------------------------------------------------------------------------------------      
    private SocketMessage ProcessGetVersaoHost(SocketMessage message, SocketMessage resposta) {
        String errorStr = "";
        try {
            // Success reply: code 0 followed directly by the version string. Failure uses code 4,
            // the same code the VM info handler sends.
            Main_2.writeLog("Get Vers\ufffdo host");
            String version = vSphere.GetVersaoHost();
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter(version);
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessGetVersaoHost message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_GET_VMS_INFO_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao obter a vers\ufffdo do host");
        }
        return resposta;        
    }    
    
    
    //--------------------------------------------------------------------------------------------      
    private SocketMessage ProcessGetVMsInfo(SocketMessage message, SocketMessage resposta) {
        String errorStr = "";
        try {
            Main_2.writeLog("Arquivo com as configura\ufffd\ufffdes da maquinas virtuais");
            // Parameter 1 is handed to createInfoVMs2. The success reply carries only code 0, so
            // whatever that call produces is not part of the reply.
            vSphere.createInfoVMs2(message.getStringParameter(1));
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessGetVMsInfo message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_GET_VMS_INFO_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao obter as informa\ufffd\ufffdes sobre as m\ufffdquinas virtuais");
        }
        return resposta;        
    }

    //--------------------------------------------------------------------------------------------      
    private SocketMessage processGetListaDataStore(SocketMessage message, SocketMessage resposta) {
        String result = "";
        String errorStr = "";
        try {
            // Success reply: code 0, empty text, then the single string returned by
            // GetListaDatastore. Any failure becomes code 15 with a fixed text about datastore
            // space, whatever the exception was.
            result = vSphere.GetListaDatastore(message.getStringParameter(1));
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter("");
            resposta.addStringParameter(result);
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessGetListaDataStore message erro  = "+errorStr);    
            resposta.addIntParameter(RESULT_GET_LISTA_DATASTORE_ERROR); // erro result command => failed
            resposta.addStringParameter("Nenhum datastore possui espa\ufffdo disponivel"); 
        }
        return resposta;        
    }    
    
    //--------------------------------------------------------------------------------------------      
    private SocketMessage processGetListaInfoVMDK(SocketMessage message, SocketMessage resposta) {
        String errorStr = "";
        try {
            // Reply layout: code 0, empty text, entry count, then three items per entry: path,
            // capacity in KB as a long, and controller type as an int. Example: two disks give
            // nine items, namely code, empty text, 2, and two triples.
            ArrayList<InfoVMDK> listaInformacoes =  vSphere.GetListaInfoVMDK(message.getStringParameter(1));
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter("");
            //preencher a lista de informacoes
            resposta.addIntParameter(listaInformacoes.size());
            for(InfoVMDK info : listaInformacoes){
                resposta.addStringParameter(info.getPathVMDK());
                resposta.addLongParameter(info.getCapacityKB());
                resposta.addIntParameter(info.getTypeController());
            }
            // Returning here has the same effect as falling through to the final return, because
            // the reply is already complete.
            return resposta;
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessGetListaDataStore message erro  = "+errorStr);  
            // Failure uses code 16, with the same fixed datastore text that
            // processGetListaDataStore sends.
            resposta.addIntParameter(RESULT_GET_LISTA_INFO_VMDK_ERROR); // erro result command => failed
            resposta.addStringParameter("Nenhum datastore possui espa\ufffdo disponivel");
        }
        return resposta;        
    }    

    
    //--------------------------------------------------------------------------------------------
    private SocketMessage processRevertSnapShot(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        String snapName = message.getStringParameter(2);
        String errorStr = "";
        try {        
            // On failure the reply is code 8 with a text naming the snapshot and the VM; the
            // exception text is only logged.
            vSphere.revertSnapShot(vmName, snapName);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("ProcessRevertSnapShot message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_REVERT_SNAPSHOT_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao reverter o snapshot " + snapName + " da m\ufffdquina virtual " + vmName);
        }
        return resposta; 
    }

    //--------------------------------------------------------------------------------------------
    private SocketMessage deletarSnapshotCriadoPeloSos(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        Main_2.writeLog("Removendo snapshot da vm " + vmName+" se houver");
        String errorStr = "";
        try { 
            // Parameter 1, the VM name, is the only input. Failure uses code 7, the
            // single-snapshot delete code, and sends the raw exception message as the text.
            vSphere.deletarTodosSnapShotCriadoPeloSOS(vmName);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("DeletarSnapshotCriadoPeloSos message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_DELETE_SNAPSHOT_ERROR); // erro result command => failed
            resposta.addStringParameter(errorStr);
        }
        return resposta; 
    }
    
     
    private SocketMessage processRemoveDiskToVm(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        String txtlist = message.getStringParameter(2);
        boolean result = false; 
        String errorStr = "";
        try {        
            // Parameter 2 is passed as text together with a fixed false third argument. A false
            // return gives code 12 with no text item, while an exception gives code 12 plus a
            // text, so a client cannot assume a message follows this code.
            result = vSphere.removeDiskToVm(vmName, txtlist, false);
            if(result){
                resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            }
            else {
                Main_2.writeLog("N\ufffdo conseguiu remover o disco da vm " + vmName);
                resposta.addIntParameter(RESULT_REMOVE_DISK_VM_ERROR); // erro result command => failed
            }
            
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("processremoveDiskToVmt message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_REMOVE_DISK_VM_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro remover do disco da maquina virtual " + vmName + " informados atraves do <txt-list> "+txtlist);
        }
        return resposta; 
    }  

    private SocketMessage processAttachDiskToVmForBackup(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        String fileNameVmdk = message.getStringParameter(2);
        boolean result = false; 
        String errorStr = "";
        try {        
            // A true return sends code 0 followed by true. A false return sends code 13 with the
            // same text as the exception path, so only the log entries tell these two failures
            // apart.
            result = vSphere.attachDiskToVmForBackup(vmName, fileNameVmdk);
            if(result){
                resposta.addIntParameter(RESULT_OK); // ok result command => sucess
                resposta.addBooleanParameter(result);
            }
            else {
                Main_2.writeLog("N\ufffdo conseguiu Add o disco na vm " + vmName);
                resposta.addIntParameter(RESULT_ADD_DISK_VM_ERROR); // erro result command => failed
                resposta.addStringParameter("Erro adicionar do disco "+fileNameVmdk+"na maquina virtual " + vmName);
            }
            
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("processAttachDiskToVmForBackup message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_ADD_DISK_VM_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro adicionar do disco "+fileNameVmdk+"na maquina virtual " + vmName);
        }
        return resposta; 
    }

    private SocketMessage processGetVmxSpec(SocketMessage message, SocketMessage resposta) {
        String vmName = message.getStringParameter(1);
        String errorStr = "";
        try {        
            // Success reply: code 0 followed directly by the spec string, with no empty text slot;
            // failure: code 14 and a text naming the VM.
            String vmxSpec = vSphere.GetVmxSpec(vmName);
            resposta.addIntParameter(RESULT_OK); // ok result command => sucess
            resposta.addStringParameter(vmxSpec);
        } catch (Exception ex) {
            try {
                errorStr = ex.getMessage();
            } catch (Exception e) {
            }
            Main_2.writeLog("processGetVmxSpec message erro  = "+errorStr);  
            resposta.addIntParameter(RESULT_GET_VMX_SPEC_ERROR); // erro result command => failed
            resposta.addStringParameter("Erro ao obter o vmxspec da maquina virtual " + vmName);
        }
        return resposta; 
    }
    
}
