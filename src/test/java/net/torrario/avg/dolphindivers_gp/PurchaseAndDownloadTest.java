/*
 * Checks the purchase commands and the download paths. The paid state is a static switch on
 * BillingService, so stop() resets it after each test and also stops the local HttpServer.
 * startServed() fills that server from the served map, and fetch() lets real time pass while the
 * app talks to it.
 */
package net.torrario.avg.dolphindivers_gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PurchaseAndDownloadTest extends AvgTestBase {
	private HttpServer server;
	private final Map<String, String> served = new HashMap<String, String>();

	@After
	public void stop() {
		// Reset here so that a paid state never carries into the next test.
		BillingService.setPaidForTest(false);
		if (server != null)
			server.stop(0);
	}

	@Test
	public void buycheckAndClearboughtflag() throws Exception {
		start("#buycheck game android\n#set f1 b\n#keywait\n#buycheck game android\n#set f2 b\n#keywait\n#clearboughtflag\n#set f3 b\n#keywait\n");
		until(20);
		// While unpaid, f1 reads 0 from b, and bought is written as false; the read's default of
		// true would show if the value were missing.
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
		assertFalse(avg.getSharedPreferences("authentication", 0).getBoolean("bought", true));
		BillingService.setPaidForTest(true);
		tap(400, 240);
		until(20);
		assertEquals(1, avg.localdata.flags.getLocalFlag(2));
		assertTrue(avg.getSharedPreferences("authentication", 0).getBoolean("bought", false));
		tap(400, 240);
		until(20);
		// #clearboughtflag makes b read 0 again.
		assertEquals(0, avg.localdata.flags.getLocalFlag(3));
	}

	@Test
	public void storeDialogBuyStaysUnpaid() throws Exception {
		start("#storedialog\n#keywait\n");
		until(20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(1);
		// Pressing the positive button leaves the bought state unchanged.
		assertFalse(avg.authentication.bought);
	}

	private Avg startServed(String script) throws Exception {
		// Port 0 takes a free port, which is read back later to build the download server URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path without its leading slash is the key into served.
			String body = served.get(exchange.getRequestURI().getPath().substring(1));
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A missing key answers 404 with length -1, which sends no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		file("script/initial.src", script);
		avg = Robolectric.buildActivity(Avg.class).setup().get();
		// Set before the title tap so that the script's first commands use this server.
		avg.settings.downloadServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		tap(400, 360);
		return avg;
	}

	// runs frames in real time too, for the fetch
	private void fetch(int phase) throws InterruptedException {
		for (int i = 0; i < 300 && avg.getPhase() != phase; i++) {
			Thread.sleep(10);
			frames(1);
		}
	}

	@Test
	public void downloadfilesFetchesTheListedFiles() throws Exception {
		served.put("files.txt", "script/extra.src\nimg/a.img\n");
		served.put("script/extra.src", "extra\n*\n");
		served.put("img/a.img", "image");
		startServed("#downloadfiles\n#set f1 d\n#next extra\n");
		fetch(20);
		assertEquals("extra", message());
		// d reads 2 after the two files listed in files.txt were fetched.
		assertEquals(2, avg.localdata.flags.getLocalFlag(1));
		assertTrue(new File(avg.getFilesDir(), "img/a.img").isFile());
	}

	@Test
	public void choiceLabelFetchedAndRun() throws Exception {
		served.put("script/remote.src", "from the server\n*\n");
		// The label remote is not in initial.src, so choosing it runs script/remote.src from the
		// server.
		startServed("#select remote\nGo\n");
		until(30);
		tap(400, 240);
		fetch(20);
		assertEquals("from the server", message());
		assertEquals("remote", avg.localdata.script.getStatus().getName());
	}

	@Test
	public void failedFetchShowsToastAndGoesOn() throws Exception {
		startServed("#downloadfiles\n#set f1 d\nafter\n*\n");
		fetch(20);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("download failed"));
		assertEquals("after", message());
		// Nothing is served, so files.txt fails, a toast reports it and d stays 0.
		assertEquals(0, avg.localdata.flags.getLocalFlag(1));
	}
}
