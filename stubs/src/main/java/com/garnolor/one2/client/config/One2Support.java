// Stand-in for the host platform's server support: finds a configured server by its name.
package com.garnolor.one2.client.config;

public class One2Support implements IOne2Support {
    private One2Resource[] resources;

    public One2Resource[] getResources() {
        return resources;
    }

    public void setResources(One2Resource[] resources) {
        this.resources = resources;
    }

    @Override
    public IOne2Resource getOneResource(String serverName) {
        if (resources != null) {
            for (One2Resource r : resources) {
                if (r.getName() != null && r.getName().equals(serverName)) {
                    return r;
                }
            }
        }
        return null;
    }
}
