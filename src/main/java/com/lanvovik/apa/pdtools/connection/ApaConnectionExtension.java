/*
 * Reads and writes length-prefixed byte messages over the plugin's shared socket I/O (`nbsio`) for
 * the core connection framework, and manages starting and stopping host connections from the
 * workbench. `zosRead` takes a response header that carries a decimal total length and streams the
 * whole message into a per-command queue file. It also keeps the leading bytes in the session's
 * header buffer, which `checkServerExtension` relies on when it reads the READY reply. The action
 * and menu factories build toolbar entries and a drop-down that connect through a lazily created
 * `ApaConnectionRequestListener` or disconnect through a background job. When no host is left
 * connected, that job falls back to local mode. `getConnectionAttrib` caches one host's details in
 * fields, so it must run before the name, server, port and remote getters return anything but
 * empty values.
 */
package com.lanvovik.apa.pdtools.connection;

import com.lanvovik.apa.pdtools.ApaPdtoolsPlugin;
import com.lanvovik.core.CorePlugin;
import com.lanvovik.core.connection.IConnectionExtension;
import com.lanvovik.core.connection.ZosConnect;
import com.lanvovik.core.data.reports.ObservationReports;
import com.lanvovik.core.internal.Constants;
import com.lanvovik.core.internal.ZosSession;
import com.lanvovik.core.models.StcModel;
import com.ibm.pdtools.common.component.core.comms.ConnectionUtilities;
import com.ibm.pdtools.common.component.jhost.comms.HostDetails;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 
 * This class will handle read and write to ZOS
 *
 */
public class ApaConnectionExtension implements IConnectionExtension {
    /**
     * Used to switch back to the local server after a disconnect or removal, and to look up hosts
     * by id in `forceCancelZos`.
     */
    ZosConnect zosconnect = new ZosConnect();  // ZOS Connection Class
    /**
     * Active page taken at construction time; it stays null if no workbench window is active at
     * that moment.
     */
    IWorkbenchPage workbenchPage; 
    /**
     * Created on first use by every method that needs it, so each of them null-checks it before
     * calling it.
     */
    ApaConnectionRequestListener connreq;
    Constants constants = new Constants();
    /**
     * Cached attributes of the host last passed to `getConnectionAttrib`; until that call
     * succeeds, the getters return these empty defaults.
     */
    String connectionid = "";
    String connectionname = "";
    String servername = "";
    String portname = "";
    boolean isRemote = false;
    /**
     * Overwritten by the drop-down menu builder with each host it lists; `forceCancelZos` and
     * `getConnectionAttrib` declare local variables of the same name that hide this field.
     */
    HostDetails host;
    /**
     * Icons created once per instance and shared by every connect or stop item in each rebuilt
     * drop-down menu.
     */
    Image imgConnect =        
            AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.core", "icons/obj/osprc_obj.gif").createImage();
    Image imgDisconnect =        
            AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.core", "icons/obj/osprct_obj.gif").createImage();
    
    /**
     * Resolves the active page only if a workbench window is active when the extension is
     * instantiated.
     */
    public ApaConnectionExtension() {

        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (workbenchWindow != null) {
            workbenchPage = workbenchWindow.getActivePage();
        }
    }
    
    /**
     * No connection listener is needed by this extension
     */
    @Override
    public void createConnectionListener() {
    }

    /**
     * Always returns an empty part key
     */
    @Override
    public String getConnectionPartKey(String key) {
        // Returns the same empty string for every key, including null.
        return "";
    }

    /**
     * Connection status is not shown on the view site by this extension
     */
    @Override
    public void setConnectionStatus(IViewSite viewsite) {
    }
    
    /******************************************************************% 
     * Method to read from zOS           
     ******************************************************************/
    @Override
    public int zosRead(String command, IProgressMonitor monitor) {
        int numBytesRead = 0;
        int totalBytesRead = 0;
        int byteCounter = 0;
        float fbyteCounter = 0.0f;
        // Fixed size of the response header; the header's first 10 bytes hold the total message
        // length as decimal text.
        int headerLength = ZosSession.tcpipHeaderOffset;
        int maxDumpLength = 1000; 
        // Number of leading response bytes copied into the session header buffer; `maxDumpLength`
        // is the matching dump size.
        int saveHeaderLength = 1000;
        int blockSize = 0;

        try {
            // The socket's receive buffer size sets the chunk size for every read, and the same
            // array first receives the header, so the header must fit within `blockSize`.
            blockSize = CorePlugin.getDefault().session.socket.getReceiveBufferSize();
        }
        catch (SocketException e) {
            // block size stays 0
        }
        byte[] tempArray = new byte[blockSize];
        DecimalFormat decfmt1 = new DecimalFormat("###,###,###,##0");
        // Falls back to the plugin's shared monitor; it may still be null, which the progress code
        // checks for.
        if (monitor == null) {
            monitor = ApaPdtoolsPlugin.getDefault().monitor;
        }
        
        //read response header
        ByteBuffer tempBuffer;
        try {
            // Asks for exactly the header bytes; `howIsGoing` is passed through to the socket I/O
            // with every read.
            numBytesRead = ApaPdtoolsPlugin.getDefault().nbsio.readBytes(tempArray, 0, headerLength, ApaPdtoolsPlugin.getDefault().howIsGoing);
            // Wraps only the bytes actually received, so the file write below stores no stale
            // array contents.
            tempBuffer = ByteBuffer.wrap(tempArray, 0, numBytesRead);
            totalBytesRead = numBytesRead;
        }
        catch (Exception e) {
            // The -99 return code on the session marks the failed exchange for callers that query
            // `getDoCmdRespRc`.
            CorePlugin.getDefault().session.doCmdResp_rc = -99;
            logMessage('I', "Command : " + command + " exception while reading z/OS Response Header.  Numbytes read : " + totalBytesRead);
            if (totalBytesRead > 0) {
                dumpMessage("zosREAD", tempArray, Integer.toString(totalBytesRead));
            }
            return -1;
        }
        // A short header cannot supply the length field, so the read is abandoned and the partial
        // bytes are dumped for diagnosis.
        if (numBytesRead < headerLength) { //incomplete header from ZOS
            logMessage('I', "Command : " + command + " Unable to receive complete z/OS Response Header.  Bytes read: " + numBytesRead);
            if (totalBytesRead > 0) {
                dumpMessage("zosREAD", tempArray, Integer.toString(totalBytesRead));
            }
            return -1;
        }
        //get length of message to read in from the first 10 bytes
        String sValue = new String(tempArray, 0, 10).trim();
        int firstDigitComplete = 0;
        int messageLength;
        try {
            // The length counts the header too. For example, a trimmed field of "2048" means 2048
            // bytes in all, header included.
            messageLength = Integer.parseInt(sValue);
        }
        catch (NumberFormatException e) {
            logMessage('I', "Command : " + command + " Invalid length in z/OS Response Header: " + sValue);
            dumpMessage("zosREAD", tempArray, Integer.toString(totalBytesRead));
            return -1;
        }
        // A total smaller than the header itself cannot be valid, and it would make the body
        // length negative.
        if (messageLength < headerLength) {
            logMessage('I', "Command : " + command + " Invalid length in z/OS Response Header: " + messageLength);
            dumpMessage("zosREAD", tempArray, Integer.toString(totalBytesRead));
            return -1;
        }
        int respBodyLen = messageLength - headerLength;
        //only the leading part of the message is kept in memory for the dump and header buffer
        byte[] messageArray = new byte[Math.min(messageLength, Math.max(saveHeaderLength, headerLength))];
        // The session maps the command to its queue file path; `checkServerExtension` reads the
        // file for "READY" from this same mapping.
        String qualifiedFName = CorePlugin.getDefault().session.queueFile(command);
        FileOutputStream foutWorkspace = null;
        FileChannel fcoutWorkspace = null;
        
        //write initial read
        try {
            // Opening the stream truncates any earlier response for the same command, so the file
            // holds only this message.
            foutWorkspace = new FileOutputStream(qualifiedFName);
            fcoutWorkspace = foutWorkspace.getChannel();
        }
        catch (Exception e) {
            logMessage('I', "Command : " + command +".  Unable to allocate file " +  qualifiedFName);
            return -1;
        }
        try {
            // The header goes into the file first, so the file holds the complete message
            // including its length prefix.
            fcoutWorkspace.write(tempBuffer);
            
            //copy tempArray into main messageArray
            System.arraycopy(tempArray, 0, messageArray, 0, headerLength);
        }
        catch (Exception e) {
            logMessage('I', "Command : " + command + " Unable to persist z/OS Response Header ");
            try {
                foutWorkspace.close();
            }
            catch (Exception e1) {
                logMessage('I', "Command : " + command +".  Unable to close file " +  qualifiedFName);
            }
            return -1;
        }
        
        //continue until total message is returned
        int bytesToRead = 0;
        // The first body read asks for at most one block: `min(respBodyLen, blockSize)`.
        if (respBodyLen > blockSize) {
            bytesToRead = blockSize;
        }
        else {
            bytesToRead = respBodyLen;
        }
        // `totalBytesRead` already includes the header, so the loop ends when header plus body
        // reach `messageLength`.
        while (totalBytesRead < messageLength) {
            tempBuffer.clear();
            try {
                numBytesRead = ApaPdtoolsPlugin.getDefault().nbsio.readBytes(tempArray, 0, bytesToRead,
                                                ApaPdtoolsPlugin.getDefault().howIsGoing);
                // A negative count leaves the loop early, so the returned total can then be below
                // `messageLength`.
                if (numBytesRead < 0) {
                    break;  //bad response from ZOS
                }

                tempBuffer = ByteBuffer.wrap(tempArray, 0, numBytesRead);
                fcoutWorkspace.write(tempBuffer);
                
                //copy arrays for dump
                if (totalBytesRead < messageArray.length) {
                    System.arraycopy(tempArray, 0, messageArray, totalBytesRead,
                                     Math.min(numBytesRead, messageArray.length - totalBytesRead));
                }
                totalBytesRead += numBytesRead;
            }
            catch (InterruptedException e) {
                // Same -99 marker as a failed header read; the method returns -1 once the file is
                // closed.
                CorePlugin.getDefault().session.doCmdResp_rc = -99;
                logMessage('I', "Command : " + command + " was Interupted  while reading z/OS Response");
                try {
                    foutWorkspace.close();
                    return -1;
                }
                catch (Exception e1) {
                    logMessage('I', "Command : " + command +".  Unable to close file " +  qualifiedFName);
                }
            }
            catch (Exception e2) {
                logMessage('I', "Command : " + command + " Error Reading z/OS Response  ");
                try {
                    foutWorkspace.close();
                    return -1;
                }
                catch (Exception e3) {
                    logMessage('I', "Command : " + command +".  Unable to close file " +  qualifiedFName);
                }
            }
            // The next request is the smaller of one block or the bytes still missing. For
            // example, with blockSize 8192 and 3000 bytes left, 3000 is requested.
            if ((messageLength - totalBytesRead) > blockSize) {
                bytesToRead = blockSize;
            }
            else {
                bytesToRead = messageLength - totalBytesRead;
            }
            
            // `byteCounter` counts body bytes only, so the percentage is measured against the body
            // length rather than the full message.
            byteCounter = byteCounter + numBytesRead;
            fbyteCounter = byteCounter;
            float frespBodyLen = respBodyLen;
            int percentComplete = (int) ((fbyteCounter / frespBodyLen) * 100);
            int saveFirstDigit = firstDigitComplete;
            // Progress is reported only when the tens digit changes. For example, with a 5000-byte
            // body, 1200 bytes gives 24% and digit 2, so the next report comes at 30%.
            firstDigitComplete =  percentComplete / 10;
            
            
            if (firstDigitComplete != saveFirstDigit) {
                // Progress text is shown only for GETOBSREPORTS responses with more than 60 body
                // bytes; the non-short-circuit `&` still evaluates every operand.
                if ((monitor != null) & (command.equalsIgnoreCase("GETOBSREPORTS")) & respBodyLen > 60) {
                    String s = "\n" + decfmt1.format(fbyteCounter)
                                    + Messages.getString("ZosConnectionUtilities.Job.SubTask.Of")
                                    + decfmt1.format(frespBodyLen)
                                    + Messages.getString("ZosConnectionUtilities.Job.SubTask.BytesDownloaded");

                    monitor.subTask(Messages.getString("ConnectionExtension.Job.SubTask.Step2of3")
                                    + percentComplete
                                    + Messages.getString("ConnectionExtension.Job.SubTask.PctComplete")
                                    + "\n"
                                    + decfmt1.format(fbyteCounter)
                                    + Messages.getString("ConnectionExtension.Job.SubTask.Of")
                                    + decfmt1.format(frespBodyLen)
                                    + Messages.getString("ConnectionExtension.Job.SubTask.BytesDownloaded"));
                    // Adds 5 units of work for each tens step reported.
                    monitor.worked(5);
                }

            }


        }
        
        try {
            // The channel is closed before its stream; both references are nulled after a
            // successful close.
            fcoutWorkspace.close();
            fcoutWorkspace = null;
            foutWorkspace.close();
            foutWorkspace = null;
        }
        catch (Exception e) {
            logMessage('I', "Command : " + command +".  Unable to close files.");
        }

        // The header buffer is cleared first, so it never mixes bytes from an earlier response
        // with this one.
        CorePlugin.getDefault().session.headerBuffer.clear();
        
        //save header information to header buffer
        //if message length is less than save length just save message
        if (messageArray.length >= saveHeaderLength) {
            //dump first ## bytes
            dumpMessage("zosREAD", messageArray, Integer.toString(maxDumpLength));
            // For responses of at least `saveHeaderLength` bytes, exactly the first 1000 bytes are
            // dumped and stored.
            CorePlugin.getDefault().session.headerBuffer.put(messageArray, 0, saveHeaderLength);
        }
        else {
            //dump message 
            dumpMessage("zosREAD", messageArray, Integer.toString(messageArray.length -1));
            // Shorter messages store and dump the array length minus one. For example, a 600-byte
            // message puts 599 bytes into the header buffer.
            CorePlugin.getDefault().session.headerBuffer.put(messageArray, 0, messageArray.length - 1);
        }
        // The count returned includes the header bytes.
        return totalBytesRead;
    }
       
    
    /******************************************************************% 
     * Routine to write BinaryNet Z/OS message
     * return 0 for success or -1 for failure
     * @param bnetMessage 
     ******************************************************************/
    @Override
    public int zosWrite(byte[] bnetMessage, IProgressMonitor monitor) {
        // Same monitor fallback as `zosRead`; the write itself does not use the monitor.
        if (monitor == null) {
            monitor = ApaPdtoolsPlugin.getDefault().monitor;
        }
        int writeRC = 0;
        // The full outgoing message is hex-dumped only when debug logging is enabled.
        if (CorePlugin.getDefault().log.isDebugEnabled()) {
            dumpMessage("zosWrite", bnetMessage, Integer.toString(bnetMessage.length));
        }

        try {
            // Sends the whole array in one call; any exception turns into a -1 return code instead
            // of propagating.
            ApaPdtoolsPlugin.getDefault().nbsio.writeBytes(bnetMessage, 0, bnetMessage.length, ApaPdtoolsPlugin.getDefault().howIsGoing);

        }
        catch (Exception e) {
            logMessage('E', "zosWrite exception : " + e);
            writeRC = -1;
        }

        return writeRC;
    }

    /******************************************************************% 
     * Disconnect and connect blocks
     ******************************************************************/
    public void disconnectZosJob() {
        //Disconnect From Z/OS
        Job job = new Job(Messages.getString("DisconnectAction.Job.Title.DisconnectZos")) {
            // The disconnect runs on a background job thread, so the socket close and the SHUTDOWN
            // exchange do not block the UI.
            @Override
            public IStatus run(IProgressMonitor monitor) {
                return disconnectZos(monitor);
            }
        };

        job.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                // The outcome is only logged; local fallback below happens whether or not the job
                // succeeded.
                if (event.getResult().isOK()) {
                    System.out.println("disconnectZos, Disconnect zOS job completed successfully");
                    CorePlugin.getDefault().log.debug("disconnectZos, Disconnect zOS job completed successfully");
                }
                else {
                    System.out.println("disconnectZos, Disconnect zOS job did not complete successfully");
                    CorePlugin.getDefault().log.debug("disconnectZos, Disconnect zOS job did not complete successfully");
                }
                // Runs on the UI thread because reconnecting through `ZosConnect` follows the
                // job's completion there.
                Display.getDefault().asyncExec(new Runnable() {

                    @Override
                    public void run() {
                        System.out.println("disconnectZos, Disconnect zOS return code is " + String.valueOf(CorePlugin.getDefault().session.getDoCmdRespRc()));
                        CorePlugin.getDefault().log.debug("disconnectZos, Disconnect zOS return code is " + String.valueOf(CorePlugin.getDefault().session.getDoCmdRespRc()));
                        
                        // Falls back to local mode only once no host ids remain in
                        // `connectedHosts`; `disconnectZos` removes the active one first.
                        if (CorePlugin.getDefault().connectedHosts.size() <= 0) {
                            
                            // disconnect back to local mode
                            zosconnect.setConnectLocal();
                            zosconnect.connectZos();
                        }
                    }
                });
            }
        });

        // Returns immediately; completion is reported only through the listener above.
        job.schedule();
    }

    /*************************************************************************************
     * Routine to disconnect from z/OS
     * @return
     ************************************************************************************/
    public  IStatus disconnectZos(IProgressMonitor monitor) {
        // Opens a 100-unit task. `monitor` must be non-null here, because the method calls it
        // directly.
        monitor.beginTask(Messages.getString("DisconnectAction.Job.Monitor.DisconnectZos"), 100);
            // The active connection id is dropped from `connectedHosts` before any shutdown
            // traffic, so status queries report it as disconnected from here on.
            CorePlugin.getDefault().connectedHosts.remove(CorePlugin.getDefault().getPreferenceStore().getString("activeConnectionId"));
        
            ObservationReports obsrpts = new ObservationReports();
            // The "*" argument asks to close all observation reports before the link goes down.
            obsrpts.runCloseObsReports("*", monitor);
            obsrpts = null;
            
            // `compareToIgnoreCase >= 0` holds for "remote" and any value sorting after it, such
            // as "remote2". A value like "local" sorts before it ('l' < 'r'), so no SHUTDOWN is
            // sent.
            if (CorePlugin.getDefault().getPreferenceStore().getString("dataSource").compareToIgnoreCase("remote") >= 0) {
                CorePlugin.getDefault().session.doCmdResp("SHUTDOWN", CorePlugin.getDefault().getPreferenceStore().getString("dataSource"));
            }
    
            try {
                // The socket I/O is closed before the session ends. If either throws, CANCEL is
                // returned and `coreConnected` is left unchanged.
                ApaPdtoolsPlugin.getDefault().nbsio.closeConnection();
                CorePlugin.getDefault().session.endSession();
            }
            catch (Exception e) {
                return Status.CANCEL_STATUS;
            }

            System.out.println("Terminated ADFz/APA Connection");
            logMessage('I', "Terminated ADFz/APA Connection");

            // Clearing `coreConnected` happens only after a successful close.
            CorePlugin.getDefault().getPreferenceStore().setValue("coreConnected", false);

        monitor.done();
        
        return Status.OK_STATUS;
    }

    /************************************************************
     * forceCancelZos - force disconnect ADFz and connect to local server
     ************************************************************/
    public void forceCancelZos() {
        
        // The listener is created here even when no host is found below.
        if (connreq == null) {
            connreq = new ApaConnectionRequestListener();
        }
        
        // Looks up the active connection id from preferences; if no host is defined for it,
        // nothing is disconnected.
        HostDetails host = zosconnect.getAHostById(CorePlugin.getDefault().getPreferenceStore().getString("activeConnectionId"));

        if (host == null) {
            return;
        }
        disconnectZosJob();
    }
    
    /**
     * Every message is also echoed to standard output. 'E', 'I' and 'W' map to error, info and
     * warn, and any other level, such as 'D', logs at debug.
     */
    private void logMessage(char loglevel, String logstr) {
        System.out.println("ApaConnectionExtension - " + logstr);
        switch (loglevel) {
        case 'E':
            CorePlugin.getDefault().log.error(logstr);
            break;
        case 'I':
            CorePlugin.getDefault().log.info(logstr);
            break;
        case 'W':
            CorePlugin.getDefault().log.warn(logstr);
            break;
        default:
            CorePlugin.getDefault().log.debug(logstr);
            break;
        }
    }
    
    /******************************************************************% 
     * method to dump message buffer         
     ******************************************************************/
    public void dumpMessage(String function, byte[] message, String dumpLength) {
        // `dumpLength` is either "ALL" or a decimal byte count clamped to the array length; any
        // other text makes `parseInt` throw `NumberFormatException`.
        int byteCount = 0;
        int formatCount = 0;
        int messageOffset = 0;
        int messageLength = 0;

        if (dumpLength.equalsIgnoreCase("ALL")) {
            messageLength = message.length;
        }
        else {
            messageLength = Integer.parseInt(dumpLength);
            if (messageLength > message.length) {
                messageLength = message.length;
            }
        }

        // The empty check comes after the length parsing, so an empty array with a bad
        // `dumpLength` still throws.
        if (message.length == 0) {
            System.out.println("No message to print");
            return;
        }
        System.out.println(function + " Message:");
        CorePlugin.getDefault().log.debug(function + " Message:");
        StringBuilder messageBuffer = new StringBuilder();
        String hexMessage = "";
        String asciiMessage = "";
        byteCount = 0;
        messageOffset = 0;
        // Emits rows of 16 bytes: a hex offset, the bytes in hex, a tab, then their printable
        // characters.
        while (byteCount < messageLength) {
            if ((byteCount % 16) == 0) {
                // A row is flushed at the start of the next one, so the final partial or full row
                // is written after the loop.
                if (byteCount != 0) {
                    messageBuffer.append(hexMessage);
                    messageBuffer.append("\t");
                    messageBuffer.append(asciiMessage);
                    CorePlugin.getDefault().log.debug(messageBuffer.toString());
                    System.out.println(messageBuffer.toString());
                    messageBuffer.setLength(0);
                }
                asciiMessage = "";
                // The offset prints with a 0x prefix padded to width 6. For example, offset 16
                // prints as "0x0010 ".
                hexMessage = String.format("%#06x ", messageOffset);
            }
            // A Java byte formats as its unsigned value in hex. For example, 65 prints "0x41 " and
            // -1 prints "0xff ".
            hexMessage = hexMessage.concat(String.format("%#04x ", message[byteCount]));
            // Only bytes 32 to 126 appear as characters in the text column; everything else shows
            // as '.'.
            if (message[byteCount] > 31 && message[byteCount] < 127) {
                asciiMessage = asciiMessage.concat(String.valueOf((char)message[byteCount]));
            }
            else {
                asciiMessage = asciiMessage.concat(".");
            }

            byteCount++;
            messageOffset++;

        }
        // Each hex entry is 5 characters wide, so a short last row is padded with 5 spaces per
        // missing byte to line up the text column. For example, 20 bytes leave 4 in the last row
        // and 12 pads.
        if ((byteCount % 16) > 0) {
            for (formatCount = 0; formatCount < (16 - (byteCount % 16)); formatCount++) {
                hexMessage = hexMessage.concat("     ");
            }
        }
        messageBuffer.append(hexMessage);
        messageBuffer.append("\t");
        messageBuffer.append(asciiMessage);
        CorePlugin.getDefault().log.debug(messageBuffer.toString());
        System.out.println(messageBuffer.toString());
    }
    
    /**
     * Keeps only one connection at a time: the first connected host is force-cancelled before
     * `selconnid` is connected.
     */
    public void connectZos(String selconnid) {
        
        if (connreq == null) {
            connreq = new ApaConnectionRequestListener();
        }
        
        // Lock on only one connection at a time
        if (CorePlugin.getDefault().connectedHosts.size() > 0) {   // cancel the first connected host
            String cancelHostID = "";
            // The loop breaks after the first id, so only one host is cancelled even if several
            // are listed.
            for (Iterator it = CorePlugin.getDefault().connectedHosts.iterator(); it.hasNext();) {
                cancelHostID = (String) it.next();
                    connreq.forceCancelZos(cancelHostID);
                    break;
            }
        }

        try {
            // Connection failures are swallowed; callers can learn the outcome only through
            // `getConnectionStatus` or `connectedHosts`.
            connreq.connect(selconnid);
        } catch (Exception e) {
            // ignore exception
        }
    }
    
    /**
     * Returns the same fixed token on every call.
     */
    public String showSystemActions() {
        return "showactive";
    }
    
 
    public Action makeConnectionsAction() {
        // Clicking the button itself does nothing; connections are started from the menu supplied
        // by `connectionsMenuCreator`.
        Action connectionsAction = new Action() {
            @Override
            public void run() {
                // connections are chosen from the drop-down menu
            }
        };
        
        String actiontxt = Messages.getString("ConnectionExtension.Action.Connections");
        // The "#productname" placeholder in the message text is replaced with the core product
        // extension's name.
        actiontxt = actiontxt.replace("#productname", CorePlugin.getDefault().productextension.getProductName());
        connectionsAction.setText(actiontxt);
        connectionsAction.setToolTipText(actiontxt);
        
        connectionsAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa.pdtools", "icons/host.gif"));
        connectionsAction.setEnabled(true);
        connectionsAction.setMenuCreator(connectionsMenuCreator);
        
        return connectionsAction;
    }
    
    public Action makeAddSystemAction() {
        Action addSystemAction = new Action() {
            @Override
            public void run() {
                // Opens the new-connection dialog on the thread that runs the action.
                ConnectionUtilities.openDialogForNewConnection();
            }

        };
        
        String actiontxt = Messages.getString("ConnectionExtension.Action.AddSystem");
        
        addSystemAction.setText(actiontxt);
        addSystemAction.setToolTipText(actiontxt);
        addSystemAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.apa.pdtools", "icons/addSystem.gif"));
        addSystemAction.setEnabled(true);

        
        return addSystemAction;
    }
    
    private void addNewConnection() {
        // `syncExec` runs the dialog on the UI thread and blocks the caller until the dialog code
        // returns.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                ConnectionUtilities.openDialogForNewConnection();
            }
        }); 
    }
    
    public Action makeRemoveSystemAction(TreeViewer tviewer) {
        
        Action removeSystemAction = new Action() {
            @Override
            public void run() {
                // The viewer's selection must be structured and its first element a `StcModel`, or
                // the casts throw.
                ISelection selection = tviewer.getSelection();
                // A structured selection whose first element is a StcModel is required. With an
                // empty selection there is nothing to remove.
                Object obj = ((IStructuredSelection)selection).getFirstElement();
                if (obj == null) {
                    return;
                }
                String selconnid = ((StcModel)obj).connectionid;
 
                // disconnect back to local mode
                zosconnect.setConnectLocal();
                zosconnect.connectZos();
                
                // Deletes by the connection id stored on the selected model element.
                ConnectionUtilities.deleteConnection(selconnid);
         
            }
        };
        
        removeSystemAction.setText(Messages.getString("ConnectionExtension.Action.RemoveSystem"));
        removeSystemAction.setToolTipText(Messages.getString("ConnectionExtension.Tooltip.RemoveSystem"));
        removeSystemAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        return removeSystemAction;
    }
    
    public Action makeDisconnectAction() {
    
        Action disconnectAction = new Action() {
            @Override
            public void run() {
                try {
                // Exceptions from scheduling the disconnect job are swallowed.
                disconnectZosJob();
                } catch (Exception e) {
                    //ignore exception
                }
            }
        };
        String actiontxt = Messages.getString("ConnectionExtension.Action.Stop");
        // The same "#productname" substitution as the connections action.
        actiontxt = actiontxt.replace("#productname", CorePlugin.getDefault().productextension.getProductName());
        disconnectAction.setText(actiontxt);
        disconnectAction.setToolTipText(actiontxt);
        
        disconnectAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.core", "icons/obj/osprct_obj.gif"));
        // A separate icon is supplied for when the action is disabled; the action is created
        // enabled.
        disconnectAction.setDisabledImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("com.lanvovik.core", "icons/dlcl16/disconnected.gif"));
        disconnectAction.setEnabled(true);
        
 
        return disconnectAction;
    }
    
    /**
     * Rebuilds the drop-down on each request, with one item per defined host followed by a final
     * stop item.
     */
    public IMenuCreator connectionsMenuCreator = new IMenuCreator() {
        private Menu menu;
        
        @Override
        public Menu getMenu(Menu parent) {
            // Returns the menu last built for a `Control`, or null if none has been built yet.
            return menu;
        }

        @Override
        public void dispose() {

        }
        
        @Override
        public Menu getMenu(Control parent) {
            // The previous menu is disposed before a new one is built, so repeated openings do not
            // pile up menus.
            if (menu != null) {
                menu.dispose();
            }
            menu = new Menu(parent);
            
            // Lists every system the connection utilities know about, then keeps only those whose
            // id has a defined connection.
            Iterator hosts = ConnectionUtilities.getSystemInformation().iterator();
            while(hosts.hasNext()){
                // Get a single system information.
                host = (HostDetails)hosts.next();
                  
                //only show predefined connections
                if (ConnectionUtilities.connectionExists(host.getHostID())) {
                    MenuItem item = new MenuItem(menu, SWT.CHECK);
                    String actiontxt = Messages.getString("ConnectionExtension.Action.Start");
                    // The "#connectionname" placeholder in the message text is filled with the
                    // host description.
                    actiontxt = actiontxt.replace("#connectionname", host.getDescription());
                    item.setText(actiontxt);
                    // The host id is stored on the item and read back in the selection listener,
                    // because the shared `host` field will by then hold the last host listed.
                    item.setData(host.getHostID());
                    item.setImage(imgConnect);
                    item.addSelectionListener(new SelectionAdapter() {
                             public void widgetSelected(SelectionEvent e) {
                               MenuItem item = (MenuItem)e.widget;
                               String selhostid = (String)item.getData();
                               
                               if (connreq == null) {
                                   connreq = new ApaConnectionRequestListener();
                               }

                               // Unlike `connectZos`, this connects without cancelling any host
                               // that is already connected.
                               connreq.connect(selhostid);
                             }
                   });
                    item.setEnabled(true);
                }
            }
            
            MenuItem item = new MenuItem(menu, SWT.CHECK);
            String actiontxt = Messages.getString("ConnectionExtension.Action.Stop");
            item.setText(actiontxt);
            // The stop item carries the marker "stop" instead of a host id, and selecting it
            // starts the same disconnect job as the disconnect action.
            item.setData("stop");
            item.setImage(imgDisconnect);
            item.addSelectionListener(new SelectionAdapter() {
                 public void widgetSelected(SelectionEvent e) {
                     disconnectZosJob();
                 }
       });
            item.setEnabled(true);
            
            return menu;
        }

    };

    @Override
    public int checkServerExtension(IProgressMonitor monitor) {
        int rc = 0;
        int numBytesRead = 0;
        String command = "READY";

        byte[] responseArray = null; // from queued file
        // Same queue file path that `zosRead` writes for the READY command.
        String fullFName = CorePlugin.getDefault().session.queueFile(command);
        try {
            // Loads the current file contents into memory before the new read overwrites them; any
            // failure, such as a missing file, is ignored.
            File responseFile = new File(fullFName);
            responseArray = new byte[(int)responseFile.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(responseFile));
            dis.readFully(responseArray);
            dis.close();
        }
        catch (Exception ioe) {
            // ignore exception
        }

        try {
            logMessage('I', "sendSystemMessage: Checking APA IS READY Message");
            // Reads the server's ready reply through `zosRead`, which leaves the response in the
            // queue file and the session header buffer.
            numBytesRead = zosRead(command, CorePlugin.getDefault().session.monitor);
            String apaReadyMsg = null;
            if (numBytesRead > 0) {
                // The reply text is taken from the session for the number of bytes read.
                apaReadyMsg = CorePlugin.getDefault().session.byteBufToString(0, numBytesRead);
            }
            else {
                // The placeholder text cannot contain the ready marker, so a failed read always
                // leads to the disconnect branch.
                apaReadyMsg = "Connection Failed";
            }
            // The reply must contain the exact ready text; otherwise the connection is torn down
            // and -1 is returned.
            if (apaReadyMsg.indexOf("APA IS READY.") < 0) {
                logMessage('E', "sendSystemMessage: APA IS READY Message Failed.");
                //return with failure
                disconnectZos(monitor);
                return -1;
            }
            logMessage('D', "sendSystemMessage: Bytes Received " + numBytesRead);
            logMessage('I', "sendSystemMessage: APA is ready to start receiving messages.");
        }
        catch (Exception e) {
            logMessage('E', "sendSystemMessage: APA IS READY Message Failed, Exception: ");
            //return with failure
            return -1;
        }
        // 0 means the server reported ready.
        return rc;
    }

    @Override
    public String getConnectionStatus(String connid) {
        // A host is "connected" exactly when its id is in the core plugin's `connectedHosts`
        // collection; any other id, including null, gives "disconnected".
        Iterator hosts = CorePlugin.getDefault().connectedHosts.iterator();
        while(hosts.hasNext()) {
            if (((String)hosts.next()).equals(connid)) {
                return "connected";
            }
        }
        return "disconnected";
    }

    @Override
    public boolean getConnectionAttrib(String connid) {
        boolean hasAttrib = false;
        if (connreq == null) {
            connreq = new ApaConnectionRequestListener();
        }
        HostDetails host = connreq.getHostById(connid);
        if (host == null) {
            return hasAttrib;
        }
        hasAttrib = true;
        isRemote = false;
        connectionid = connid;
        connectionname = host.getDescription();
        servername = host.getHostname();
        // The port number is formatted with the shared decimal format from `Constants`.
        portname = constants.portdecfmt.format(host.getPortNumber());
        
        isRemote = false;
        // Here "remote" means the id is currently in `connectedHosts`, not anything about the
        // host's location.
        Iterator hosts = CorePlugin.getDefault().connectedHosts.iterator();
        while(hosts.hasNext()) {
            if (((String)hosts.next()).equals(connid)) {
                isRemote = true;
                break;
            }
        }
        
        return hasAttrib;
    }

    @Override
    public String getConnectionId() {
        // Returns the id cached by the last successful `getConnectionAttrib` call, or an empty
        // string before one.
        return connectionid;
    }

    @Override
    public String getConnectionName() {
        return connectionname;
    }

    @Override
    public String getServerName() {
        return servername;
    }

    @Override
    public String getPortName() {
        return portname;
    }

    @Override
    public boolean getIsConnectionRemote() {
        // Reflects membership in `connectedHosts` at the time of the last `getConnectionAttrib`
        // call, not the current state.
        return isRemote;
    }

    /**
     * The SSL methods below do nothing: the streams are null, the buffer size is 0 and the close
     * is empty, so traffic goes through the plugin's `nbsio` instead.
     */
    @Override
    public void establishSSL(String hostName, int port) {
    }

    @Override
    public InputStream getSslInputStream() throws Exception{
        return null;
    }

    @Override
    public OutputStream getSslOutputStream() throws Exception{
        return null;
    }

    @Override
    public int getSslReceiveBufferSize() throws Exception{
        return 0;
    }

    @Override
    public void closeSslSocket() throws Exception{
    }
}
