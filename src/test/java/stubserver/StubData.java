package stubserver;

import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

/** Lets tests change the stub server's in-memory data, and undo the changes. */
public class StubData {

	public static String[] user(String name) {
		return StubServer.users.get(name);
	}

	public static String[] issue(String id) {
		return StubServer.issues.get(id);
	}

	/** The getConnectionConfig reply lines: name, value. */
	public static List<String[]> config() {
		return StubServer.config;
	}

	public static Set<String> installations() {
		return StubServer.installations;
	}

	public static Set<String> receipts() {
		return StubServer.receipts;
	}

	/** Reloads the data files (the installations are kept). */
	public static void reset() throws Exception {
		StubServer.load(Paths.get(System.getProperty("stubserver.data", "stubs/server/data")));
	}
}
