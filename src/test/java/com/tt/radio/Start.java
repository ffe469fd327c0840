/*
 * Unlike the tests it asserts nothing: it binds the real service, runs MainActivity against
 * whatever addresses information holds, and captures the resulting screen.
 */
package com.tt.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

// Starts the app under Robolectric, its host here, doing only the phone's part: the real
// service behind bindService, a media decoder, the main looper in real time for -Dseconds
// (default 30); then saves the screen as target/screen.png. Run by stubs/start.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		// Sends the app's log output to standard output so the run can be followed.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		AudioSignal service = Robolectric.buildService(AudioSignal.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioSignal.class), service.onBind(null));
		// Uses the same endless duration and 50 ms preparation as the tests, so playback starts
		// and never completes.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 50));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Integer.getInteger reads the system property seconds; -Dseconds=5, for example, gives a
		// 5000 ms run.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		while (System.currentTimeMillis() < end) {
			// Each round moves looper time 50 ms and sleeps 50 ms of real time, keeping both
			// clocks about level while network threads work.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// The native graphics mode on the class is what makes this draw real pixels.
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
