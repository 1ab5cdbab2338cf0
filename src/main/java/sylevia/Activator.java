package sylevia;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

/**
 * The bundle's activator. It gives the bundle's id and writes messages to this plug-in's log.
 */
public class Activator extends Plugin {

	public static String getId() {
		return FrameworkUtil.getBundle(Activator.class).getSymbolicName();
	}

	public static void log(int severity, String message) {
		Platform.getLog(Activator.class).log(new Status(severity, getId(), message));
	}
}
