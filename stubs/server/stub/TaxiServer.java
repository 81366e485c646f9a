// Stands in for the taxi dispatch server: in-memory, on localhost, data from taxi-server.txt.
// Run alone: java stubs/server/stub/TaxiServer.java [port] [data file]; drivers' side on stdin.
package stub;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TaxiServer {

	private static final double RADIUS_KM = 5;
	private static final String USAGE = "Commands: arrive <phone>, board <phone>, finish <phone> <km> <waitSeconds>, orders";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	public static class Order {
		public String state;
		public String address, remarks;
		public int companyId;
		public String board = "";
		public double distance, cost;
		public int rating;
		public String comment;
		public boolean liked;
		public String cancelledBy;
		int id, waitingSeconds;
		double lat, lng, waitingCost, fare;
		String phone, date;
		Driver driver;
	}

	static class Company {
		int id;
		String name, phone, currency, md5;
		double initial, kmIncluded, furtherKm, waitingMinute;
		byte[] logo32, logo64;
	}

	static class Driver {
		int id, rating;
		Company company;
		String board, phone;
		double lat, lng;
		boolean busy;
	}

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String message) {
			super(message);
		}
	}

	private final List<String[]> mRegions = new ArrayList<>();
	private final Map<Integer, Company> mCompanies = new LinkedHashMap<>();
	private final List<Driver> mDrivers = new ArrayList<>();
	private final Map<String, String> mCodes = new HashMap<>();
	private final Map<String, String> mSessions = new HashMap<>();
	private final Map<String, Set<Integer>> mPreferred = new HashMap<>();
	private final Map<String, Set<Driver>> mBlacklist = new HashMap<>();
	private final Map<String, List<Order>> mOrders = new LinkedHashMap<>();
	private final SecureRandom mRandom = new SecureRandom();
	private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "taxi-server");
		t.setDaemon(true);
		return t;
	});
	private ServerSocket mServer;
	private Thread mAcceptThread;
	private int mNextOrderId = 1;
	private LocalDateTime mLastDate;

	public static TaxiServer start(int port) throws IOException {
		return start(port, null);
	}

	private static TaxiServer start(int port, Path file) throws IOException {
		TaxiServer server = new TaxiServer();
		InputStream data = file != null ? Files.newInputStream(file) : TaxiServer.class.getResourceAsStream("/taxi-server.txt");
		if (data == null) {
			data = Files.newInputStream(Path.of("stubs/server/taxi-server.txt"));
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8))) {
			server.load(in);
		}
		server.mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.mAcceptThread = new Thread(server::serve, "taxi-server-accept");
		server.mAcceptThread.setDaemon(true);
		server.mAcceptThread.start();
		System.out.println("Taxi server on " + server.mServer.getInetAddress().getHostAddress() + ":" + server.getPort());
		return server;
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
			System.out.println("close: " + e);
		}
		mPool.shutdownNow();
		System.out.println("Taxi server stopped");
	}

	public synchronized String lastCode(String phone) {
		return mCodes.get(phone);
	}

	public synchronized void arrive(String phone) {
		withDriver(phone).state = "onplace";
		System.out.println("Driver on place for " + phone);
	}

	public synchronized void board(String phone) {
		withDriver(phone).state = "goodluck";
		System.out.println("Client " + phone + " boarded");
	}

	public synchronized void finish(String phone, double km, int waitingSeconds) {
		Order o = withDriver(phone);
		Company c = o.driver.company;
		o.distance = km;
		o.waitingSeconds = waitingSeconds;
		o.fare = round(c.initial + Math.max(0, km - c.kmIncluded) * c.furtherKm);
		o.waitingCost = round(Math.ceil(waitingSeconds / 60.0) * c.waitingMinute);
		o.cost = round(o.fare + o.waitingCost);
		close(o);
		System.out.println("Order " + o.id + " finished: " + money(o.cost) + " " + c.currency);
	}

	public synchronized Order lastOrder(String phone) {
		List<Order> list = mOrders.get(phone);
		return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public synchronized Set<Integer> preferred(String phone) {
		return new TreeSet<>(mPreferred.getOrDefault(phone, Set.of()));
	}

	public static void main(String[] args) throws Exception {
		TaxiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 7000, args.length > 1 ? Path.of(args[1]) : null);
		System.out.println(USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] c = line.trim().split("\\s+");
			try {
				switch (c[0]) {
				case "arrive" -> server.arrive(c[1]);
				case "board" -> server.board(c[1]);
				case "finish" -> server.finish(c[1], Double.parseDouble(c[2]), Integer.parseInt(c[3]));
				case "orders" -> server.printOrders();
				default -> System.out.println(USAGE);
				}
			} catch (RuntimeException e) {
				System.out.println("Error: " + e);
			}
		}
		server.mAcceptThread.join();
	}

	private synchronized void printOrders() {
		for (List<Order> list : mOrders.values()) {
			for (Order o : list) {
				System.out.println(o.id + " " + o.phone + " " + o.state + " company " + o.companyId + " board " + o.board
						+ " cost " + money(o.cost) + " address " + o.address);
			}
		}
	}

	private void load(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.trim().split("\\|");
			if (f[0].equals("region")) {
				mRegions.add(f);
			} else if (f[0].equals("company")) {
				Company c = new Company();
				c.id = Integer.parseInt(f[1]);
				c.name = f[2];
				c.initial = Double.parseDouble(f[3]);
				c.kmIncluded = Double.parseDouble(f[4]);
				c.furtherKm = Double.parseDouble(f[5]);
				c.waitingMinute = Double.parseDouble(f[6]);
				c.phone = f[7];
				c.currency = f[8];
				int rgb = Integer.parseInt(f[9], 16);
				c.logo32 = png(32, rgb);
				c.logo64 = png(64, rgb);
				try {
					c.md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(c.logo64));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(e);
				}
				mCompanies.put(c.id, c);
			} else if (f[0].equals("driver")) {
				Driver d = new Driver();
				d.id = Integer.parseInt(f[1]);
				d.company = mCompanies.get(Integer.parseInt(f[2]));
				d.board = f[3];
				d.phone = f[4];
				d.rating = Integer.parseInt(f[5]);
				d.lat = Double.parseDouble(f[6]);
				d.lng = Double.parseDouble(f[7]);
				mDrivers.add(d);
			}
		}
	}

	private void serve() {
		while (!mServer.isClosed()) {
			try {
				Socket socket = mServer.accept();
				mPool.execute(() -> handle(socket));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void handle(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] b = new byte[4];
			in.readFully(b);
			byte[] message = new byte[ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(message);
			byte[] reply = answer(new String(message, StandardCharsets.UTF_8), socket.getLocalAddress().getHostAddress());
			ByteBuffer out = ByteBuffer.allocate(reply.length + 4).order(ByteOrder.LITTLE_ENDIAN);
			out.putInt(reply.length).put(reply);
			socket.getOutputStream().write(out.array());
		} catch (IOException e) {
			System.out.println("Connection error: " + e);
		}
	}

	private synchronized byte[] answer(String request, String host) {
		System.out.println("<- " + request);
		String[] a = request.split(";", -1);
		String reply;
		try {
			if (a[0].equals("logo")) {
				sessionPhone(a);
				Company c = mCompanies.get(Integer.parseInt(a[2]));
				check(c != null, "Компания не найдена");
				ByteBuffer out = ByteBuffer.allocate(11 + c.logo32.length + c.logo64.length).order(ByteOrder.LITTLE_ENDIAN);
				out.put("ok;".getBytes(StandardCharsets.US_ASCII)).putInt(c.logo32.length).putInt(c.logo64.length);
				out.put(c.logo32).put(c.logo64);
				System.out.println("-> ok; logos " + c.logo32.length + " + " + c.logo64.length + " bytes");
				return out.array();
			}
			reply = command(a, host);
		} catch (Fail e) {
			reply = "fail;" + e.getMessage();
		} catch (RuntimeException e) {
			reply = "fail;Неверный запрос";
		}
		System.out.println("-> " + reply);
		return reply.getBytes(StandardCharsets.UTF_8);
	}

	private String command(String[] a, String host) {
		switch (a[0]) {
		case "hello":
			return hello(Double.parseDouble(a[1]), Double.parseDouble(a[2]), host);
		case "regme":
			String code = String.format("%04d", mRandom.nextInt(10000));
			mCodes.put(a[1], code);
			System.out.println("SMS to " + a[1] + ": " + code);
			return "ok;";
		case "login":
			check(a[2].equals(mCodes.get(a[1])), "Неверный код");
			byte[] id = new byte[16];
			mRandom.nextBytes(id);
			String session = HexFormat.of().formatHex(id);
			mSessions.put(session, a[1]);
			mPreferred.computeIfAbsent(a[1], p -> new TreeSet<>(mCompanies.keySet()));
			return "ok;" + session + ";" + getPort();
		}
		String phone = sessionPhone(a);
		Order last = lastOrder(phone);
		Order active = last == null || last.state.equals("finished") ? null : last;
		switch (a[0]) {
		case "logout":
			mSessions.remove(a[1]);
			return "ok";
		case "companies":
			StringBuilder sb = new StringBuilder("ok;");
			for (Company c : mCompanies.values()) {
				sb.append("\n").append(String.join("$", String.valueOf(c.id), c.name, money(c.initial), money(c.kmIncluded),
						money(c.furtherKm), c.phone, mPreferred.get(phone).contains(c.id) ? "1" : "0", c.md5, c.currency));
			}
			return sb.toString();
		case "taxis2":
			List<Driver> free = free(phone, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), RADIUS_KM);
			if (free.isEmpty()) {
				return "ok;0";
			}
			List<String> lines = new ArrayList<>();
			for (Driver d : free) {
				lines.add(d.company.id + " " + coord(d.lat) + " " + coord(d.lng));
			}
			return "ok;" + free.size() + ";" + String.join("\n", lines);
		case "nearest2":
			check(active == null, "У вас уже есть активный заказ");
			double lat = Double.parseDouble(a[2]);
			double lng = Double.parseDouble(a[3]);
			List<Driver> near = free(phone, lat, lng, Double.parseDouble(a[6]), RADIUS_KM);
			if (near.isEmpty()) {
				return "ok;nodrivers";
			}
			Order o = open(phone, lat, lng, a[4], a[5]);
			take(o, near.get(0));
			return "ok;" + o.id;
		case "firstfree":
		case "firstfree2":
			check(active == null, "У вас уже есть активный заказ");
			open(phone, Double.parseDouble(a[2]), Double.parseDouble(a[3]), a.length > 4 ? a[4] : null, a.length > 5 ? a[5] : null);
			return "ok;";
		case "state2":
			return state(phone, last);
		case "cancel":
		case "cancel2":
			if (active != null) {
				if (a[0].equals("cancel2")) {
					active.cancelledBy = a[2];
					active.comment = a[3];
					active.rating = Integer.parseInt(a[4]);
				}
				close(active);
				System.out.println("Order " + active.id + " cancelled");
			}
			return "ok";
		case "like":
			check(last != null, "Заказ не найден");
			last.liked = true;
			return "ok";
		case "rate":
			check(last != null, "Заказ не найден");
			last.rating = Integer.parseInt(a[2]);
			last.comment = a[3];
			return "ok";
		case "hist2":
			StringBuilder h = new StringBuilder("ok;");
			List<Order> orders = mOrders.getOrDefault(phone, List.of());
			for (int i = orders.size() - 1; i >= 0; i--) {
				Order f = orders.get(i);
				if (f.state.equals("finished")) {
					h.append("\n").append(f.date).append("$").append(f.companyId).append("$").append(money(f.cost)).append(" ")
							.append(currency(f)).append("$").append(f.rating);
				}
			}
			return h.toString();
		case "pref":
			Set<Integer> ids = new TreeSet<>();
			for (String s : a[2].split(",")) {
				if (!s.isEmpty()) {
					ids.add(Integer.parseInt(s));
				}
			}
			mPreferred.put(phone, ids);
			return "ok";
		case "bladd":
			if (last != null && last.driver != null) {
				mBlacklist.computeIfAbsent(phone, p -> new LinkedHashSet<>()).add(last.driver);
			}
			return "ok";
		case "bldel":
			mBlacklist.getOrDefault(phone, new HashSet<>()).removeIf(d -> d.id == Integer.parseInt(a[3]));
			return "ok;";
		case "blls":
			StringBuilder bl = new StringBuilder("ok;");
			for (Driver b : mBlacklist.getOrDefault(phone, Set.of())) {
				bl.append("\n").append(b.company.id).append(",").append(b.company.name).append(",").append(b.board).append(",").append(b.id);
			}
			return bl.toString();
		default:
			throw new Fail("Неизвестная команда");
		}
	}

	private String hello(double lat, double lng, String host) {
		// region|name|lat|lng|phone code|phone length|language
		String[] r = Collections.min(mRegions, Comparator.comparingDouble(
				f -> km(lat, lng, Double.parseDouble(f[2]), Double.parseDouble(f[3]))));
		return "ok;" + r[1] + ";" + host + ";" + getPort() + ";" + r[4] + ";" + r[5] + ";" + r[6];
	}

	private String state(String phone, Order o) {
		if (o == null) {
			return "ok;noorder";
		}
		if (o.state.equals("searching")) {
			List<Driver> free = free(phone, o.lat, o.lng, 0, Double.MAX_VALUE);
			if (!free.isEmpty()) {
				take(o, free.get(0));
			}
		}
		if (o.state.equals("searching")) {
			return "ok;searching";
		}
		if (o.state.equals("finished")) {
			return "ok;finished;" + money(o.distance) + ";" + money(o.cost) + " " + currency(o) + ";" + o.date + ";" + o.companyId
					+ ";" + o.board + ";" + o.waitingSeconds + ";" + money(o.waitingCost) + ";" + money(o.fare);
		}
		return "ok;" + o.state + ";" + o.companyId + ";" + o.board + ";" + o.driver.phone + ";" + coord(o.driver.lat) + ";"
				+ coord(o.driver.lng);
	}

	private String sessionPhone(String[] a) {
		String phone = mSessions.get(a[1]);
		check(phone != null, "Сессия не найдена, войдите заново");
		return phone;
	}

	private static void check(boolean ok, String message) {
		if (!ok) {
			throw new Fail(message);
		}
	}

	private Order withDriver(String phone) {
		Order o = lastOrder(phone);
		if (o == null || o.driver == null || o.state.equals("finished")) {
			throw new IllegalStateException("no order with a driver for " + phone);
		}
		return o;
	}

	private List<Driver> free(String phone, double lat, double lng, double minRating, double maxKm) {
		List<Driver> list = new ArrayList<>();
		Set<Driver> blacklist = mBlacklist.getOrDefault(phone, Set.of());
		for (Driver d : mDrivers) {
			if (!d.busy && d.rating >= minRating && mPreferred.get(phone).contains(d.company.id) && !blacklist.contains(d)
					&& km(lat, lng, d.lat, d.lng) <= maxKm) {
				list.add(d);
			}
		}
		list.sort(Comparator.comparingDouble(d -> km(lat, lng, d.lat, d.lng)));
		return list;
	}

	private Order open(String phone, double lat, double lng, String address, String remarks) {
		Order o = new Order();
		o.id = mNextOrderId++;
		o.phone = phone;
		o.state = "searching";
		o.lat = lat;
		o.lng = lng;
		o.address = address;
		o.remarks = remarks;
		mOrders.computeIfAbsent(phone, p -> new ArrayList<>()).add(o);
		System.out.println("Order " + o.id + " opened for " + phone + " at " + address);
		return o;
	}

	private static void take(Order o, Driver d) {
		o.driver = d;
		o.companyId = d.company.id;
		o.board = d.board;
		o.state = "taken";
		d.busy = true;
		System.out.println("Order " + o.id + " taken by driver " + d.id + " (" + d.board + ")");
	}

	private void close(Order o) {
		o.state = "finished";
		LocalDateTime now = LocalDateTime.now().withNano(0);
		if (mLastDate != null && !now.isAfter(mLastDate)) {
			now = mLastDate.plusSeconds(1);
		}
		mLastDate = now;
		o.date = DATE.format(now);
		if (o.driver != null) {
			o.driver.busy = false;
		}
	}

	private String currency(Order o) {
		Company c = mCompanies.get(o.companyId);
		return (c != null ? c : mCompanies.values().iterator().next()).currency;
	}

	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	private static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String coord(double v) {
		return String.format(Locale.US, "%.6f", v);
	}

	// A solid-colour RGB PNG: signature, IHDR, one zlib IDAT, IEND.
	private static byte[] png(int size, int rgb) {
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, i = 0; y < size; y++) {
			raw[i++] = 0;
			for (int x = 0; x < size; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
