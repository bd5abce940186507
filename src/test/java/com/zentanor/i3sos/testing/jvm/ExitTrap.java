package com.zentanor.i3sos.testing.jvm;

import java.security.Permission;

/**
 * Turns the app's System.exit(n) into an {@link Exit} exception, so that a test or the start sees
 * it instead of losing the JVM. Plain JDK code, loaded outside Robolectric's sandbox.
 */
public final class ExitTrap extends SecurityManager {

    public static final class Exit extends SecurityException {
        public final int status;
        Exit(int status) { super("System.exit(" + status + ")"); this.status = status; }
    }

    private static volatile Integer status;

    public static synchronized void install() {
        if (!(System.getSecurityManager() instanceof ExitTrap)) System.setSecurityManager(new ExitTrap());
    }

    /** The status of the last System.exit call, or null. */
    public static Integer status() { return status; }

    public static void reset() { status = null; }

    @Override public void checkExit(int s) {
        // Surefire's own exit at the end of the run goes through.
        if (StackWalker.getInstance().walk(f -> f.anyMatch(
                x -> x.getClassName().startsWith("org.apache.maven.surefire.")))) return;
        status = s;
        throw new Exit(s);
    }

    @Override public void checkPermission(Permission perm) { }

    @Override public void checkPermission(Permission perm, Object context) { }
}
