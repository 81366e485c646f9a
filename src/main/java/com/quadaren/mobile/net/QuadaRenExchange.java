/*
 * Builds each client command as a ';'-separated text line and turns the server's reply into a
 * result. Most methods go through sendMessage, which sends one framed request, returns the whole
 * reply text and throws ServerExchangeException on a "fail;" reply; the text then goes to a model
 * parser or is compared with "ok". logo alone reads the raw stream, because its reply carries
 * image bytes after a text header. Server and port come from the application instance when the
 * object is built.
 */
package com.quadaren.mobile.net;

import android.os.Build;

import com.quadaren.mobile.QuadaRenApp;
import com.quadaren.mobile.model.BlackListEntry;
import com.quadaren.mobile.model.Company;
import com.quadaren.mobile.model.Hello;
import com.quadaren.mobile.model.History;
import com.quadaren.mobile.model.Login;
import com.quadaren.mobile.model.OrderManager;
import com.quadaren.mobile.model.Taxi;
import com.quadaren.mobile.util.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QuadaRenExchange extends ServerExchange {

	public QuadaRenExchange() {
		super(QuadaRenApp.getInstance().getServer(), QuadaRenApp
				.getInstance().getPort());
	}

	public Hello hello(double lat, double lng) throws Exception {
		// Locale.US keeps '.' as the decimal separator whatever the device locale; %f writes six
		// decimals, so 54.1 is sent as 54.100000.
		return Hello.parse(sendMessage(String.format(Locale.US, "hello;%f;%f",
				lat, lng)));
	}

	public String regMe(String phone) throws Exception {
		return sendMessage(String.format(Locale.US, "regme;%s;%s, Android %s",
				phone, "1.1", Build.VERSION.RELEASE));
	}

	public Login login(String phone, String code) throws Exception {
		return Login.parse(sendMessage(String.format(Locale.US,
				"login;%s;%s;%s, Android %s", phone, code,
				"1.1", Build.VERSION.RELEASE)));
	}

	public boolean logout(String sessionId) throws Exception {
		// trim removes the newline that sendMessage adds after every line, so only a reply of
		// exactly ok, in any letter case, counts as success.
		return sendMessage(String.format("logout;%s", sessionId))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public Company[] companies(String sessionId) throws Exception {
		return Company
				.parse(sendMessage(String.format("companies;%s", sessionId)));
	}

	public Taxi[] taxis2(String sessionId, double lat, double lng)
			throws Exception {
		return Taxi.parse(sendMessage(String.format(Locale.US,
				"taxis2;%s;%f;%f;%s", sessionId, lat, lng, QuadaRenApp.getInstance()
						.getMinDriverRating())));
	}

	public String nearest2(String sessionId, double lat, double lng, String addr, String remarks, String rating)
			throws Exception {
		final String cmd = String.format(Locale.US,
				"nearest2;%s;%f;%f;%s;%s;%s", sessionId, lat, lng, addr,
				remarks, rating);
		return sendMessage(cmd);
	}

	public boolean firstFree(String sessionId, double lat, double lng)
			throws Exception {
		// Any reply that starts with ok counts as success here, unlike the exact match used by
		// logout and cancel.
		return sendMessage(
				String.format(Locale.US, "firstfree;%s;%f;%f", sessionId, lat,
						lng)).startsWith(MESSAGE_OK);
	}

	public boolean firstFree2(String sessionId, double lat, double lng,
			String addr, String remarks) throws Exception {
		return sendMessage(
				String.format(Locale.US, "firstfree2;%s;%f;%f;%s;%s", sessionId, lat,
						lng, addr, remarks)).startsWith(MESSAGE_OK);
	}

	public OrderManager.Order state2(String sessionId) throws Exception {
		return OrderManager.parse(sendMessage(String.format("state2;%s",
				sessionId)));
	}

	public boolean cancel(String sessionId) throws Exception {
		return sendMessage(String.format("cancel;%s", sessionId))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public boolean cancel2(String sessionId, String byWho, String comment, int rating)
			throws Exception {
		return sendMessage(String.format("cancel2;%s;%s;%s;%s", sessionId, byWho, comment, rating))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public boolean like(String sessionId) throws Exception {
		return sendMessage(String.format("like;%s", sessionId))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public boolean rate(String sessionId, int grade, String comment)
			throws Exception {
		return sendMessage(
				String.format("rate;%s;%d;%s", sessionId, grade, comment))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public boolean pref(String sessionId, int[] companyIds) throws Exception {
		StringBuilder b = new StringBuilder();
		// Ids are joined by commas, e.g. {3, 7, 12} gives "3,7,12"; an empty array sends nothing
		// after the last ';'.
		for (int id : companyIds) {
			if (b.length() > 0) {
				b.append(",");
			}
			b.append(id);
		}
		return sendMessage(String.format("pref;%s;%s", sessionId, b.toString()))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public History[] hist2(String sessionId) throws Exception {
		return History.parse(sendMessage(String.format("hist2;%s", sessionId)));
	}

	/**
	 * Reply layout after the 4-byte frame length: the text "ok;" (or "fail;" and a reason), then
	 * two little-endian 4-byte sizes, then the small image bytes followed by the big image bytes,
	 * each copied to its own stream.
	 */
	public void logo(String sessionId, int companyId, OutputStream smallImage,
			OutputStream bigImage) throws Exception {

		DataInputStream d = null;
		StringBuilder sb = new StringBuilder();
		
		try {
			d = new DataInputStream(
					readSocket(String.format("logo;%s;%d", sessionId, companyId)));
			// skip 4 bytes (length)
			d.skip(4);
			int c;
			// Reads one byte at a time so no image bytes are taken with the header; the loop stops
			// once exactly "ok;" has been read, otherwise it runs to the end of the stream.
			while ((c = d.read()) != -1) {
				sb.append((char) c);
				if (c == DELIMITER.charAt(0) && sb.toString().equals(MESSAGE_OK + DELIMITER)) {
					break;
				}
			}
			
			if (sb.toString().startsWith(MESSAGE_FAIL + DELIMITER)) {
				throw new ServerExchangeException(sb.toString().replace(MESSAGE_FAIL + DELIMITER, ""));
			}


			
			// The same buffer is reused for both sizes; readFully throws EOFException if the
			// stream ends first.
			byte[] w = new byte[4];
			
			d.readFully(w);
			int logo32 = getInt(w);
			
			d.readFully(w);
			int logo64 = getInt(w);
			
			Logger.v("detecting sizes: 32x32 = " + logo32 + "; 64x64 = " + logo64);
			
			copyBytes(d, smallImage, logo32);
			
			copyBytes(d, bigImage, logo64);
			
			
		} finally {
			// d is null when readSocket failed. A socket it opened is closed all the same.
			if (d != null)
				d.close();
			if (getSocket() != null) {
				getOutputStream().close();
				getSocket().close();
			}
		}
	}
	
	public boolean bladd(String sessionId, boolean createNewEntry) throws Exception {
		return sendMessage(String.format("bladd;%s;%s", sessionId, (createNewEntry ? "1" : "0")))
				.trim().equalsIgnoreCase(MESSAGE_OK);
	}

	public boolean bldel(String sessionId, int companyId, int driverId) throws Exception {
		// No trim here: the reply must be exactly "ok;" and one newline, ignoring case.
		return sendMessage(String.format("bldel;%s;%d;%d", sessionId, companyId, driverId))
				.equalsIgnoreCase(MESSAGE_OK + DELIMITER + "\n");
	}
	
	public BlackListEntry[] blls(String sessionId) throws Exception {
		String[] entries = sendMessage(String.format("blls;%s", sessionId)).replace(
				MESSAGE_OK + DELIMITER, "").split(NL);
		List<BlackListEntry> bles = new ArrayList<BlackListEntry>();
		for (int i = 0; i < entries.length; i++) {
			try {
				BlackListEntry e = BlackListEntry.parse(entries[i]);
				bles.add(e);
			} catch (Exception ex) {
			}
		}
		return bles.toArray(new BlackListEntry[bles.size()]);
	}

	/**
	 * Copies exactly length bytes in chunks of up to 8192, e.g. 20000 bytes take at least three
	 * reads (8192, 8192, 3616); a negative size or an early end of stream throws.
	 */
	private static void copyBytes(DataInputStream in, OutputStream out, int length)
			throws IOException {
		if (length < 0) {
			throw new IOException("Invalid image size " + length);
		}
		byte[] buf = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n == -1) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
	}

	/**
	 * Little-endian: w[0] is the lowest byte, e.g. {0x00, 0x04, 0x00, 0x00} gives 1024; a top byte
	 * of 0x80 or more yields a negative value.
	 */
	public static int getInt(byte[] w) {
		return w[3] << 24 | (w[2] & 0xFF) << 16 | (w[1] & 0xFF) << 8
				| (w[0] & 0xFF);
	}
}
