/*
 * Stand-in for a generated grid dump: one zip entry "<uid>.txt" per dump provider, holding the
 * provider's description, the cause and the processors asked for.
 */
package org.openspaces.admin.dump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.openspaces.admin.AdminException;

public class DumpResult {
    private final List<DumpProvider> dumpProviders;
    private final String cause;
    private final String[] processors;

    public DumpResult(Set<DumpProvider> dumpProviders, String cause, String[] processors) {
        this.dumpProviders = new ArrayList<>(dumpProviders);
        this.cause = cause;
        this.processors = processors;
    }

    private byte[] content(DumpProvider dumpProvider) {
        return (dumpProvider.describe() + "\ncause: " + cause + "\nprocessors: " + String.join(",", processors) + "\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    public long downloadSize() {
        return dumpProviders.stream().mapToLong(dumpProvider -> content(dumpProvider).length).sum();
    }

    /**
     * This stub never uses the listener, while the admin API's download reports its progress to
     * the listener it is given.
     */
    public void download(File target, Object listener) throws AdminException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            for (DumpProvider dumpProvider : dumpProviders) {
                zip.putNextEntry(new ZipEntry(dumpProvider.getUid() + ".txt"));
                zip.write(content(dumpProvider));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new AdminException("Failed to download dump to " + target, e);
        }
    }
}
