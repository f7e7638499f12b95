// Stand-in for the host platform's default runtime configuration support: copies parts of a source configuration.
package com.garnolor.dqc.processor.bin.config;

public class DefaultRuntimeConfigurationSupport implements IRuntimeConfigurationSupport {
    private final RuntimeConfiguration source;

    public DefaultRuntimeConfigurationSupport(RuntimeConfiguration source) {
        this.source = source;
    }

    @Override
    public void setupContributedSupports(RuntimeConfiguration cfg) {
        cfg.setContributedSupports(source.getContributedSupports());
    }

    @Override
    public void setupResources(RuntimeConfiguration cfg) {
        cfg.setResources(source.getResources());
    }
}
