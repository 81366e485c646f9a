/*
 * Robolectric unit tests that need no stub server. They cover the reply parsers for semicolon-,
 * dollar- and comma-separated text, the length-prefixed UTF-8 socket framing, Util's helpers, the
 * preferred-company list and the generated resource ids. Framing tests use serveOnce, a one-shot
 * loopback server on its own thread. That server stores the received request in mRequest and
 * answers with a framed reply. exchangeAnswering points the app's saved server settings at such a
 * server, so QuadaRenExchange methods can be checked on both the request they send and how they
 * read the reply.
 */
package com.quadaren.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.CompanyManager;
import com.quadaren.mobile.model.Hello;
import com.quadaren.mobile.model.History;
import com.quadaren.mobile.model.Login;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.model.Taxi;
import com.quadaren.mobile.net.QuadaRenExchange;
import com.quadaren.mobile.net.ServerExchange;
import com.quadaren.mobile.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * The rules the jobs rest on: reply parsers, the wire framing, Util, the preferred companies and
 * the packaged resource ids.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Written by the serveOnce thread after it reads the request and before it replies, so it is
	 * set by the time the client has its reply.
	 */
	private String mRequest;

	@Test
	public void helloAndLoginParseTheirFieldsOrGiveNull() {
		// Hello needs all seven fields; a reply with three gives null rather than an exception.
		Hello h = Hello.parse("ok;Киев;10.0.0.1;7001;380;9;ru\n");
		assertEquals("Киев", h.getRegionName());
		assertEquals("10.0.0.1", h.getIp());
		assertEquals(7001, h.getPort());
		assertEquals("380", h.getPhoneCode());
		assertEquals(9, h.getPhoneLength());
		assertNull(Hello.parse("ok;Киев;10.0.0.1\n"));
		Login l = Login.parse("ok;abc;5000\n");
		assertEquals("abc", l.getSession());
		assertEquals(5000, l.getUsePort());
		// Login needs both a session and a port; an empty session field after "ok;" gives null.
		assertNull(Login.parse("ok;\n"));
	}

	@Test
	public void listRepliesKeepWholeLinesAndSkipShortOnes() {
		// One company per line with fields split on '$'. "broken" has too few fields and is
		// skipped, leaving two companies, and an empty logo field stays an empty string.
		Company[] c = Company.parse("ok;1$Такси$50.0$2.0$10.5$5551$1$abc$грн\n2$Два$40$1$8$5552$0$$грн\nbroken\n");
		assertEquals(2, c.length);
		assertEquals("Такси", c[0].getName());
		assertEquals(10.5, c[0].getTripFurtherKmCost(), 0);
		assertEquals("0", c[1].getPreferred());
		assertEquals("", c[1].getLogoMd5());
		// The taxi reply has a count after "ok;" and then one space-separated line per taxi:
		// company id, latitude, longitude.
		Taxi[] t = Taxi.parse("ok;2;1 50.1 30.2\n3 50.3 30.4\n");
		assertEquals(2, t.length);
		assertEquals(3, t[1].getCompanyId());
		assertEquals(30.2, t[0].getLng(), 0);
		// A count of zero gives an empty array, not null.
		assertEquals(0, Taxi.parse("ok;0\n").length);
		// The cost field "120.50 грн" is split into the number 120.5 and the currency, and the
		// short line "x$y" is dropped.
		History[] h = History.parse("ok;01.01.2026$1$120.50 грн$4\n02.01.2026$2$0.00 грн$0\nx$y\n");
		assertEquals(2, h.length);
		assertEquals(120.5, h[0].getCost(), 0);
		assertEquals("грн", h[0].getCurrency());
		assertEquals("4", h[0].getRating());
		BlackListEntry e = BlackListEntry.parse("$12,Такси,AB7,5");
		assertEquals(12, e.CompanyId);
		assertEquals("AB7", e.BoardNumber);
		assertEquals(5, e.DriverId);
	}

	@Test
	public void orderStateReplyGivesEachState() {
		assertTrue(OrderManager.parse("ok;noorder\n") instanceof OrderManager.NoOrder);
		assertTrue(OrderManager.parse("ok;searching\n") instanceof OrderManager.Searching);
		assertTrue(OrderManager.parse("ok;open\n") instanceof OrderManager.Open);
		// Taken needs company, board, phone, latitude and longitude; with the last field missing,
		// the parse gives null.
		OrderManager.Taken t = (OrderManager.Taken) OrderManager.parse("ok;taken;3;AB1;555;50.1;30.2\n");
		assertEquals(3, t.getCompanyId());
		assertEquals("555", t.getDriverPhone());
		assertEquals(30.2, t.getLng(), 0);
		assertNull(OrderManager.parse("ok;taken;3;AB1;555;50.1\n"));
		// Goodluck, like taken and onplace, needs the coordinates too.
		assertNull(OrderManager.parse("ok;goodluck;3;AB3;555\n"));
		assertEquals("AB2", ((OrderManager.OnPlace) OrderManager.parse("ok;onplace;3;AB2;555;50.1;30.2\n")).getBoardNumber());
		assertEquals(50.1, ((OrderManager.GoodLuck) OrderManager.parse("ok;goodluck;3;AB3;555;50.1;30.2\n")).getLat(), 0);
		OrderManager.Finished f = (OrderManager.Finished) OrderManager
				.parse("ok;finished;5.5;99.00 грн;01.01.2026 10:00:00;3;AB1;120;4.00;95.00\n");
		assertEquals(5.5, f.getDistance(), 0);
		assertEquals(99.0, f.getCost(), 0);
		assertEquals("грн", f.getCurrency());
		assertEquals(120, f.getWaitingSeconds());
		assertEquals("95.00", f.getFare());
		// An unknown state word gives null.
		assertNull(OrderManager.parse("ok;whatever\n"));
	}

	/** Answers one request with reply after its own 4-byte length, and keeps the request text. */
	private int serveOnce(final byte[] reply) throws IOException {
		// Port 0 takes any free port, and binding to loopback keeps the server local; the backlog
		// of one is enough for a single client.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The server runs on its own thread because the client call made by the test blocks until
		// the reply arrives.
		new Thread(new Runnable() {
			public void run() {
				try {
					Socket s = ss.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					byte[] len = new byte[4];
					in.readFully(len);
					// The request length is read with the same little-endian getInt that the
					// framing test checks.
					byte[] body = new byte[QuadaRenExchange.getInt(len)];
					in.readFully(body);
					mRequest = new String(body, "UTF-8");
					OutputStream out = s.getOutputStream();
					// The reply is framed the same way: a four-byte little-endian length, then the
					// bytes.
					out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(reply.length).array());
					out.write(reply);
					s.close();
					// The server closes after one exchange, so each call in a test needs its own
					// serveOnce.
					ss.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
		// The socket is already listening when the port is returned, so the client can connect
		// even before the thread reaches accept.
		return ss.getLocalPort();
	}

	private QuadaRenExchange exchangeAnswering(byte[] reply) throws IOException {
		// Saves the one-shot server's host and port in the app's preferences with commit, before
		// QuadaRenExchange is created.
		QuadaRenApp.getInstance().getPrefs().edit().putString("server", "localhost")
				.putInt("port", serveOnce(reply)).commit();
		return new QuadaRenExchange();
	}

	@Test
	public void framingSendsLengthPrefixedUtf8AndFailBecomesException() throws Exception {
		String reply = new ServerExchange("localhost", serveOnce("ok;7\n".getBytes("UTF-8")))
				.sendMessage("regme;Киев");
		assertEquals("regme;Киев", mRequest);
		assertEquals("ok;7\n", reply);
		try {
			// A "fail;" reply becomes a ServerExchangeException whose message is the text after
			// the semicolon.
			new ServerExchange("localhost", serveOnce("fail;Неверный код".getBytes("UTF-8"))).sendMessage("login");
			fail();
		} catch (ServerExchange.ServerExchangeException e) {
			assertEquals("Неверный код", e.getMessage());
		}
		assertTrue(exchangeAnswering("ok".getBytes("UTF-8")).logout("s"));
		// Little-endian: bytes 0x10, 0x27, 0, 0 read as 0x2710, which is 10000.
		assertEquals(10000, QuadaRenExchange.getInt(new byte[] { 0x10, 0x27, 0, 0 }));
		// All 0xFF bytes read as -1, so the length is treated as a signed int.
		assertEquals(-1, QuadaRenExchange.getInt(new byte[] { -1, -1, -1, -1 }));
	}

	@Test
	public void blacklistReplyDropsLinesItCannotRead() throws Exception {
		// The unreadable line "bad" is dropped, so the third line becomes entry 1.
		BlackListEntry[] e = exchangeAnswering("ok;1,Такси,AB1,4\nbad\n2,Два,CD2,6\n".getBytes("UTF-8")).blls("s");
		assertEquals(2, e.length);
		assertEquals(6, e[1].DriverId);
	}

	@Test
	public void logoReplyCopiesExactlyTheSizesGiven() throws Exception {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write("ok;".getBytes("UTF-8"));
		// After "ok;", two little-endian sizes follow, 3 and 2. Then come three bytes for the
		// small logo and two for the big one; the trailing 9, 9 lies beyond both sizes and must
		// not be copied.
		reply.write(new byte[] { 3, 0, 0, 0, 2, 0, 0, 0, 1, 2, 3, 4, 5, 9, 9 });
		ByteArrayOutputStream small = new ByteArrayOutputStream();
		ByteArrayOutputStream big = new ByteArrayOutputStream();
		exchangeAnswering(reply.toByteArray()).logo("s", 7, small, big);
		assertEquals("logo;s;7", mRequest);
		assertArrayEquals(new byte[] { 1, 2, 3 }, small.toByteArray());
		assertArrayEquals(new byte[] { 4, 5 }, big.toByteArray());
		try {
			// A "fail;" reply throws even though both output streams were supplied.
			exchangeAnswering("fail;no logo".getBytes("UTF-8")).logo("s", 7, small, big);
			fail();
		} catch (ServerExchange.ServerExchangeException e) {
			assertEquals("no logo", e.getMessage());
		}
	}

	@Test
	public void utilGivesMessagesChecksumsAndRoutes() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// A server error shows its own text, and other exceptions map to fixed messages by type;
		// an exception of no listed type falls back to the error_500 text.
		assertEquals("текст", Util.getErrorMessage(new ServerExchange.ServerExchangeException("текст"), ctx));
		assertEquals(ctx.getString(R.string.error_socket_timeout), Util.getErrorMessage(new SocketTimeoutException(), ctx));
		assertEquals(ctx.getString(R.string.error_socket_exception), Util.getErrorMessage(new SocketException(), ctx));
		assertEquals(ctx.getString(R.string.error_internet), Util.getErrorMessage(new IOException(), ctx));
		assertEquals(ctx.getString(R.string.error_500), Util.getErrorMessage(new IllegalStateException(), ctx));
		InputStream in = new ByteArrayInputStream("abc".getBytes("UTF-8"));
		// The checksum is lowercase hex; this is the MD5 of "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.getMD5Checksum(in));
		// Decoding gives three points, checked to 1e-9.
		List<LatLng> route = Util.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		assertEquals(3, route.size());
		assertEquals(38.5, route.get(0).latitude, 1e-9);
		assertEquals(-120.95, route.get(1).longitude, 1e-9);
		assertEquals(43.252, route.get(2).latitude, 1e-9);
		// The encoded route is taken from the first route's overview_polyline points.
		assertEquals("enc", Util.getDirectionsAsEncodedString("{\"routes\":[{\"overview_polyline\":{\"points\":\"enc\"}}]}"));
	}

	@Test
	public void preferredCompaniesAreThoseMarkedOne() {
		CompanyManager.setCompanies(null);
		// With no company list, the preferred list is null rather than empty.
		assertNull(CompanyManager.getPreferedCompanies());
		CompanyManager.setCompanies(Company.parse("1$A$1$1$1$1$1$m$c\n2$B$1$1$1$1$0$m$c\n3$C$1$1$1$1$1$m$c\n"));
		// The seventh field "1" marks a company preferred, and ids keep list order, so companies 1
		// and 3 are preferred and 2 is not.
		assertArrayEquals(new int[] { 1, 3 }, CompanyManager.getPreferedCompanies());
		assertEquals("B", CompanyManager.findCompany(2).getName());
		assertEquals(3, CompanyManager.findCompany("C").getId());
		assertNull(CompanyManager.findCompany(9));
	}

	@Test
	public void packagedResourceIdsEqualRJava() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		int checked = 0;
		for (Class<?> type : R.class.getClasses()) {
			// Styleable entries are skipped; they are not resource names that getIdentifier can
			// look up.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field f : type.getFields()) {
				int packaged = ctx.getResources().getIdentifier(f.getName(), type.getSimpleName(), ctx.getPackageName());
				// A zero id means the name was not found among the packaged resources, so it is
				// not counted.
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), packaged);
					checked++;
				}
			}
		}
		// The threshold catches a lookup that silently finds almost nothing and would let the test
		// pass with nothing checked.
		assertTrue("only " + checked + " resources found", checked > 200);
	}
}
