/* Stand-in for the maker's configuration library: path look-ups in a configuration tree. */
package com.telmerex.configuration;

import java.util.List;

public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    /**
     * Resolves a '/'-separated element path. An absolute path starts at the tree root, whose name is its first
     * step (e.g. "/Deployer/TCDLEngine"); a relative one starts at node. Null when the node is null or the
     * path does not resolve; the first match is taken at each step.
     */
    public static Configuration getConfiguration(Configuration node, String path) {
        if (node == null || path == null) {
            return null;
        }
        Configuration current = node;
        String[] steps = path.split("/");
        int first = 0;
        if (path.startsWith("/")) {
            while (current.getParent() != null) {
                current = current.getParent();
            }
            if (steps.length < 2 || !steps[1].equals(current.getName())) {
                return null;
            }
            first = 2;
        }
        for (int i = first; i < steps.length; i++) {
            if (!steps[i].isEmpty()) {
                List<Configuration> found = current.getChildrenByName(steps[i]);
                if (found.isEmpty()) {
                    return null;
                }
                current = found.get(0);
            }
        }
        return current;
    }

    /** Reads a boolean attribute addressed as ".../Element/@Attribute"; the default when absent or unparseable. */
    public static boolean getBooleanValue(Configuration node, String path, boolean defaultValue) {
        int at = path == null ? -1 : path.lastIndexOf("/@");
        Configuration element = at < 0 ? null : getConfiguration(node, path.substring(0, at));
        return element == null ? defaultValue : element.getBooleanValue(path.substring(at + 2), defaultValue);
    }
}
