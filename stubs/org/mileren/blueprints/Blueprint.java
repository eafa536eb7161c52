/*
 * Stand-in for the platform's blueprint: a template folder that is copied to a target folder with
 * its placeholders rendered from a map of properties.
 *
 * Placeholder syntax, in file contents and in file and folder names:
 *   {{key}}        the value of property "key", e.g. {{project.artifactId}} -> orders-service
 *   {{path(key)}}  the same value with '.' turned into '/', for package folders:
 *                  {{path(project.groupId)}} -> com/acme/orders (nested folders)
 * A placeholder whose key is absent, or whose value is null, is left as it is.
 * The blueprint's folder itself is the template. A file whose content is not UTF-8 text is copied
 * byte for byte. File permissions are kept, so scripts stay executable.
 */
package org.mileren.blueprints;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Blueprint {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(path\\()?([\\w.-]+)(\\))?}}");

    private final Path template;

    Blueprint(Path template) {
        this.template = template;
    }

    public void generate(Path target, Map<String, String> properties) throws IOException {
        Path root = target.toAbsolutePath().normalize();
        Files.createDirectories(root);
        try (Stream<Path> tree = Files.walk(template)) {
            tree.filter(p -> !p.equals(template)).forEach(p -> {
                try {
                    copy(p, root, properties);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private void copy(Path source, Path root, Map<String, String> properties) throws IOException {
        String relative = template.relativize(source).toString().replace('\\', '/');
        Path dest = root.resolve(render(relative, properties)).normalize();
        if (!dest.startsWith(root)) {
            throw new IOException("Rendered path of [" + relative + "] is outside of [" + root + "]");
        }
        if (Files.isDirectory(source)) {
            Files.createDirectories(dest);
            return;
        }
        Files.createDirectories(dest.getParent());
        String text = utf8(Files.readAllBytes(source));
        if (text == null || !PLACEHOLDER.matcher(text).find()) {
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return;
        }
        Files.write(dest, render(text, properties).getBytes(StandardCharsets.UTF_8));
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(dest, Files.getPosixFilePermissions(source));
        }
    }

    private static String render(String text, Map<String, String> properties) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            boolean asPath = m.group(1) != null;
            String value = properties.get(m.group(2));
            String replacement;
            if (value == null || asPath != (m.group(3) != null)) {
                replacement = m.group();
            } else {
                replacement = asPath ? value.replace('.', '/') : value;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
