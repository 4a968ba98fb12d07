package unnamed;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside the game as MicroEmulator runs it: the MIDlet is started once, headless,
 * with its own MIDlet class loader, and each test class is loaded on top of that loader so that it
 * sees the very classes, data and frame loop of the running game.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner {

    private static ClassLoader midletLoader;

    public EmulatorRunner(Class<?> test) throws Exception {
        super(inEmulator(test));
    }

    private static synchronized Class<?> inEmulator(Class<?> test) throws Exception {
        if (midletLoader == null) {
            Headless.main(new String[]{"fensaro.ToughTrucks"});
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        URL tests = test.getProtectionDomain().getCodeSource().getLocation();
        final ClassLoader system = EmulatorRunner.class.getClassLoader();
        // The test classes come from their own folder and the game's from the MIDlet's loader; the
        // rest (JUnit, MIDP, the emulator) stays with the system loader, as the MIDlet's sees it.
        ClassLoader loader = new URLClassLoader(new URL[]{tests}, midletLoader) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> found = findLoadedClass(name);
                    if (found == null && name.startsWith("unnamed.") && !name.equals(EmulatorRunner.class.getName())) {
                        try {
                            found = findClass(name);
                        } catch (ClassNotFoundException notATest) {
                        }
                    }
                    if (found != null) {
                        return found;
                    }
                    boolean game = name.startsWith("unnamed.") || name.startsWith("fensaro.") || name.startsWith("com.nokia.");
                    return (game ? midletLoader : system).loadClass(name);
                }
            }
        };
        return loader.loadClass(test.getName());
    }
}
