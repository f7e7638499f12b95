/*
 * Transfers files and resource trees to and from an SFTP server using JSch. Callers set the
 * connection fields through the setters, then call init once; it loads the key and known-hosts
 * file into the shared JSch object and creates the session that every transfer uses. Each upload
 * or download call connects that session, opens an "sftp" channel, moves the data, and disconnects
 * both channel and session in its finally block. Failures are reported by returning false and
 * storing a description in errMsg, which getErrMsg exposes, except for IOException in
 * download(String, IResource), which propagates.
 */
package com.garnolor.adt.tools;

import com.garnolor.adt.task.base.JschSessionParameter;
import com.garnolor.dqc.resources.IResource;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SFTPClient {

    private String host;
    /**
     * Defaults to the standard SSH port; setPort replaces it before init creates the session.
     */
    private int port = 22;
    private String user;
    private String password;
    /**
     * Extra JSch session settings applied at the end of init; starts as an empty array, so no
     * extra settings are applied unless setSessionParameters is called.
     */
    private JschSessionParameter[] sessionParameters = new JschSessionParameter[0];
    private String privateKeyFilePath;
    private String knownHostsFilePath;
    /**
     * Holds the identity and known hosts loaded by init; the session it creates picks them up.
     */
    private JSch jsch = new JSch();
    /**
     * Created by init; every transfer method dereferences it, so init must have succeeded first.
     */
    private Session session;
    /**
     * Holds the text of the most recent failure; successful calls do not clear it, so it is only
     * meaningful right after a call returned false.
     */
    private String errMsg;

    /**
     * Initialize this client and obtain the session.
     * @return whether the operation succeeded
     */
    public boolean init() {
        // load private key
        try {
            // A missing key path is allowed, leaving password authentication as the only option.
            if(privateKeyFilePath!=null) {
                jsch.addIdentity(privateKeyFilePath);
            }
        } catch(JSchException e) {
            errMsg = "Error opening private key "+privateKeyFilePath+": "+e.getMessage();
            return false;
        }

        // load known hosts
        try {
            if(knownHostsFilePath!=null) {
            	File f = new File(knownHostsFilePath);
            	// Checked explicitly so a wrong path yields a clear message instead of a JSch
            	// error.
            	if (!f.exists()) {
            		errMsg = "Known hosts file "+knownHostsFilePath+" not found.";
            		return false;
            	}
                jsch.setKnownHosts(knownHostsFilePath);
            }
        } catch(JSchException e) {
            errMsg = "Error using known hosts file "+knownHostsFilePath+": "+e.getMessage();
            return false;
        }

        // get session
        try {
            session = jsch.getSession(user, host, port);
        } catch(JSchException e) {
            errMsg = "Error creating session: "+e.getMessage();
            return false;
        }
        if(password!=null) {
            session.setPassword(password);
        }
        // Host keys are verified only when a known-hosts file was given; without one, any server
        // key is accepted.
        session.setConfig("StrictHostKeyChecking", knownHostsFilePath != null ? "yes" : "no");
        // Public-key authentication is tried before the password.
        session.setConfig("PreferredAuthentications", "publickey,password");
        // The setter can store null, so this guards the loop.
        if (sessionParameters != null){
        	for (JschSessionParameter param : sessionParameters){
        		// Applied after the defaults above, so a parameter with the same name replaces
        		// StrictHostKeyChecking or PreferredAuthentications.
        		session.setConfig(param.getName(),param.getValue());
        	}
        }

        return true;
    }

    public boolean upload(File localFile, String remoteDir) {
        String localFileName = localFile.getName();
        
        ChannelSftp c = null;
        Channel channel = null;
        // The remote name reuses the local file name, e.g. local "/tmp/r.csv" with remoteDir "/in"
        // gives "/in/r.csv".
        String remoteFile = combinePaths(remoteDir, localFileName);
        try{
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            c = (ChannelSftp)channel;
            // OVERWRITE replaces any existing remote file of the same name.
            c.put(normalizePath(localFile), remoteFile,ChannelSftp.OVERWRITE);
            c.quit();
            return true;
        }
        catch(JSchException e) {
            errMsg = "JSch error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        catch(SftpException e) {
            errMsg = "SFTP error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        finally{
        	// The channel is still null when connecting the session or opening the channel failed.
        	if (channel != null) {
        		channel.disconnect();
        	}
            session.disconnect();
        }
    }
    
    public boolean upload(IResource file, String remoteDir) {
        String localFileName = file.getName();
        
        ChannelSftp c = null;
        Channel channel = null;
        String remoteFile = combinePaths(remoteDir, localFileName);
        try{
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            c = (ChannelSftp)channel;
            // A plain file is sent straight to remoteDir under its own name.
            if (file.isFile()){
                uploadSingleFile(c, file, remoteFile, ChannelSftp.OVERWRITE);
            }
            else{
            	String subDir = file.getName();
            	String remoteSubDir = combinePaths(remoteDir, subDir);
            	boolean isIn = false;
            	// Lists remoteDir to see whether the target subdirectory already exists, so mkdir
            	// runs only when it is absent.
            	Vector<LsEntry> vector = c.ls(remoteDir);
            	for (LsEntry entry : vector){
            		if (entry.getFilename().equals(subDir))
            			isIn = true;
            	}
            	if (!isIn)
            		c.mkdir(remoteSubDir);
            	// Only direct file children are uploaded; child directories are not descended
            	// into.
            	for (IResource child : file.listResources()){
            		if (child.isFile()){
            			String remoteChild = combinePaths(remoteSubDir, child.getName());
            			uploadSingleFile(c, child, remoteChild, ChannelSftp.OVERWRITE);
            		}
            	}
            }
            c.quit();
            return true;
        }
        catch(JSchException e) {
            errMsg = "JSch error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        catch(SftpException e) {
            errMsg = "SFTP error: "+EwfStringify.stringifyThrowable(e);
            return false;
        } catch (IOException e) {
            errMsg = "IO error: "+EwfStringify.stringifyThrowable(e);
            return false;
		}
        finally{
        	if (channel != null) {
        		channel.disconnect();
        	}
            session.disconnect();
        }
    }
    
    /**
     * Upload a single file to the server
     * This method handles closing of the resource.
     * @throws IOException
     * @throws SftpException
     */
    private void uploadSingleFile(ChannelSftp channel, IResource resource, String destination, int mode) throws IOException, SftpException {
    	// The stream is closed by try-with-resources even when put throws.
    	try(InputStream is = resource.getInputStream()) {
    		channel.put(is, destination, mode);
    	}
    }

    public boolean download(String remoteFile, File localDir) {
        ChannelSftp c = null;
        Channel channel = null;
        // Validated before connecting, so a bad target causes no network traffic.
        if (!localDir.isDirectory()) {
        	errMsg = "Not a directory: " + localDir.toString();
        	return false;
        }
        try{
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            c = (ChannelSftp)channel;
            // Passing a local directory makes the download keep the remote file name.
            c.get(remoteFile, normalizePath(localDir));
            c.quit();
            return true;
        }
        catch(JSchException e) {
            errMsg = "JSch error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        catch(SftpException e) {
            errMsg = "SFTP error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        finally{
        	if (channel != null) {
        		channel.disconnect();
        	}
            session.disconnect();
        }
    }
    
    public boolean download(String remoteFile, IResource dir) throws IOException {
		ChannelSftp c = null;
        Channel channel = null;
        if (!dir.isDirectory()) {
        	errMsg = "Not a directory: " + dir.toString();
        	return false;
        }
        try{
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            c = (ChannelSftp)channel;
            // Takes the last path segment as the name, e.g. "/out/data/a.csv" gives "a.csv" and
            // "a.csv" stays "a.csv".
            String fileName = "";
            int i = remoteFile.lastIndexOf('/');
           	if (i == -1)
           		fileName = remoteFile;
           	else
           		fileName = remoteFile.substring(i+1);
           	boolean isIn = false;
           	boolean isDir = false;
           	// For a file, ls returns just that file's entry; for a directory it returns its
           	// entries, including ".".
           	Vector<LsEntry> vector = c.ls(remoteFile);
           	for (LsEntry entry : vector){
           		if (entry.getFilename().equals(fileName))
           			isIn = true;
           	    // A "." entry shows that remoteFile is a directory.
           	    if (entry.getFilename().equals(".")){
               		isDir = true;
               	}
           	}
           	if (isDir){
           		// A directory is mirrored as a local child directory with the same name.
           		IResource subDir = dir.getChildResource(fileName);
           		subDir.mkdirs();
           		for (LsEntry entry : vector){
           			SftpATTRS attrs = entry.getAttrs();
               		// Subdirectories, including "." and "..", are skipped, so only the directory's
               		// files are copied.
               		if (attrs.isDir())
               			continue;
               		OutputStream stream = subDir.getChildResource(entry.getFilename()).getOutputStream();
               		// Child paths are joined with "/" directly, so remoteFile should not end with
               		// a slash.
               		c.get(remoteFile+"/"+entry.getFilename(), stream);
               		stream.close();
               	}
            }
           	else{
           		// A file download requires exactly one listed entry whose name matches the last
           		// path segment.
           		if (!isIn || vector.size() != 1){
            		errMsg = "Error: Remote file "+remoteFile+" does not exists. ";
            		return false;
            	}
           		// The remote file is written as a child of dir under its remote name.
           		OutputStream stream = dir.getChildResource(fileName).getOutputStream();
           		c.get(remoteFile, stream);
           		stream.close();
           	}
            c.quit();
            return true;
        }
        catch(JSchException e) {
            errMsg = "JSch error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        catch(SftpException e) {
            errMsg = "SFTP error: "+EwfStringify.stringifyThrowable(e);
            return false;
        }
        finally{
        	if (channel != null) {
        		channel.disconnect();
        	}
            session.disconnect();
        }
    }

    /**
     * Combine remote directory with file name into a path
     * @param dir remote directory
     * @param file file name
     * @return combined path, or null if either argument is null
     */
    public static String combinePaths(String dir, String file) {
        // Adds a separator only when missing, e.g. ("/in", "a.txt") and ("/in/", "a.txt") both
        // give "/in/a.txt".
        if(file==null || dir==null) {
            return null;
        }
        if (dir.endsWith("/")){
            return dir+file;
        }
        else {
            return dir+"/"+file;
        }
    }

    /**
     * @return canonical path of file or its absolute path if an IOException occurs
     */
    public static String normalizePath(File file) {
        try {
            // The canonical form resolves "." and ".." segments and symbolic links.
            return file.getCanonicalPath();
        } catch(IOException e) {
            return file.getAbsolutePath();
        }
    }

    public String getErrMsg() {
        return errMsg;
    }
    public void setHost(String host) {
        this.host = host;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public void setPrivateKeyFilePath(String privateKeyFilePath) {
        this.privateKeyFilePath = privateKeyFilePath;
    }
    public void setKnownHostsFilePath(String knownHostsFilePath) {
        this.knownHostsFilePath = knownHostsFilePath;
    }
	public void setSessionParameters(JschSessionParameter[] sessionParameters) {
		this.sessionParameters = sessionParameters;
	}

}
