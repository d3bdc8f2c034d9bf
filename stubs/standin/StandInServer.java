/*
 * Stand-in for the servers the app talks to, which can't be had here. Started inside the JVM by
 * the tests and the start, it listens on 127.0.0.1:80 (HTTP) and :443 (HTTPS, with the key in the
 * javax.net.ssl.trustStore keystore, stubs/standin.p12); the host names the code names reach it
 * through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 * - Amazon S3: PUT /<key> stores the body with its Content-Type and answers its MD5 as ETag.
 * - The uploader's server: GET /mail.php records the notice's parameters and answers done.
 * - Evernote: /oauth issues a temporary token, then answers the access token for one it issued
 *   (a plain stand-in sign-in: each is approved); the note store answers createNote and
 *   shareNote in Thrift binary.
 */
package standin;

import com.evernote.edam.type.Note;
import com.evernote.edam.util.EDAMUtil;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TField;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.protocol.TProtocolUtil;
import com.evernote.thrift.protocol.TStruct;
import com.evernote.thrift.protocol.TType;
import com.evernote.thrift.transport.TTransport;
import com.evernote.thrift.transport.TTransportException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	public static final String NOTE_STORE_PATH = "/shard/s1/notestore";

	/** An object stored in the stand-in S3. */
	public static class StoredObject {
		public final byte[] body;
		public final String contentType;

		StoredObject(byte[] body, String contentType) {
			this.body = body;
			this.contentType = contentType;
		}
	}

	/** Each stored key's versions, oldest first. */
	public static final Map<String, List<StoredObject>> objects = new ConcurrentHashMap<>();
	public static final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
	public static final Map<String, Note> notes = new ConcurrentHashMap<>();
	public static final Map<String, String> shareKeys = new ConcurrentHashMap<>();
	private static final Set<String> requestTokens = ConcurrentHashMap.newKeySet();
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
			server.createContext("/", StandInServer::handle);
			server.start();
		}
		started = true;
	}

	private static void handle(HttpExchange ex) throws IOException {
		byte[] out = null;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			// Any PUT is stored under its path, with no check of the AWS signature or bucket as S3
			// makes, and a repeated key adds a version rather than replacing the object.
			if (ex.getRequestMethod().equals("PUT")) {
				objects.computeIfAbsent(path.substring(1), key -> new CopyOnWriteArrayList<>())
						.add(new StoredObject(body, ex.getRequestHeaders().getFirst("Content-Type")));
				String md5 = EDAMUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(body));
				ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
				out = new byte[0];
			} else if (path.equals("/mail.php")) {
				mails.add(query);
				out = "done".getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/oauth")) {
				String answer = oauth(ex.getRequestHeaders().getFirst("Host"), query.get("oauth_token"));
				out = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			} else if (path.equals(NOTE_STORE_PATH)) {
				out = noteStore(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery != null) {
			for (String param : rawQuery.split("&")) {
				String[] kv = param.split("=", 2);
				map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	/** A temporary token without oauth_token; the access token for a temporary one it issued. */
	private static String oauth(String host, String token) {
		if (token == null) {
			String requestToken = UUID.randomUUID().toString();
			requestTokens.add(requestToken);
			return "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
					+ "&oauth_callback_confirmed=true";
		}
		// Unlike Evernote, the consumer key, request signature and oauth_verifier are never
		// checked, and each temporary token can be exchanged just once.
		if (!requestTokens.remove(token)) {
			return null;
		}
		String accessToken = "S=s1:U=1:" + UUID.randomUUID();
		accessTokens.add(accessToken);
		String prefix = "https://" + host + NOTE_STORE_PATH.substring(0, NOTE_STORE_PATH.lastIndexOf('/') + 1);
		return "oauth_token=" + URLEncoder.encode(accessToken, StandardCharsets.UTF_8)
				+ "&oauth_token_secret=&edam_shard=s1&edam_userId=1"
				+ "&edam_noteStoreUrl=" + URLEncoder.encode("https://" + host + NOTE_STORE_PATH, StandardCharsets.UTF_8)
				+ "&edam_webApiUrlPrefix=" + URLEncoder.encode(prefix, StandardCharsets.UTF_8);
	}

	/** createNote(token, note) and shareNote(token, guid), read and answered in Thrift binary. */
	private static byte[] noteStore(byte[] body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TBinaryProtocol protocol = new TBinaryProtocol(transport(new ByteArrayInputStream(body), out));
		TMessage call = protocol.readMessageBegin();
		String token = null;
		String guid = null;
		Note note = null;
		protocol.readStructBegin();
		for (TField field = protocol.readFieldBegin(); field.type != TType.STOP; field = protocol.readFieldBegin()) {
			if (field.id == 1 && field.type == TType.STRING) {
				token = protocol.readString();
			} else if (field.id == 2 && field.type == TType.STRUCT) {
				note = new Note();
				note.read(protocol);
			} else if (field.id == 2 && field.type == TType.STRING) {
				guid = protocol.readString();
			} else {
				TProtocolUtil.skip(protocol, field.type);
			}
			protocol.readFieldEnd();
		}
		// An unknown token, like any call but createNote and shareNote, gets HTTP 404 instead of
		// the Thrift exception reply Evernote sends.
		if (!accessTokens.contains(String.valueOf(token))) {
			return null;
		}
		protocol.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
		protocol.writeStructBegin(new TStruct("result"));
		if (call.name.equals("createNote") && note != null) {
			// Only the GUID is filled in, whereas Evernote would also set fields such as the
			// created and updated times and the update sequence number.
			note.setGuid(UUID.randomUUID().toString());
			notes.put(note.getGuid(), note);
			protocol.writeFieldBegin(new TField("success", TType.STRUCT, (short) 0));
			note.write(protocol);
		} else if (call.name.equals("shareNote") && notes.containsKey(String.valueOf(guid))) {
			String shareKey = UUID.randomUUID().toString().substring(0, 8);
			shareKeys.put(guid, shareKey);
			protocol.writeFieldBegin(new TField("success", TType.STRING, (short) 0));
			protocol.writeString(shareKey);
		} else {
			return null;
		}
		protocol.writeFieldEnd();
		protocol.writeFieldStop();
		protocol.writeStructEnd();
		protocol.writeMessageEnd();
		return out.toByteArray();
	}

	private static TTransport transport(final ByteArrayInputStream in, final ByteArrayOutputStream out) {
		return new TTransport() {
			@Override
			public boolean isOpen() {
				return true;
			}

			@Override
			public void open() {
			}

			@Override
			public void close() {
			}

			@Override
			public int read(byte[] buf, int off, int len) throws TTransportException {
				int n = in.read(buf, off, len);
				if (n < 0) {
					throw new TTransportException("end of the request");
				}
				return n;
			}

			@Override
			public void write(byte[] buf, int off, int len) {
				out.write(buf, off, len);
			}
		};
	}
}
