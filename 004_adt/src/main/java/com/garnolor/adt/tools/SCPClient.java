/*
 * Connects to a remote host over SSH with JSch and speaks the scp protocol on "exec" channels to
 * download a file or one directory level, upload a file or one directory level, and run commands
 * with captured output. Every public operation first calls prepareSession, which builds a fresh
 * Session from the values set by the constructor and setters. The operation then connects the
 * session, opens one or more channels, and disconnects the session in a finally block. The session
 * and the in stream are instance fields that every operation replaces, so operations on one
 * instance must not overlap. Failures are reported by a false or negative return, with the reason
 * left in errMsg.
 */
package com.garnolor.adt.tools;

import com.garnolor.adt.task.base.JschSessionParameter;
import com.garnolor.dqc.commons.io.FilesystemUtils;
import com.garnolor.dqc.resources.IResource;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * SCP client.
 *
 */
public class SCPClient {
    /**
     * Caps each read of file content in executeHeader; a 10000-byte file is read as 4096, 4096 and
     * then 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;

    private String host;
    private int port = 22;
    private String user;
    private String password;
    /**
     * Applied in prepareSession after the two built-in config options, so an entry named
     * StrictHostKeyChecking or PreferredAuthentications replaces the value set there; the empty
     * default adds nothing.
     */
    private JschSessionParameter[] sessionParameters = new JschSessionParameter[0];

    /**
     * When null, no identity is added and login relies on the password.
     */
    private String privateKeyFile;
    /**
     * When null, prepareSession turns strict host key checking off.
     */
    private String knownHostsFile;

    private JSch jsch;
    /**
     * Replaced by every prepareSession call and disconnected in the finally block of the operation
     * that created it.
     */
    private Session session;

    /**
     * Written only on failure paths and never reset at the start of an operation, so after a
     * successful call it may still hold the message of an earlier failure.
     */
    private String errMsg;
    /**
     * Streams of the current exec channel; sendAck, readHeader and executeHeader use them, so they
     * must be taken from the channel before those helpers run.
     */
    private InputStream in;
    private OutputStream out;

    /**
     * Watcher started by execute; execute sets this to null on timeout, which the watcher checks
     * on each poll so that it ends.
     */
    private Thread thread;

    /**
     * Sets private key file
     *
     * @param privateKeyFile Private key file name.
     */
    public void setPrivateKeyFile(String privateKeyFile) {
        // Read by prepareSession, so a change takes effect on the next operation.
        this.privateKeyFile = privateKeyFile;
    }

    /**
     * Sets path to known_hosts file.
     *
     * @param knownHostsFile Path to known_hosts file.
     */
    public void setKnownHostsFile(String knownHostsFile) {
        this.knownHostsFile = knownHostsFile;
    }

    /**
     * Sets password for SSH session.
     *
     * @param password Password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets error message.
     *
     * @return Error message.
     */
    public String getErrMsg() {
        // Holds the reason for the last failed operation, or the remote stderr text appended by
        // execute.
        return errMsg;
    }

    /**
     * Constructs new SCP client.
     *
     * @param host Host name.
     * @param port Port number.
     * @param user User name.
     */
    public SCPClient(String host, int port, String user) {
        this.host = host;
        this.port = port;
        this.user = user;

        // Kept for the life of the client; prepareSession adds the identity and known hosts to it
        // on every operation.
        jsch = new JSch();
    }

    /**
     * Creates JSch session.
     *
     * @return True on success, false otherwise.
     */
    private boolean prepareSession() {

        // The identity is added before the session is created so public key authentication can use
        // it.
        try {
            if (privateKeyFile != null)
                jsch.addIdentity(privateKeyFile);
        }
       catch(JSchException e){
            errMsg = "Error opening private key "+privateKeyFile+": "+e.getMessage();
            return false;
       }
        try {
            if (knownHostsFile != null) {
                // A missing path fails here with its own message before setKnownHosts is reached.
                if (!new File(knownHostsFile).exists()) {
                    errMsg = "Known hosts file " + knownHostsFile + " not found.";
                    return false;
                }

                jsch.setKnownHosts(knownHostsFile);
            }
        } catch (JSchException e) {
            errMsg = "Error using known hosts file " + knownHostsFile + ": " + e.getMessage();
            return false;
        }

        try {
            // Only builds the session; the calling operation connects it.
            session = jsch.getSession(user, host, port);

        } catch (JSchException e) {
            errMsg = "Error creating session: " + e.getMessage();
            return false;
        }
        if(password != null)
            session.setPassword(password);
        // With a known hosts file the host key must match an entry in it; without one, unknown
        // host keys are accepted.
        session.setConfig("StrictHostKeyChecking", knownHostsFile != null ? "yes" : "no");
        // Public key authentication is tried before the password.
        session.setConfig("PreferredAuthentications", "publickey,password");

        // The setter may store null, so the array is checked before iterating.
        if (sessionParameters != null) {
            for (JschSessionParameter param : sessionParameters) {
                session.setConfig(param.getName(), param.getValue());
            }
        }

        // The session is not connected yet; the caller connects it and disconnects it in its
        // finally block.
        return true;
    }

    /**
     * Downloads file from remote host to local file.
     *
     * @param remoteFile File to download.
     * @param localDir Local directory where to put the file into.
     * @return True on success, false otherwise.
     */
    public boolean download(String remoteFile, File localDir) {
        if (!prepareSession())
            return false;

        // Checked before connecting, so a bad target causes no network traffic.
        if (!localDir.isDirectory()) {
            errMsg = "Not a directory: " + localDir.toString();
            return false;
        }

        try {
            session.connect();

            // "scp -f" runs the remote scp as a source, which waits for a zero byte before sending
            // its first header.
            String command = "scp -f " + remoteFile;

            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);

            // The streams are taken before channel.connect so no data sent by the remote is
            // missed.
            out = channel.getOutputStream();
            in = channel.getInputStream();

            channel.connect();

            // This first zero byte tells the remote scp to start sending.
            sendAck();

            // Either a file line such as "C0644 1234 name" or an error byte 1 or 2 followed by a
            // message.
            String header = readHeader();

            // Only the first header is handled, so this downloads a single file; for a directory
            // the remote reports an error, which executeHeader stores in errMsg.
            return executeHeader(header, localDir);
        } catch (IOException e) {
            errMsg = "IO Error: " + e.getMessage();
        } catch (JSchException e) {
            errMsg = "JSch error: " + EwfStringify.stringifyThrowable(e);
        } finally {
            // A finally block also runs after the return in the try block, so the session is
            // disconnected on success too.
            session.disconnect();
        }

        return false;
    }

    /**
     * Download single file or directory from the remote host filesystem to local IResource.
     *
     * @param remoteFile File to download. If this is directory, its files are downloaded.
     * @param dir Target IResource. Must be directory.
     * @return True on success, false otherwise.
     * @throws IOException In case of IO or parsing error.
     */
    public boolean download(String remoteFile, IResource dir) throws IOException {
        if (!prepareSession())
            return false;

        if (!dir.isDirectory()) {
            errMsg = "Not a directory: " + dir.toString();
            return false;
        }

        try {
            session.connect();

            String command = "scp -f " + remoteFile;
            Channel channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);
            out = channel.getOutputStream();
            in = channel.getInputStream();
            channel.connect();
            sendAck();
            String header = readHeader();

            // isDir recognises only the error the remote scp sends when asked for a directory
            // without -r; a file header or any other error goes to executeHeader.
            if (!isDir(header))
                return executeHeader(header, dir);  // File
            else {
                String remoteFileSafe;
                // The trailing slash is removed so lastIndexOf finds the last name part:
                // "/data/logs/" becomes "/data/logs", giving dirName "logs".
                if(remoteFile.endsWith("/")) {
                    remoteFileSafe = remoteFile.substring(0, remoteFile.length() - 1);
                }
                else {
                    remoteFileSafe = remoteFile;
                }
                int i = remoteFileSafe.lastIndexOf('/');
                String dirName = "";
                // A path without a slash, such as "logs", is used whole as the directory name.
                if (i == -1) {
                    dirName = remoteFileSafe;
                }
                else {
                    dirName = remoteFileSafe.substring(i + 1);
                }
                // A child of dir with the remote directory's name is created before any file is
                // written into it.
                IResource subDir = dir.getChildResource(dirName);
                subDir.mkdirs();

                String remoteFiles = remoteFileSafe + "/*";
                command = "scp -f " + remoteFiles;
                // A second channel is opened on the same session; the first channel is not used
                // again.
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(command);
                out = channel.getOutputStream();
                in = channel.getInputStream();
                channel.connect();
                sendAck();

                // Stops when the stream ends; headers that are not 'C', such as the error reported
                // for a nested directory, are read and skipped.
                while ((header = readHeader()) != null) {
                    if (header.charAt(0) == 'C') {
                        if (!executeHeader(header, subDir))
                            return false;
                        // The byte after the file content is read here so that the next readHeader
                        // starts at the next header line; end of stream ends the loop.
                        int read;
                        if ((read = in.read()) < 0) {
                            break;
                        }
                    }
                }
            }

            // Also reached when the directory had no files, so an empty directory still counts as
            // success.
            return true;
        } catch (IOException e) {
            errMsg = "IO Error: " + e.getMessage();
        } catch (JSchException e) {
            errMsg = "JSch error: " + EwfStringify.stringifyThrowable(e);
        } finally {
            session.disconnect();
        }

        return false;
    }

    /**
     * Sends acknowledge.
     *
     * @throws IOException In case of IO error.
     */
    private void sendAck() throws IOException {
        // A single zero byte is scp's success response; the flush is needed because the remote
        // waits for it before going on.
        byte[] buf = new byte[1];
        buf[0] = 0;
        out.write(buf);
        out.flush();

    }

    /**
     * Reads header of SCP response.
     *
     * @return SCP header.
     * @throws IOException In case of I/O error.
     */
    private String readHeader() throws IOException {
        // Collects bytes up to the newline, which is left out of the result.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int read;
        while (true) {
            read = in.read();
            // End of stream gives null even if part of a line was read; download(String,
            // IResource) uses this null to end its loop.
            if (read < 0) {
                return null;
            }
            // 0x0a is the newline that ends every scp header line.
            if ((byte) read == 0x0a) {
                break;
            }
            stream.write(read);
        }
        // Every header, error lines included, is acknowledged at once, which lets the remote start
        // sending the file content.
        sendAck();
        return stream.toString("UTF-8");
    }

    /**
     * Executes downloaded file header. This performs content download.
     *
     * @param header Header to be executed
     * @param loc Target location.
     * @return True on success, false otherwise.
     * @throws JSchException In case of failure.
     */
    private boolean executeHeader(String header, File loc) throws JSchException {
        // Header layout is "C<mode> <size> <name>": for "C0644 1234 report.txt", firstDelim is 5
        // and secondDelim is 10, giving size 1234 and name "report.txt"; the mode is ignored.
        if (header.charAt(0) == 'C') {
            int firstDelim = header.indexOf(" "),
                    secondDelim = header.indexOf(" ", firstDelim + 1);

            // A size that is not a number throws NumberFormatException, which is not caught here
            // or in the download methods.
            long filesize = Long.parseLong(header.substring(firstDelim + 1, secondDelim));
            String filename = header.substring(secondDelim + 1);
            // Only a plain name is accepted, so the file is written directly inside loc.
            if (!isSafeFileName(filename)) {
                errMsg = "Invalid file name: " + filename;
                return false;
            }

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(FilesystemUtils.combineFileNames(loc, filename));

                // Reading file content
                byte[] buffer = new byte[BUFFER_SIZE];

                int counter;
                do {
                    // Never asks for more than the bytes still due, so nothing after the content
                    // is consumed; a zero-size file asks for 0 bytes, gets 0, and the loop ends at
                    // once.
                    counter = in.read(buffer, 0, (buffer.length < filesize ? buffer.length : (int) filesize));
                    // A negative count means the stream ended before the announced size was read.
                    if (counter < 0)
                        throw new IOException("Unexpected end of stream");
                    fos.write(buffer, 0, counter);
                } while ((filesize -= counter) != 0);

                // Acknowledges only after the whole content has been written locally.
                sendAck();
            } catch (IOException e) {
                errMsg = "IO Error: " + e.getMessage();
                return false;
            } finally {
                // Runs on both success and failure so the local file is closed either way.
                IOUtils.safeStreamClose(fos);
            }

            return true;
        } else if (header.charAt(0) == 1 || header.charAt(0) == 2) {
            errMsg = header.substring(1);
            return false;
        } else {
            // Other headers, such as 'D' for a directory or 'T' for times, raise an unchecked
            // exception that the download methods do not catch.
            throw new UnsupportedOperationException("Operation not implemented. Server responded " + header.charAt(0));
        }
    }

    /**
     * Checks that a received file name is a plain name without path parts.
     *
     * @param filename File name to check.
     * @return True if the name is a plain file name, false otherwise.
     */
    private boolean isSafeFileName(String filename) {
        // Rejects the empty name, "." and "..", and any name containing a slash or backslash, so
        // "../x" and "a\b" both fail.
        return filename.length() > 0 && !filename.equals(".") && !filename.equals("..")
                && filename.indexOf('/') < 0 && filename.indexOf('\\') < 0;
    }

    /**
     * Checks if the response is directory.
     *
     * @param header Header response.
     * @return True if response is directory, false otherwise.
     */
    private boolean isDir(String header) {
        // A file header is never a directory.
        if (header.charAt(0) == 'C') {
            return false;
        }
        else if (header.charAt(0) == 1 || header.charAt(0) == 2) {
            // This local errMsg hides the field, so the field is left unchanged.
            String errMsg = header.substring(1);
            // Matches an error line such as "scp: /data/logs: not a regular file".
            if (errMsg.startsWith("scp: ") && errMsg.endsWith(": not a regular file"))
                return true;
            else
                return false;
        }
        else {
            return false;
        }
    }

    /**
     * Executes downloaded file header. This performs content download.
     *
     * @param header Header to be executed
     * @param dir Target location.
     * @return True on success, false otherwise.
     * @throws JSchException In case of failure.
     */
    private boolean executeHeader(String header, IResource dir) throws JSchException {
        // Works the same way as the File variant, but writes into a child resource of dir.
        if (header.charAt(0) == 'C') {
            int firstDelim = header.indexOf(" "),
                    secondDelim = header.indexOf(" ", firstDelim + 1);

            long filesize = Long.parseLong(header.substring(firstDelim + 1, secondDelim));
            String filename = header.substring(secondDelim + 1);
            if (!isSafeFileName(filename)) {
                errMsg = "Invalid file name: " + filename;
                return false;
            }

            OutputStream fos = null;

            try {
                // The child resource named by the header is opened for writing inside dir.
                fos = dir.getChildResource(filename).getOutputStream();

                // Reading file content
                byte[] buffer = new byte[BUFFER_SIZE];

                int counter;
                do {
                    // The same bounded read as in the File variant, so only the announced number
                    // of bytes is taken from the stream.
                    counter = in.read(buffer, 0, (buffer.length < filesize ? buffer.length : (int) filesize));
                    if (counter < 0)
                        throw new IOException("Unexpected end of stream");
                    fos.write(buffer, 0, counter);
                } while ((filesize -= counter) != 0);

                sendAck();
            } catch (IOException e) {
                errMsg = "IO Error: " + e.getMessage();
                return false;
            } finally {
                IOUtils.safeStreamClose(fos);
            }

            return true;
        } else if (header.charAt(0) == 1 || header.charAt(0) == 2) {
            errMsg = header.substring(1);
            return false;
        } else {
            throw new UnsupportedOperationException("Operation not implemented. Server responded " + header.charAt(0));
        }
    }

    /**
     * Executes command on remote server.
     *
     * @param command Command to execute.
     * @return Command exit code.
     */
    public int execute(String command) {
        // A timeout of 0 makes Thread.join wait without limit, and nothing is captured.
        return execute(command, null, null, 0L);
    }

    /**
     * Executes command on remote server.
     *
     * @param command Command to execute.
     * @param out Output buffer.
     * @param err Error buffer.
     * @param timeout Operation timeout in milliseconds.
     * @return Command exit code.
     */
    public int execute(String command, final StringBuilder out, final StringBuilder err, long timeout) {
        // Both buffers are always created but only attached to the channel when the caller passes
        // a builder for them.
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        final ByteArrayOutputStream errStream = new ByteArrayOutputStream();

        // Return codes: -2 for session setup or JSch failure, -1 for timeout or interruption, -3
        // for a decoding failure, otherwise the remote exit status.
        if (!prepareSession())
            return -2;

        try {
            session.connect();

            final ChannelExec channel = (ChannelExec) session.openChannel("exec");
            if (out != null)
                channel.setOutputStream(outStream);
            if (err != null)
                channel.setErrStream(errStream);

            channel.setCommand(command);
            channel.connect();
            // The watcher polls every 500 ms and ends once the channel is closed, so joining it
            // waits for the remote command to finish.
            thread = new Thread() {
                public void run() {
                    while (!channel.isClosed()) {
                        // Set to null by execute on timeout, which makes the watcher return on its
                        // next poll.
                        if (SCPClient.this.thread == null)
                            return;
                        try {
                            sleep(500);
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            };
            thread.start();
            try {
                // With timeout 0 this waits until the channel closes; with 3000 it waits at most
                // three seconds.
                thread.join(timeout);
            } catch (InterruptedException e) {
                return -1;
            }
            // A watcher still alive after the join means the channel did not close within the
            // timeout.
            if (thread.isAlive()) {
                thread = null;
                return -1;
            }

            // Captured bytes are decoded as UTF-8 and appended to the caller's builders.
            if (out != null)
                out.append(outStream != null ? outStream.toString("UTF-8") : "");    // TODO: non-UTF encoding
            if (err != null)
                err.append(errStream != null ? errStream.toString("UTF-8") : "");    // TODO: non-UTF encoding
            // The channel is closed at this point, so the exit status is available.
            return channel.getExitStatus();
        } catch (JSchException e) {
            errMsg = "JSch error: " + e.getMessage();
            return -2;
        } catch (UnsupportedEncodingException e) {
            errMsg = e.getMessage();
            return -3;
        } finally {
            // The finally block runs on every path, and any text in err, including text the caller
            // put there before the call, is added to errMsg after a newline.
            if (err != null && err.length() > 0)
                errMsg = errMsg == null ? err.toString() : (errMsg + "\n" + err.toString());
            IOUtils.safeStreamClose(outStream);
            IOUtils.safeStreamClose(errStream);
            session.disconnect();
        }
    }

    /**
     * Combines directory and filename to absolute remote path.
     *
     * @param dir Directory name (absolute).
     * @param file File name.
     * @return Absolute file name or null if an error occurs.
     */
    public static String combinePaths(String dir, String file) {
        // Returns null if either argument is null.
        if (file == null || dir == null)
            return null;

        // Both ("/tmp", "a.txt") and ("/tmp/", "a.txt") give "/tmp/a.txt"; no other normalisation
        // or quoting is done.
        if (dir.endsWith("/"))
            return dir + file;
        else
            return dir + "/" + file;
    }

    /**
     * Uploads local file to remote place.
     *
     * @param localFile Local file to upload
     * @param remoteDir Remote directory to store the file into.
     * @return True on success, false otherwise.
     */
    public boolean upload(File localFile, String remoteDir) {
        if (!prepareSession())
            return false;

        String localFileName = localFile.getName();

        FileInputStream fis = null;
        OutputStream out = null;
        Channel channel = null;

        // The remote target keeps the local file name.
        String remoteFile = SCPClient.combinePaths(remoteDir, localFileName);

        StringBuffer msg = new StringBuffer();

        try {
            session.connect();

            // "scp -t" runs the remote scp as a sink, and -p asks it to keep times and modes.
            String command = "scp -p -t " + remoteFile;
            channel = session.openChannel("exec");
            ((ChannelExec) channel).setCommand(command);

            out = channel.getOutputStream();

            in = channel.getInputStream();

            channel.connect();

            // The remote sink sends a zero byte when ready; any other value fails, with the remote
            // message read into msg.
            if (SCPClient.checkAck(in, msg) != 0){
                errMsg = "No ACK 1: "+msg.toString();
                return false;
            }

            long filesize = localFile.length();
            // For a 1234-byte "a.txt" this sends "C0644 1234 a.txt\n"; the mode is fixed at 0644
            // whatever the local permissions are.
            command = "C0644 " + filesize + " " + localFileName + "\n";
            out.write(command.getBytes("UTF-8"));
            out.flush();
            if (SCPClient.checkAck(in, msg) != 0){
                errMsg = "No ACK 2: "+msg.toString();
                return false;
            }

            // Content is sent in 1024-byte chunks; the size in the header was taken earlier, so
            // the file must not change size in between.
            fis = new FileInputStream(localFile);
            byte[] buf = new byte[1024];
            for (;;) {
                int len = fis.read(buf, 0, buf.length);
                if (len <= 0) break;
                out.write(buf, 0, len);
            }

            fis.close();
            fis = null;

            // A single zero byte after the content marks its end; the read buffer is reused to
            // send it.
            buf[0] = 0;
            out.write(buf, 0, 1);
            out.flush();
            // The third acknowledgement confirms the remote has received the whole file.
            if (SCPClient.checkAck(in, msg) != 0){
                errMsg = "No ACK 3: "+msg.toString();
                return false;
            }

            return true;
        } catch (JSchException e) {
            errMsg = "JSch error: " + EwfStringify.stringifyThrowable(e);
        } catch (IOException e) {
            errMsg = "IO Error: " + EwfStringify.stringifyThrowable(e);
        } finally {
            // The channel output and the channel are closed on every path, and close errors are
            // ignored.
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
            if (channel != null)
                channel.disconnect();
            session.disconnect();
        }

        return false;
    }

    /**
     * Upload local IResource to remote place.
     *
     * @param file Local file to upload
     * @param remoteDir Remote directory to store the file into.
     * @return True on success, false otherwise.
     */
    public boolean upload(IResource file, String remoteDir) {
        if (!prepareSession())
            return false;

        String localFileName = file.getName();

        InputStream fis = null;
        OutputStream out = null;
        Channel channel = null;

        String remoteFile = SCPClient.combinePaths(remoteDir, localFileName);

        StringBuffer msg = new StringBuffer();

        try {
            session.connect();

            // A single file uses the same three-step exchange as upload(File, String).
            if (file.isFile()) {
                String command = "scp -p -t " + remoteFile;
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(command);

                out = channel.getOutputStream();

                in = channel.getInputStream();

                channel.connect();

                if (SCPClient.checkAck(in, msg) != 0) {
                    errMsg = "No ACK 1: " + msg.toString();
                    return false;
                }

                long filesize = file.length();
                command = "C0644 " + filesize + " " + localFileName + "\n";
                out.write(command.getBytes("UTF-8"));
                out.flush();
                if (SCPClient.checkAck(in, msg) != 0) {
                    errMsg = "No ACK 2: " + msg.toString();
                    return false;
                }

                fis = file.getInputStream();
                byte[] buf = new byte[1024];
                for (; ; ) {
                    int len = fis.read(buf, 0, buf.length);
                    if (len <= 0) break;
                    out.write(buf, 0, len);
                }

                fis.close();
                fis = null;

                buf[0] = 0;
                out.write(buf, 0, 1);
                out.flush();
                if (SCPClient.checkAck(in, msg) != 0) {
                    errMsg = "No ACK 3: " + msg.toString();
                    return false;
                }

                return true;
            }
            else {
                // A directory opens a recursive sink at the remote path of the same name.
                String commandDir = "scp -p -t -r " + remoteFile;
                channel = session.openChannel("exec");
                ((ChannelExec) channel).setCommand(commandDir);
                out = channel.getOutputStream();
                in = channel.getInputStream();
                channel.connect();
                if (SCPClient.checkAck(in, msg) != 0) {
                    errMsg = "No ACK 1: " + msg.toString();
                    return false;
                }
                // For a directory "logs" this sends "D0744 0 logs\n", asking the remote to create
                // it with mode 0744.
                commandDir = "D0744 0 " + localFileName + "\n";
                out.write(commandDir.getBytes("UTF-8"));
                out.flush();

                if (SCPClient.checkAck(in, msg) != 0) {
                    errMsg = "No ACK 2: " + msg.toString();
                    return false;
                }

                // Each child file is then sent on its own new channel, with a separate "scp -t"
                // aimed at its full remote path inside the new directory.
                String remoteSubDir = SCPClient.combinePaths(remoteDir, file.getName());
                for (IResource child : file.listResources()) {
                    // Only files are sent, so subdirectories and their contents are not uploaded.
                    if (child.isFile()) {
                        String remoteChild = SCPClient.combinePaths(remoteSubDir, child.getName());
                        String command = "scp -p -t " + remoteChild;
                        channel = session.openChannel("exec");
                        ((ChannelExec) channel).setCommand(command);

                        out = channel.getOutputStream();
                        in = channel.getInputStream();
                        channel.connect();
                        if (SCPClient.checkAck(in, msg) != 0) {
                            errMsg = "No ACK 1: " + msg.toString();
                            return false;
                        }

                        long filesize = child.length();
                        command = "C0644 " + filesize + " " + child.getName() + "\n";
                        out.write(command.getBytes("UTF-8"));
                        out.flush();
                        if (SCPClient.checkAck(in, msg) != 0) {
                            errMsg = "No ACK 2: " + msg.toString();
                            return false;
                        }
                        fis = child.getInputStream();
                        byte[] buf = new byte[1024];
                        for (; ; ) {
                            int len = fis.read(buf, 0, buf.length);
                            if (len <= 0)
                                break;
                            out.write(buf, 0, len);
                        }
                        fis.close();
                        fis = null;
                        buf[0] = 0;
                        out.write(buf, 0, 1);
                        out.flush();
                        if (SCPClient.checkAck(in, msg) != 0) {
                            errMsg = "No ACK 3: " + msg.toString();
                            return false;
                        }
                    }
                }

                // Also returned when the directory has no files.
                return true;
            }
        } catch (JSchException e) {
            errMsg = "JSch error: " + EwfStringify.stringifyThrowable(e);
        } catch (IOException e) {
            errMsg = "IO Error: " + EwfStringify.stringifyThrowable(e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
            if (channel != null)
                channel.disconnect();
            session.disconnect();
        }

        return false;
    }

    /**
     * Check confirmation response.
     *
     * @param in Input stream.
     * @param sb Buffer where to put error message.
     * @return Response code.
     * @throws IOException In case of IO error.
     */
    static int checkAck(InputStream in, StringBuffer sb) throws IOException {
        // Returns the first byte: 0 on success, -1 at end of stream, 1 or 2 after appending the
        // rest of the error line, newline included, to sb; any other value is returned without
        // reading more.
        int b = in.read();
        // b may be 0 for success,
        //          1 for error,
        //          2 for fatal error,
        //          -1
        if (b == 0) return b;
        if (b == -1) return b;

        // For 1 or 2 the message is read up to and including the newline, or until the stream
        // ends.
        if (b == 1 || b == 2) {
            int c;
            do {
                c = in.read();
                if (c < 0)
                    break;
                sb.append((char) c);
            }
            while (c != '\n');
        }

        return b;
    }

    /**
     * Sets session parameters.
     *
     * @param sessionParameters Parameters array.
     */
    public void setSessionParameters(JschSessionParameter[] sessionParameters) {
        // Null is allowed; prepareSession skips it and adds no parameters on the next operation.
        this.sessionParameters = sessionParameters;
    }
}
