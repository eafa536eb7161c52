/*
 * Stand-in for the space (data store) a stateful grid service hosts, with its types.
 */
package org.openspaces.admin.pu;

import java.util.ArrayList;
import java.util.List;

public class Space {
    private String name;
    private boolean persistent;
    private boolean secured;
    private List<SpaceType> types = new ArrayList<>();

    public String getName() {
        return name;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isSecured() {
        return secured;
    }

    public List<SpaceType> getTypes() {
        return types;
    }
}
