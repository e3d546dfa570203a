/*
 * Stand-in for the customer-service server, not part of the library. A robot answers from the
 * small FAQ below, one agent sends back what it is sent, left messages are kept in memory, and
 * /img/NAME.png serves a placeholder picture. Run: java stubs/KFServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import javax.imageio.ImageIO;

public class KFServer {
	static final String ROBOT = "robot", AGENT = "agent1";

	// section id, section, question code, question, answer
	static final String[][] FAQ = {
		{"1", "Account", "11", "How do I reset my password?", "Open Settings, then Account, and choose Reset password."},
		{"1", "Account", "12", "How do I change my nickname?", "Open Settings, then Profile, and type the new nickname."},
		{"2", "Orders", "21", "Where is my order?", "Open Orders: each order shows where it is now."},
		{"2", "Orders", "22", "How do I return an item?", "Open the order, choose Return, and send the item back within thirty days."},
	};

	static final List<String> leftMessages = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8700;
		start(port);
		System.out.println("KFServer on http://127.0.0.1:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", KFServer::handle);
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange.getRequestBody());
		String user = form.getOrDefault("userId", ""), base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String json;
		if (path.startsWith("/img/")) {
			reply(exchange, "image/png", png(path.hashCode()));
			return;
		} else if (path.equals("/robot/join")) {
			json = robot(user, "robot_message:Hello, I am the robot. Pick a question:\n" + menu());
		} else if (path.equals("/robot/query")) {
			json = robot(user, answer(form.get("code"), null));
		} else if (path.equals("/chat/join")) {
			String nickname = form.getOrDefault("nickname", "");
			json = agent(user, "Hello " + (nickname.isEmpty() ? "there" : nickname) + ", I am Alice. How can I help you?", base);
		} else if (path.equals("/message/send")) {
			String content = form.getOrDefault("content", "");
			json = "agent".equals(form.get("type")) ? agent(user, content, base) : robot(user, answer(null, content));
		} else if (path.equals("/message/leave")) {
			synchronized (leftMessages) {
				leftMessages.add(user + ": " + form.get("content"));
			}
			json = robot(user, "Thank you, your message is left. We will answer it soon.");
		} else if (path.equals("/faq/sections")) {
			List<String> sections = new ArrayList<>();
			for (int i = 0; i < FAQ.length; i++)
				if (i == 0 || !FAQ[i - 1][0].equals(FAQ[i][0]))
					sections.add(object("id", FAQ[i][0], "content", FAQ[i][1]));
			json = sections.toString();
		} else if (path.equals("/faq/list")) {
			List<String> faqs = new ArrayList<>();
			for (String[] faq : FAQ)
				if (faq[0].equals(form.get("id")))
					faqs.add(object("question", faq[3], "answer", faq[4]));
			json = faqs.toString();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		reply(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// Each link on its own line: a link's label takes spaces, digits and colons.
	static String menu() {
		StringBuilder menu = new StringBuilder();
		for (String[] faq : FAQ)
			menu.append(faq[2]).append(':').append(faq[3]).append('\n');
		return menu + "01:Start again\n02:Talk to a human agent\n03:Leave a message";
	}

	// The answer for a question code, or for a question typed in full or in part.
	static String answer(String code, String text) {
		for (String[] faq : FAQ)
			if (faq[2].equals(code) || (text != null && !text.isEmpty() && faq[3].toLowerCase().contains(text.toLowerCase())))
				return faq[4];
		return "robot_message:Sorry, I have no answer to that. Pick a question:\n" + menu();
	}

	static String robot(String user, String content) {
		return "[" + message(ROBOT, "robot-" + user, "robot", content, "Robot", "") + "]";
	}

	static String agent(String user, String content, String base) {
		return "[" + message(AGENT, "agent-" + user, "agent", content, "Alice", base + "/img/alice.png") + "]";
	}

	static String message(String agentname, String sessionid, String type, String content, String nickname, String avatar) {
		return object("msgid", UUID.randomUUID().toString(), "sessionid", sessionid, "type", type,
				"agentname", agentname, "nickname", nickname, "avatar", avatar, "content", content);
	}

	static String object(String... pairs) {
		StringBuilder json = new StringBuilder("{");
		for (int i = 0; i + 1 < pairs.length; i += 2)
			json.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
		return json.append('}').toString();
	}

	static String quote(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				json.append('\\').append(c);
			else if (c < 0x20)
				json.append(String.format("\\u%04x", (int) c));
			else
				json.append(c);
		}
		return json.append('"').toString();
	}

	static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<>();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	// A solid square in a colour of its own for each picture name.
	static byte[] png(int seed) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.6f, 0.9f));
		graphics.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
