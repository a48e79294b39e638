/*
 * Checks that a recorded session file streams back the same whether it is opened from a file URL
 * or fetched from a loopback HTTP server. A static server is started once for the class and serves
 * files from the shared temp directory. Each test opens a recording in read mode, then checks the
 * messages read, the buffer status events, the index marks, the reader status and what reaches the
 * fill error listener.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VCRStreamTest {
	@TempDir
	static Path dir;

	static HttpServer http;

	@BeforeAll
	static void serve() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			// The request path minus its leading slash names a file in the temp directory, so
			// "/s.vcr" serves dir/s.vcr.
			byte[] body = Files.readAllBytes(dir.resolve(ex.getRequestURI().getPath().substring(1)));
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	@AfterAll
	static void stop() {
		http.stop(0);
	}

	URL httpURL(String name) throws Exception {
		// The port is read back from the running server because it was chosen at bind time.
		return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/" + name);
	}

	@Test
	void readsARecordingFromAFileAndAnHttpURL() throws Exception {
		File f = VCRFileTest.record(dir.resolve("s.vcr").toFile());
		// The same recording is read through both kinds of URL, so each assertion below runs
		// twice.
		for (URL url : new URL[] { f.toURI().toURL(), httpURL("s.vcr") }) {
			VCRFile v = new VCRFile(url);
			List<String> errors = new CopyOnWriteArrayList<>();
			v.addURLFillErrorListener((u, sev, cause, msg, code) -> errors.add(msg));
			BlockingQueue<VCRBufferEvent> status = new LinkedBlockingQueue<>();
			v.addVCRBufferListener(status::add);
			v.open(VCRFile.MODE_READ);
			VCRFileTest.assertMessage(v.read(), 1, 1, 10, "hello");
			assertEquals(VCRFile.VCR_DISCONNECT, v.read().getMarker());
			assertEquals(VCRFile.VCR_INDEX_MARK, v.read().getMarker());
			VCRFileTest.assertMessage(v.read(), 301, 2, 11, "world!");
			assertThrows(EOFException.class, v::read);
			assertEquals("room 1", v.getAnnotation(VCRFile.ANNOT_CONFERENCE_NAME));
			VCRBufferEvent e;
			// Buffer events keep arriving while the stream fills; waiting up to 5 s for each, the
			// loop stops at the first event whose buffered byte count has reached the file's
			// length.
			do {
				e = status.poll(5, TimeUnit.SECONDS);
			} while (e.getBufferedBytes() < f.length());
			assertEquals(f.length(), e.getTotalBytes());
			// 301 is the time of the last message read above, so the fully buffered stream spans
			// up to that message.
			assertEquals(301, e.getBufferedMillis());
			assertEquals(4, e.getMessageCount());
			VCRFile.IndexEntry[] marks = v.getRecordingIndex();
			assertEquals(1, marks.length);
			assertEquals(201, marks[0].getTime());
			assertTrue(v.getReaderStatus().contains("received=" + f.length() + "/" + f.length()),
				v.getReaderStatus());
			assertEquals(List.of(), errors);
			v.close();
		}
	}

	@Test
	void aRecordingEndingInAnEmptyMessageStreamsWithoutAFillError() throws Exception {
		File f = dir.resolve("e.vcr").toFile();
		VCRFile w = new VCRFile(f);
		w.open(VCRFile.MODE_WRITE);
		w.writeMessageAt(VCRFileTest.msg(1, 10, "hello"), 1000);
		w.writeMessageAt(VCRFileTest.msg(2, 11, ""), 1100);
		w.close();
		VCRFile v = new VCRFile(f.toURI().toURL());
		List<String> errors = new CopyOnWriteArrayList<>();
		v.addURLFillErrorListener((u, sev, cause, msg, code) -> errors.add(msg));
		v.open(VCRFile.MODE_READ);
		VCRFileTest.assertMessage(v.read(), 1, 1, 10, "hello");
		// Times come back relative to the first message: 1000 reads as 1, so 1100 reads as 1100 -
		// 1000 + 1 = 101.
		VCRFileTest.assertMessage(v.read(), 101, 2, 11, "");
		// Waits for the reader to finish parsing, so any fill error raised by the trailing empty
		// message would already be recorded.
		while (v.getReaderStatus().contains("parsing=true")) {
			Thread.sleep(10);
		}
		assertEquals(List.of(), errors);
		v.close();
	}

	@Test
	void badHeaderAndChecksumReachTheFillErrorListener() throws Exception {
		byte[] good = Files.readAllBytes(VCRFileTest.record(dir.resolve("g.vcr").toFile()).toPath());
		byte[] badHeader = good.clone();
		// Flipping the low bit of the first byte is enough to make the header unrecognised.
		badHeader[0] ^= 1;
		Files.write(dir.resolve("h.vcr"), badHeader);
		byte[] badSum = good.clone();
		// This flips one bit 26 bytes into the message area, so the header stays valid and only
		// the checksum check fails.
		badSum[(int) VCRFile.VCR_MSG_OFFSET + 26] ^= 1;
		Files.write(dir.resolve("c.vcr"), badSum);

		assertEquals(VCRFileTest.I18N.getString(StringsProperties.VCRFILE_BADFILEHEADERMSG), firstError("h.vcr"));
		// Digits in the reported message are replaced by N, so the assertion holds whatever
		// checksum values the message carries.
		assertEquals(VCRFileTest.I18N.getString(StringsProperties.VCRFILE_BADCKSUMMSG, "N"),
			firstError("c.vcr").replaceAll("\\d+", "N"));
	}

	/**
	 * Opens the named file over HTTP and returns the first fill error reported within 5 s, or null
	 * if none arrives.
	 */
	String firstError(String name) throws Exception {
		BlockingQueue<String> errors = new LinkedBlockingQueue<>();
		VCRFile v = new VCRFile(httpURL(name));
		v.addURLFillErrorListener((u, sev, cause, msg, code) -> errors.add(msg));
		v.open(VCRFile.MODE_READ);
		String msg = errors.poll(5, TimeUnit.SECONDS);
		v.close();
		return msg;
	}
}
