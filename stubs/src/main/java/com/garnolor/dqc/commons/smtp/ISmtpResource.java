// Stand-in for the host platform's SMTP server resource: host, port (-1 when not set), user and password.
package com.garnolor.dqc.commons.smtp;

public interface ISmtpResource {

    String getHost();

    /** The port, or -1 when none is configured. */
    int getPort();

    String getUser();

    String getPassword();
}
