// Stand-in for the host platform's runtime configuration support: copies environment parts into a new configuration.
package com.garnolor.dqc.processor.bin.config;

public interface IRuntimeConfigurationSupport {

    /** Copies the contributed supports of the environment into the given configuration. */
    void setupContributedSupports(RuntimeConfiguration cfg);

    /** Copies the named resources of the environment into the given configuration. */
    void setupResources(RuntimeConfiguration cfg);
}
