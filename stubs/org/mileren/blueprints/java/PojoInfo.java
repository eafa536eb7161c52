/*
 * Stand-in for the platform's POJO source writer: collects a class's package, imports, warnings,
 * annotations and properties, and writes the Java source of a bean with a private field, a getter
 * and a setter per property. Property names come capitalised ("OrderId"); the field is named as a
 * bean introspector names the property (orderId, but URL stays URL), accessors are getX/setX.
 */
package org.mileren.blueprints.java;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PojoInfo {
    private final String className;
    private final String packageName;
    private final Set<String> imports = new LinkedHashSet<>();
    private final List<String> warnings = new ArrayList<>();
    private final List<String> annotations = new ArrayList<>();
    private final List<PropertyInfo> properties = new ArrayList<>();

    public PojoInfo(String className, String packageName) {
        this.className = className;
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public PojoInfo annotate(String annotation) {
        annotations.add(annotation);
        return this;
    }

    public PojoInfo addImport(String name) {
        imports.add(name);
        return this;
    }

    public PojoInfo addWarning(String warning) {
        warnings.add(warning);
        return this;
    }

    public PropertyInfo addProperty(String name, Class type) {
        PropertyInfo property = new PropertyInfo(name, type);
        properties.add(property);
        return property;
    }

    public String generate() {
        StringBuilder sb = new StringBuilder();
        if (packageName != null && !packageName.isEmpty()) {
            sb.append("package ").append(packageName).append(";\n\n");
        }
        for (String name : imports) {
            sb.append("import ").append(name).append(";\n");
        }
        if (!imports.isEmpty()) {
            sb.append('\n');
        }
        for (String warning : warnings) {
            sb.append("// WARNING: ").append(warning).append('\n');
        }
        if (!warnings.isEmpty()) {
            sb.append('\n');
        }
        for (String annotation : annotations) {
            sb.append(annotation).append('\n');
        }
        sb.append("public class ").append(className).append(" {\n");
        for (PropertyInfo p : properties) {
            sb.append("    private ").append(p.typeName()).append(' ').append(p.fieldName()).append(";\n");
        }
        sb.append('\n');
        sb.append("    public ").append(className).append("() {\n    }\n");
        for (PropertyInfo p : properties) {
            sb.append('\n');
            for (String annotation : p.annotations) {
                sb.append("    ").append(annotation).append('\n');
            }
            sb.append("    public ").append(p.typeName()).append(" get").append(p.name).append("() {\n")
              .append("        return ").append(p.fieldName()).append(";\n    }\n\n");
            sb.append("    public void set").append(p.name).append('(').append(p.typeName()).append(' ')
              .append(p.fieldName()).append(") {\n")
              .append("        this.").append(p.fieldName()).append(" = ").append(p.fieldName()).append(";\n    }\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    public static class PropertyInfo {
        private final String name;
        private final Class type;
        private final List<String> annotations = new ArrayList<>();

        PropertyInfo(String name, Class type) {
            this.name = name;
            this.type = type;
        }

        public PropertyInfo annotate(String annotation) {
            annotations.add(annotation);
            return this;
        }

        /** orderId for OrderId; a name starting with two capitals (URL) is kept as it is. */
        String fieldName() {
            if (name.length() > 1 && Character.isUpperCase(name.charAt(1)) && Character.isUpperCase(name.charAt(0))) {
                return name;
            }
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }

        /** Primitives, arrays of them and java.lang types by simple name, others fully qualified. */
        String typeName() {
            Class base = type.isArray() ? type.getComponentType() : type;
            if (base.isPrimitive() || "java.lang".equals(base.getPackageName())) {
                return type.getSimpleName();
            }
            return type.getCanonicalName();
        }
    }
}
