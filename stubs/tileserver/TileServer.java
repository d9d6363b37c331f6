package tileserver;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for a map tile server (a tile renderer is not rebuilt): an HTTP server on 127.0.0.1
 * that answers GET /{z}/{x}/{y}.png with a 256x256 PNG made for that tile, one colour from z/x/y
 * with a dark border. Other paths get 404.
 */
public class TileServer {
	static final Pattern PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");
	public final HttpServer server;
	/** The paths asked for, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();

	public TileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
			byte[] body = m.matches() ? tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
			requests.add(exchange.getRequestURI().getPath());
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
			}
			exchange.close();
		});
		server.start();
	}

	/** The URL template for the map source: http://127.0.0.1:port/{z}/{x}/{y}.png */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
	}

	/** The fill colour of a tile: opaque, and different for neighbouring tiles and zooms. */
	public static int color(int z, int x, int y) {
		return Color.HSBtoRGB(((x * 7 + y * 13 + z * 3) % 24) / 24f, 0.35f, 0.95f);
	}

	static byte[] tile(int z, int x, int y) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(color(z, x, y)));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.DARK_GRAY);
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	public void stop() {
		server.stop(0);
	}
}
