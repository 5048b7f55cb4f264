// Stand-in for the Paper API (not the real server): a plugin's plugin.yml data.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
