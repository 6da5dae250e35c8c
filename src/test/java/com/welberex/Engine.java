package com.welberex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welberex.stubs.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.shadows.ShadowLog;

/** Test helpers: what the engine stand-in was handed, the device's GL part, the pack host. */
public class Engine {

	public static final String GL_EXTENSIONS = "GL_OES_compressed_ETC1_RGB8_texture GL_IMG_texture_compression_pvrtc GL_OES_depth24";

	/** The calls the engine stand-in logged, oldest first. */
	public static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			calls.add(item.msg);
		return calls;
	}

	public static boolean called(String prefix) {
		for (String call : calls())
			if (call.startsWith(prefix))
				return true;
		return false;
	}

	/** A GL10 whose extensions string is GL_EXTENSIONS, as a device's driver gives it. */
	public static GL10 gl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> method.getName().equals("glGetString") ? GL_EXTENSIONS : null);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A launcher started as the engine sees it: the device's GL surface created, the downloader's
	 * result handed back as OK and the engine's init ended.
	 */
	public static com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity startGame() throws InterruptedException {
		NativeCallsReciever.sm_instance = null;
		com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity game = org.robolectric.Robolectric
				.buildActivity(com.welberex.treasuresofmontezuma3full.TreasuresOfMontezumaActivity.class).setup().get();
		GameView view = game.findViewById(R.id.game_view);
		new GameRenderer(view).onSurfaceCreated(gl(), null);
		android.content.Intent download = shadowOf(game).getNextStartedActivityForResult().intent;
		shadowOf(game).receiveResult(download, DownloaderActivity.RESULT_OK, null);
		waitFor(view::IsNativeInited);
		return game;
	}

	/** The pack host with a small data set: the packs of the urls array, a few KB each. */
	public static LocalServer packHost(File folder) throws IOException {
		folder.mkdirs();
		for (String name : new String[] { "data.afgpack", "dataAudio.afgpack", "localization.de.afgpack" })
			write(new File(folder, name), 3000 + name.length());
		return new LocalServer(8765, folder);
	}

	public static void write(File file, int size) throws IOException {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) i;
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	public static byte[] read(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
