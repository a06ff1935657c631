// Stand-in for the game's server: serves GETs from stubs/server/, keeps the save that syncSave2.php is sent
// under target/, and answers paymentSend.php as valid. It listens on this machine only, at the port of
// kGameServerURL in res/raw/systeminfo.json.
package farmfamily.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class GameServerStandIn {
	public static final File SAVE_UPLOAD = new File("target/syncSave2.body");
	private static final File ROOT = new File("stubs/server");
	private static final List<String> requests = new CopyOnWriteArrayList<>();
	private static HttpServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		String settings = new String(Files.readAllBytes(new File("src/main/res/raw/systeminfo.json").toPath()),
				StandardCharsets.UTF_8);
		int port = new URL(new JSONObject(settings).getString("kGameServerURL")).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", GameServerStandIn::handle);
		server.start();
	}

	/** Each request as "METHOD path?query", in the order they came. */
	public static List<String> requests() {
		return requests;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		byte[] body = ex.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		if (path.endsWith("/syncSave2.php")) {
			Files.write(SAVE_UPLOAD.toPath(), body);
			answer = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/paymentSend.php")) {
			answer = "{\"valid\":1}".getBytes(StandardCharsets.UTF_8);
		} else {
			File f = new File(ROOT, path);
			if (f.isFile() && f.getCanonicalPath().startsWith(ROOT.getCanonicalPath())) {
				answer = Files.readAllBytes(f.toPath());
			} else {
				status = 404;
				answer = new byte[0];
			}
		}
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}
}
