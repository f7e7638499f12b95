package com.garnolor.adt.task.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnolor.adt.core.EwfExecutionStatus;
import com.garnolor.adt.testutil.WorkflowRuns;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SFTP and SCP upload and download tasks in workflow runs against an in-process SSH server on 127.0.0.1. */
class SecureFileTransferTaskTest {

    @TempDir
    File dir;

    private SshServer sshd;
    /** Root folder of the server's file system. */
    private File remote;
    /** Password logins tried: user, password and whether the server let them in. */
    private final List<String> passwordLogins = new CopyOnWriteArrayList<String>();

    @BeforeEach
    void start() throws Exception {
        remote = new File(dir, "remote");
        // The server's root holds an 'in' folder, which the remote paths "/in" refer to.
        new File(remote, "in").mkdirs();
        File keys = new File(dir, "keys");
        keys.mkdirs();
        // A 256-bit ECDSA pair: the private key goes to the client, and the public key with
        // comment "flow" becomes the server's authorized_keys.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        key.writePrivateKey(new File(keys, "id_ecdsa").getPath());
        key.writePublicKey(new File(keys, "authorized_keys").getPath(), "flow");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated on first use and stored in host.ser.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(keys, "host.ser").toPath()));
        // Every password attempt is recorded, so tests can tell whether a password login was tried
        // at all and how it ended.
        sshd.setPasswordAuthenticator((user, password, session) -> {
            boolean ok = "joe".equals(user) && "pw".equals(password);
            passwordLogins.add(user + " " + password + " " + ok);
            return ok;
        });
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(keys, "authorized_keys").toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setCommandFactory(new ScpCommandFactory());
        // Paths on the server resolve under remote, so "/in" is remote/in.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(remote.toPath()));
        sshd.start();
        // known_hosts can only be written after start: the port is known only then. The
        // "[host]:port" form is needed because the port is not 22.
        PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        WorkflowRuns.write(keys, "known_hosts", "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(hostKey) + "\n");
    }

    @AfterEach
    void stop() throws Exception {
        sshd.stop(true);
    }

    /**
     * more must close the executable start tag, either as ">" alone or through keyAndKnownHosts().
     */
    private EwfExecutionStatus run(String task, String password, String file, String targetDirectory, String more) throws Exception {
        return NetRuns.run(dir, "<urlResources><item name='ssh' url='127.0.0.1:" + sshd.getPort() + "' user='joe' password='"
                + password + "'/></urlResources>",
                "<executable class='com.garnolor.adt.task.exec." + task + "' urlResource='ssh' file='" + file
                        + "' targetDirectory='" + targetDirectory + "'" + more + "</executable>");
    }

    /** Key and known hosts are given as absolute paths: the tasks hand them to JSch as they are. */
    private String keyAndKnownHosts() {
        File keys = new File(dir, "keys");
        // Only publickey is offered, so key logins succeed even though the resource password is
        // 'wrong'.
        return " privateKeyPath='" + new File(keys, "id_ecdsa") + "' knownHostsPath='" + new File(keys, "known_hosts") + "'>"
                + "<sessionParameters><item name='PreferredAuthentications' value='publickey'/></sessionParameters>";
    }

    @Test
    void sftpUploadsFolderWithKeyAndKnownHosts() throws Exception {
        WorkflowRuns.write(dir, "out/a.txt", "alpha");
        WorkflowRuns.write(dir, "out/b.txt", "beta");
        // The uploaded folder lands under the target as in/out, keeping its own name.
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("SFTPUploadFile", "wrong", "out", "/in", keyAndKnownHosts()));
        assertEquals("alpha", NetRuns.read(new File(remote, "in/out/a.txt")));
        assertEquals("beta", NetRuns.read(new File(remote, "in/out/b.txt")));
    }

    @Test
    void sftpDownloadsFileWithPassword() throws Exception {
        WorkflowRuns.write(remote, "in/data.txt", "remote data");
        new File(dir, "got").mkdirs();
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("SFTPDownloadFile", "pw", "/in/data.txt", "got", ">"));
        assertEquals("remote data", NetRuns.read(new File(dir, "got/data.txt")));
    }

    @Test
    void scpUploadsFileAndFolderWithPassword() throws Exception {
        WorkflowRuns.write(dir, "report.txt", "report");
        WorkflowRuns.write(dir, "out/a.txt", "alpha");
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("SCPUploadFile", "pw", "report.txt", "/in", ">"));
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("SCPUploadFile", "pw", "out", "/in", ">"));
        assertEquals("report", NetRuns.read(new File(remote, "in/report.txt")));
        assertEquals("alpha", NetRuns.read(new File(remote, "in/out/a.txt")));
    }

    @Test
    void scpDownloadsFileWithKeyAndKnownHosts() throws Exception {
        WorkflowRuns.write(remote, "in/data.txt", "remote data");
        new File(dir, "got").mkdirs();
        assertEquals(EwfExecutionStatus.FINISHED_OK, run("SCPDownloadFile", "wrong", "/in/data.txt", "got", keyAndKnownHosts()));
        assertEquals("remote data", NetRuns.read(new File(dir, "got/data.txt")));
    }

    @Test
    void wrongPasswordFails() throws Exception {
        WorkflowRuns.write(dir, "report.txt", "report");
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, run("SFTPUploadFile", "bad", "report.txt", "/in", ">"));
        // Exactly one attempt: a refused password is not retried.
        assertEquals(Arrays.asList("joe bad false"), passwordLogins);
        assertFalse(new File(remote, "in/report.txt").exists());
    }

    @Test
    void missingLocalFileFails() throws Exception {
        assertEquals(EwfExecutionStatus.FINISHED_FAILURE, run("SCPUploadFile", "pw", "none.txt", "/in", ">"));
        // The missing local file is found before connecting, so no login is ever tried.
        assertTrue(passwordLogins.isEmpty());
    }
}
