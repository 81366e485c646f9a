/*
 * Sends one request per new TCP connection and reads the reply until the server closes it.
 * readSocket frames the UTF-8 message with a 4-byte little-endian length, opens the socket and
 * stores it and its output stream in fields; sendMessage and sendMessageAndGetBytes then skip the
 * reply's 4-byte length, read the rest and close everything. Because those fields are shared, an
 * instance must carry one request at a time.
 */
package com.quadaren.mobile.net;

import com.quadaren.mobile.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerExchange {

	public static final String NL = "\n";
	public static final String DELIMITER = ";";
	public static final String DELIMITER_REGEX_IN_LINE = "\\$";
	public static final String MESSAGE_OK = "ok";
	public static final String MESSAGE_FAIL = "fail";

	/**
	 * Connect timeout in milliseconds, 30 seconds, used by the two-argument constructor.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;

	private Socket mSocket;
	private OutputStream mOutputStream;
	private int mConnectionTimeout;
	private String mServer;
	private int mPort;

	public ServerExchange(String server, int port) {
		mServer = server;
		mPort = port;
		mConnectionTimeout = CONNECTION_TIMEOUT;
	}

	public ServerExchange(String server, int port, int timeout) {
		mServer = server;
		mPort = port;
		mConnectionTimeout = timeout;
	}

	public Socket openSocket() throws Exception {
		InetAddress inetAddress = InetAddress.getByName(mServer);
		SocketAddress socketAddress = new InetSocketAddress(inetAddress,
				mPort);
		Socket socket = new Socket();
		socket.setOOBInline(true);
		// TCP_NODELAY sends the small request frame at once instead of holding it back to batch
		// it.
		socket.setTcpNoDelay(true);
		socket.setReuseAddress(false);
		try {
			socket.connect(socketAddress, mConnectionTimeout);
		} catch (Exception e) {
			// Closes the unconnected socket before rethrowing, since no caller ever receives it.
			socket.close();
			throw e;
		}
		return socket;
	}

	public InputStream readSocket(String message) throws Exception {
		// only the command name is logged, the arguments may hold secrets
		Logger.v("Sending message " + message.split(DELIMITER)[0]);
		// Example: "state2;abc" is 10 UTF-8 bytes, so the frame starts with 0A 00 00 00 followed
		// by the text.
		byte[] b = message.getBytes("UTF8");
		ByteBuffer bb = ByteBuffer.allocate(b.length + 4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(b.length);
		bb.put(b);
		bb.rewind();
		mSocket = openSocket();

		mOutputStream = mSocket.getOutputStream();
		mOutputStream.write(bb.array());
		mOutputStream.flush();
		// Callers close the returned stream together with mSocket and mOutputStream once the reply
		// is read.
		return mSocket.getInputStream();
	}

	public void sendMessageAndGetBytes(OutputStream outputStream, String message)
			throws Exception {
		InputStream inputStream = null;
		try {
			inputStream = readSocket(message);

			// skip 4 bytes (length)
			inputStream.skip(4);
			int c;
			// Copies the reply byte for byte, so binary content passes unchanged; the loop ends
			// when the server closes the connection.
			while ((c = inputStream.read()) != -1) {
				outputStream.write(c);
			}
		} finally {
			if (mSocket != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
					Logger.e(ex);
				}
				try {
					mOutputStream.close();
				} catch (Exception ex) {
					Logger.e(ex);
				}
				try {
					mSocket.close();
				} catch (Exception ex) {
					Logger.e(ex);
				}
			}
		}
	}

	public String sendMessage(String message) throws Exception {
		BufferedReader bufferedReader = null;
		StringBuilder sb = new StringBuilder();
		
			try {
				bufferedReader = new BufferedReader(new InputStreamReader(
						readSocket(message)));
				// skip 4 bytes (length)
				bufferedReader.skip(4);
				String str;
				// Each line is re-terminated with "\n", so a non-empty reply always ends with a
				// newline, which callers trim or strip.
				while ((str = bufferedReader.readLine()) != null) {
					sb.append(str + NL);
				}
				Logger.v("response " + sb.toString());
				// A reply such as "fail;bad session\n" becomes a ServerExchangeException with the
				// message "bad session".
				if (sb.toString().startsWith(MESSAGE_FAIL + DELIMITER)) {
					throw new ServerExchangeException(sb.toString()
							.replace(MESSAGE_FAIL + DELIMITER, "").trim());
				}
			} finally {
				if (mSocket != null) {
					try {
						if (bufferedReader != null) {
							bufferedReader.close();
						}
					} catch (Exception ex) {
						Logger.e(ex);
					}
					try {
						mOutputStream.close();
					} catch (Exception ex) {
						Logger.e(ex);
					}
					try {
						mSocket.close();
					} catch (Exception ex) {
						Logger.e(ex);
					}
				}
				// Clears the fields so getSocket returns null after the exchange.
				release();
			}
		
		return sb.toString();
	}

	public Socket getSocket() {
		return mSocket;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void release() {
		mSocket = null;
		mOutputStream = null;
	}

	public static class ServerExchangeException extends Exception {
		private static final long serialVersionUID = 1L;

		public ServerExchangeException(String message) {
			super(message);
		}
	}
}
