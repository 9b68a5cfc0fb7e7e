// The start command's entry point (not a test: surefire runs it only when asked, -Dtest=Starter): builds the
// launcher activity under Robolectric through GameHost and plays the script file named by -Dscript, one user
// action a line (see GameHost.run), then quits so the game's dispose runs.
package com.vellelia.game11.host;

import com.vellelia.game11.AndroidLauncher;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Starter {
	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		if (script == null) throw new IllegalArgumentException("name the script: -Dscript=path/to/script");
		GameHost host = GameHost.start(AndroidLauncher.class, 1080, 1920);
		try {
			for (String line : Files.readAllLines(Paths.get(script))) {
				if (host.activity.isFinishing()) break;
				host.run(line);
			}
		} finally {
			host.quit();
		}
	}
}
