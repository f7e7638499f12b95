// Stand-in for the host platform's configured server: its connection settings.
package com.garnolor.one2.client.config;

public interface IOne2Resource {

    One2Config getConfiguration();
}
