// Stand-in for the host platform's launch support (the project only names the type and hands it on).
package com.garnolor.dqc.commons.launch;

public interface ILaunchSupport {
}
