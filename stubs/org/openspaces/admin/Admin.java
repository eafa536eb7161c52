/*
 * Stand-in for the grid's admin API (the grid is not rebuilt): only what this program calls.
 */
package org.openspaces.admin;

import org.openspaces.admin.dump.DumpProvider;
import org.openspaces.admin.dump.DumpResult;

import java.util.Map;
import java.util.Set;

public interface Admin {
    DumpResult generateDump(Set<DumpProvider> dumpProviders, Object listener, String cause, Map<String, Object> context, String[] processors) throws AdminException;
}
