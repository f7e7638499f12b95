// Stand-in for the host platform's SOAP version choice (1.1 or 1.2).
package com.garnolor.dqc.model.services;

public enum SoapVersion {
    SOAP11,
    SOAP12
}
