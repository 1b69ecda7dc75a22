// Stand-in for a device starting the app in a new process: Robolectric runs every test in one JVM
// and keeps the static state of the app's classes (and of the stand-in libraries and the logger) from the test
// before. Before each test's application is created, every static field of those classes gets the
// value its class initialisation gives (static collections are emptied and refilled); so do the
// support library's broadcast manager and file provider, and Glide's singleton is dropped.
package standin.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FreshProcess implements TestEnvironmentLifecyclePlugin {

    /** Packages of the app, of the stand-in libraries built with it and of the logger (its planted trees). */
    private static final String[] PACKAGES = {"com/zenritec/rave/ife/", "timber/log/",
            "com/axinom/", "com/daimajia/", "com/divx/", "com/jeremyfeinstein/"};

    /** Support-library classes whose static state ties them to one application: its broadcasts, its files. */
    private static final String[] SUPPORT_CLASSES = {"android.support.v4.content.LocalBroadcastManager",
            "android.support.v4.content.FileProvider"};

    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = FreshProcess.class.getClassLoader();
        List<String> names = classNames(loader);
        names.addAll(Arrays.asList(SUPPORT_CLASSES));
        for (String name : names) {
            try {
                Class<?> live = Class.forName(name, false, loader);
                if (!live.isEnum() && !live.isInterface() && hasMutableStatics(live)) {
                    copyStatics(new FreshLoader(loader, name).fresh(), live);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new IllegalStateException("could not give " + name + " a fresh start", e);
            }
        }
        try {
            Method tearDown = Class.forName("com.bumptech.glide.Glide", true, loader).getDeclaredMethod("tearDown");
            tearDown.setAccessible(true);
            tearDown.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> classNames(ClassLoader loader) {
        Stream<String> names = Stream.empty();
        try {
            for (String pkg : PACKAGES) {
                for (URL url : Collections.list(loader.getResources(pkg))) {
                    if (!"file".equals(url.getProtocol())) {
                        continue;
                    }
                    Path dir = Paths.get(url.toURI());
                    Path root = dir;
                    for (int i = 0; i < pkg.split("/").length; i++) {
                        root = root.getParent();
                    }
                    final Path base = root;
                    try (Stream<Path> files = Files.walk(dir)) {
                        List<String> found = files.map(p -> base.relativize(p).toString())
                                .filter(p -> p.endsWith(".class"))
                                .map(p -> p.substring(0, p.length() - 6).replace(File.separatorChar, '.'))
                                .collect(Collectors.toList());
                        names = Stream.concat(names, found.stream());
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names.distinct().collect(Collectors.toList());
    }

    private static boolean hasMutableStatics(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
                    && (!Modifier.isFinal(field.getModifiers())
                    || Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType()))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copyStatics(Class<?> fresh, Class<?> live) throws ReflectiveOperationException {
        for (Field field : live.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Field freshField = fresh.getDeclaredField(field.getName());
            freshField.setAccessible(true);
            Object value = freshField.get(null);
            if (!Modifier.isFinal(modifiers)) {
                if (value == null || value.getClass().getClassLoader() != fresh.getClassLoader()) {
                    field.set(null, value);
                }
            } else if (value instanceof Collection) {
                Collection target = (Collection) field.get(null);
                target.clear();
                target.addAll((Collection) value);
            } else if (value instanceof Map) {
                Map target = (Map) field.get(null);
                target.clear();
                target.putAll((Map) value);
            }
        }
    }

    /** Loads a class anew from its class file, with the classes of its package; everything else comes from the live loader. */
    private static final class FreshLoader extends ClassLoader {
        private final String name;
        private final String pkg;

        FreshLoader(ClassLoader parent, String name) {
            super(parent);
            this.name = name;
            this.pkg = name.substring(0, name.lastIndexOf('.') + 1);
        }

        Class<?> fresh() throws ClassNotFoundException {
            return Class.forName(name, true, this);
        }

        @Override
        protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(className)) {
                Class<?> loaded = findLoadedClass(className);
                if (loaded != null) {
                    return loaded;
                }
                if (className.startsWith(pkg) && className.indexOf('.', pkg.length()) < 0) {
                    try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
                        if (in != null) {
                            byte[] bytes = in.readAllBytes();
                            return defineClass(className, bytes, 0, bytes.length);
                        }
                    } catch (IOException e) {
                        throw new ClassNotFoundException(className, e);
                    }
                }
                return super.loadClass(className, resolve);
            }
        }
    }
}
