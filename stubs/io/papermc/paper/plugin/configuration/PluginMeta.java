// Stand-in for the Paper API, which no registry serves: only the members that ValvoDex or the stand-in server call.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
