/*
 * Stand-in for the grid's dump provider: a grid component (container or manager) that a dump is
 * taken of.
 */
package org.openspaces.admin.dump;

public interface DumpProvider {
    /**
     * The component's id, e.g. "gsc-host1-4711"; it names the component's entry in a dump zip.
     */
    String getUid();

    /**
     * What the component's entry in a dump holds: its own description.
     */
    String describe();
}
