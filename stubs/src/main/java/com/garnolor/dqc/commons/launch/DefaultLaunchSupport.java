// Stand-in for the host platform's default launch support (the project only creates and hands it on).
package com.garnolor.dqc.commons.launch;

public class DefaultLaunchSupport implements ILaunchSupport {
}
