/*
 * Stand-in for the grid's admin client (the grid is not rebuilt). Its grid - machines, containers
 * and services with their instances and spaces - is read from the JSON description file named by
 * the setting com.gs.grid.description (see README and stubs/grid.json) when begin() runs, and read
 * again whenever the file has changed since, so a run can add, change and remove services.
 */
package org.openspaces.admin.internal.admin;

import com.google.gson.Gson;
import com.mileren.internal.utils.GsEnv;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminException;
import org.openspaces.admin.dump.DumpProvider;
import org.openspaces.admin.dump.DumpResult;
import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.machine.Machines;
import org.openspaces.admin.pu.ProcessingUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAdmin implements Admin {
    private static final Logger logger = LoggerFactory.getLogger(DefaultAdmin.class.getName());

    private static class Grid {
        List<Machine> machines = new ArrayList<>();
        List<GridServiceContainer> containers = new ArrayList<>();
        List<ProcessingUnit> processingUnits = new ArrayList<>();
    }

    private Path descriptionFile;
    private long loadedModified = -1;
    private Grid grid = new Grid();

    public void begin() {
        String description = GsEnv.property("com.gs.grid.description").get(null);
        descriptionFile = description != null ? Paths.get(description) : null;
        refresh();
    }

    public void close() {
        descriptionFile = null;
    }

    private synchronized Grid refresh() {
        if (descriptionFile == null)
            return grid;
        try {
            long modified = Files.getLastModifiedTime(descriptionFile).toMillis();
            if (modified != loadedModified) {
                try (Reader reader = Files.newBufferedReader(descriptionFile)) {
                    Grid loaded = new Gson().fromJson(reader, Grid.class);
                    grid = loaded != null ? loaded : new Grid();
                }
                loadedModified = modified;
            }
        } catch (IOException | RuntimeException e) {
            logger.warn("Could not read grid description " + descriptionFile + ": " + e);
        }
        return grid;
    }

    public Machines getMachines() {
        return new Machines(refresh().machines.toArray(new Machine[0]));
    }

    public List<GridServiceContainer> getGridServiceContainers() {
        return refresh().containers;
    }

    public List<ProcessingUnit> getProcessingUnits() {
        return refresh().processingUnits;
    }

    @Override
    public DumpResult generateDump(Set<DumpProvider> dumpProviders, Object listener, String cause, Map<String, Object> context, String[] processors) throws AdminException {
        return new DumpResult(dumpProviders, cause, processors);
    }
}
