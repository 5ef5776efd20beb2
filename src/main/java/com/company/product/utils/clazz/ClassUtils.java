/*
 * Scans the class path for the classes of a package. getClasses asks the class loader for every
 * resource matching the package folder. It reads class names from jar entries, or from directories
 * through collect. It then loads each name without initializing it and keeps those that accepted
 * says every filter allows. Names gather in a set first, so a class found in several class path
 * entries is loaded once, in the order it was first seen.
 */
package com.company.product.utils.clazz;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finding classes on the class path.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The simple name of the object's class, or "null".
     */
    public static String getSimpleName(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName();
    }

    /**
     * The classes of the package (and, when recursive, of its subpackages) in folders and jars of
     * the class path that every filter accepts. Classes that can't be loaded are left out.
     */
    public static List<Class<?>> getClasses(String packageName, boolean recursive, ClassFilter[] filters)
            throws IOException, ClassNotFoundException {
        // In containers the context loader sees the application's class path; the class's own
        // loader is the fallback when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtils.class.getClassLoader();
        }
        String path = packageName.replace('.', '/');
        Set<String> classNames = new LinkedHashSet<>();
        // One package can span several folders and jars, so every matching resource is scanned.
        Enumeration<URL> resources = loader.getResources(path);
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            if ("jar".equals(resource.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) resource.openConnection();
                try (JarFile jar = connection.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // The trailing slash keeps package a.b from matching entries of package
                        // a.bc.
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            String relative = name.substring(path.length() + 1);
                            // For package a.b, entry a/b/c/D.class has relative path c/D.class, so
                            // it becomes a.b.c.D only when recursive; a/b/E.class is always kept.
                            if (recursive || !relative.contains("/")) {
                                classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                            }
                        }
                    }
                }
            } else if ("file".equals(resource.getProtocol())) {
                File folder;
                try {
                    folder = new File(resource.toURI());
                } catch (URISyntaxException e) {
                    // Used when the URL isn't a valid URI, such as a path with unescaped spaces;
                    // the percent-escaped path is decoded instead.
                    folder = new File(URLDecoder.decode(resource.getPath(), StandardCharsets.UTF_8.name()));
                }
                collect(folder, packageName, recursive, classNames);
            }
        }
        List<Class<?>> result = new ArrayList<>();
        for (String className : classNames) {
            // Nested, inner and anonymous classes have a $ in their binary name and are skipped.
            if (className.contains("$")) {
                continue;
            }
            Class<?> clazz;
            try {
                // Passing false loads the class without running its static initializers; classes
                // that fail to load or link are left out.
                clazz = Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (accepted(clazz, filters)) {
                result.add(clazz);
            }
        }
        return result;
    }

    private static void collect(File folder, String packageName, boolean recursive, Set<String> classNames) {
        File[] files = folder.listFiles();
        // listFiles gives null when the path isn't a directory or can't be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    // The subfolder's name extends the package name, so folder c under a.b yields
                    // names such as a.b.c.X.
                    collect(file, packageName + "." + file.getName(), true, classNames);
                }
            } else if (file.getName().endsWith(".class")) {
                classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - ".class".length()));
            }
        }
    }

    private static boolean accepted(Class<?> clazz, ClassFilter[] filters) {
        // A null or empty array accepts every class. A filter answering null counts as a
        // rejection, and the first rejection stops the loop.
        if (filters == null) {
            return true;
        }
        for (ClassFilter filter : filters) {
            Boolean valid = filter.isValidClass(clazz);
            if (valid == null || !valid) {
                return false;
            }
        }
        return true;
    }
}
