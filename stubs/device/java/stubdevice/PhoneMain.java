package stubdevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import stubserver.StubServer;

/**
 * Runs the stand-in phone with the stand-in server: launches the app, then reads actions, one a
 * line, from the file named by -Dphone.script (else standard input) and prints the screen after
 * each. Started by stubs/device/phone.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneMain {
	@Test
	public void session() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("phone.port", 8765));
		String script = System.getProperty("phone.script", "");
		try (BufferedReader in = new BufferedReader(script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script))) {
			Phone phone = new Phone(System.out);
			phone.launch();
			phone.printScreen();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				try {
					if (!phone.run(line)) {
						System.out.println("unknown action");
					}
				} catch (Exception e) {
					System.out.println("failed: " + e);
				}
				phone.printScreen();
			}
		} finally {
			server.stop();
		}
	}
}
