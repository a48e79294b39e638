/*
 * Writes and reads VCRFile recordings in a temporary directory. Covers messages, markers, index
 * marks and annotations, locking, append mode, checks for damage and truncation, index scanning,
 * status texts and the emergency backup. record writes a fixed recording with absolute times from
 * 1000 to 1300, and these read back relative to the first entry: 1, 101, 201 and 301. msg always
 * uses destination 7, group 3, priority 2 and channel 5, which assertMessage checks along with
 * source, command and payload.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VCRFileTest {
	/**
	 * Message bundle of VCRFile, used for index-mark texts and for the strings the tests expect.
	 */
	static final I18n I18N = I18n.create(VCRFile.class);

	@TempDir
	Path dir;

	static MessageEvent msg(int src, int cmd, String payload) {
		return MessageEvent.getInstance(VCRFileTest.class, (short) src, (short) 7, (short) 3, (byte) 2,
			(byte) 5, (byte) cmd, payload.getBytes());
	}

	static I18nMessage text(String s) {
		return I18N.getMessage(s);
	}

	/** Writes m1 @1, disconnect @101, index mark @201, m2 @301 and one annotation. */
	File record(String name) throws Exception {
		return record(dir.resolve(name).toFile());
	}

	/**
	 * Times read back as 1 plus the offset from the first write, so 1300 becomes 301.
	 */
	static File record(File f) throws Exception {
		VCRFile w = new VCRFile(f);
		w.open(VCRFile.MODE_WRITE);
		w.writeMessageAt(msg(1, 10, "hello"), 1000);
		w.writeMarkerAt(VCRFile.VCR_DISCONNECT, 1100);
		w.writeIndexMarkAt(text("VCRFile.unknownModuleIndexIcon"), text("VCRFile.unknownKindIndexText"),
			text("VCRFile.unexpectedEOFMsg"), 1200);
		w.writeMessageAt(msg(2, 11, "world!"), 1300);
		w.addAnnotation(VCRFile.ANNOT_CONFERENCE_NAME, "room 1");
		w.close();
		return f;
	}

	static VCRFile openRead(File f) throws Exception {
		VCRFile r = new VCRFile(f);
		r.open(VCRFile.MODE_READ);
		return r;
	}

	static void assertMessage(VCREntry e, long time, int src, int cmd, String payload) {
		assertEquals(VCRFile.VCR_MESSAGE, e.getMarker());
		assertEquals(time, e.getTime());
		MessageEvent m = e.getMessage();
		assertEquals(src, m.getSourceAddress());
		assertEquals(7, m.getDestinationAddress());
		assertEquals(3, m.getGroupID());
		assertEquals(5, m.getChannel());
		assertEquals(cmd, m.getCommand());
		assertEquals(payload, new String(m.getContent().getPayload()));
	}

	@Test
	void writesAnnotatesLocksAndRefusesASecondWriter() throws Exception {
		File f = dir.resolve("w.vcr").toFile();
		VCRFile w = new VCRFile(f);
		w.open(VCRFile.MODE_WRITE);
		// While w is open, a second VCRFile on the same path can't open it for writing; after w
		// closes it can.
		w.lock();
		assertTrue(w.isLocked());
		VCRFile other = new VCRFile(f);
		assertThrows(IllegalStateException.class, () -> other.open(VCRFile.MODE_WRITE));
		w.writeMessage(msg(1, 10, "hello"));
		w.writeIndexMark(text("a"), text("b"), null);
		w.writeMarker(VCRFile.VCR_DISCONNECT);
		w.addAnnotation("who", "alice");
		// Adding the same value again is accepted; a different value for the same key throws.
		w.addAnnotation("who", "alice");
		assertThrows(DuplicateAnnotationException.class, () -> w.addAnnotation("who", "bob"));
		assertEquals(Set.of("who"), w.annotations());
		w.unlock();
		assertFalse(w.isLocked());
		long last = w.getLastTime();
		w.close();
		// Raw header: the tag at the start, the last time at VCR_TIME_OFFSET and the index count
		// of 1 at VCR_IDX_OFFSET.
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			assertEquals(VCRFile.VCR_TAG, raf.readInt());
			raf.seek(VCRFile.VCR_TIME_OFFSET);
			assertEquals(last, raf.readLong());
			raf.seek(VCRFile.VCR_IDX_OFFSET);
			assertEquals(1, raf.readInt());
		}
		VCRFile r = openRead(f);
		long t0 = r.read().getTime();
		assertEquals(t0, r.read().getTime());    // the index mark takes the last entry's time
		assertEquals(last, r.read().getTime());
		assertTrue(last >= t0);
		r.close();
		other.open(VCRFile.MODE_WRITE);    // free once the first is closed
		other.close();
		assertFalse(f.exists());    // nothing written: an empty recording is removed
	}

	@Test
	void readsEntriesAnnotationsAndSessions() throws Exception {
		File f = record("r.vcr");
		assertFalse(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains("room 1"));    // enciphered
		VCRFile r = openRead(f);
		// The last time is the final message's relative time.
		assertEquals(301, r.getLastTime());
		assertEquals("room 1", r.getAnnotation(VCRFile.ANNOT_CONFERENCE_NAME));
		assertEquals(Set.of(VCRFile.ANNOT_CONFERENCE_NAME), r.annotations());
		// Time of the entry the next read will return.
		assertEquals(1, r.getNextTime());
		assertMessage(r.read(), 1, 1, 10, "hello");
		VCREntry mark = r.read();
		assertEquals(VCRFile.VCR_DISCONNECT, mark.getMarker());
		assertEquals(101, mark.getTime());
		VCREntry idx = r.read();
		assertEquals(VCRFile.VCR_INDEX_MARK, idx.getMarker());
		assertEquals(201, idx.getIndexEntry().getTime());
		assertEquals("Unknown", idx.getIndexEntry().getModule());
		assertEquals(I18N.getString("VCRFile.unexpectedEOFMsg"), idx.getIndexEntry().getDetail());
		assertMessage(r.read(), 301, 2, 11, "world!");
		// read stops after the four entries and does not return the annotation; readEach below
		// does.
		assertThrows(EOFException.class, r::read);

		// the disconnect marker read above starts a session
		assertEquals(101, r.resetNearest(250));
		assertEquals(201, r.getNextTime());
		assertEquals(VCRFile.VCR_INDEX_MARK, r.read().getMarker());
		// A time before the first session marker rewinds to the start, returning 0, and the next
		// read is the entry at time 1.
		assertEquals(0, r.resetNearest(50));
		assertEquals(1, r.read().getTime());

		r.reset();
		List<Byte> kinds = new ArrayList<>();
		try {
			while (true) {
				kinds.add(r.readEach().getMarker());
			}
		} catch (EOFException end) {
			// all read
		}
		assertEquals(List.of(VCRFile.VCR_MESSAGE, VCRFile.VCR_DISCONNECT, VCRFile.VCR_INDEX_MARK,
			VCRFile.VCR_MESSAGE, VCRFile.VCR_ANNOTATION), kinds);
		r.close();
	}

	@Test
	void damagedChecksumAndTruncationAreReported() throws Exception {
		File f = record("d.vcr");
		byte[] good = Files.readAllBytes(f.toPath());
		int body = (int) VCRFile.VCR_MSG_OFFSET + 26;    // first message's payload
		byte[] bad = good.clone();
		// Flipping one bit of the payload is caught by the message checksum.
		bad[body] ^= 1;
		Files.write(f.toPath(), bad);
		VCRFile r = openRead(f);
		assertEquals("Message checksum mismatch", assertThrows(StreamCorruptedException.class, r::read).getMessage());
		r.close();

		// Cut off two bytes into the payload, the file reports a corrupt stream rather than a
		// plain EOF.
		Files.write(f.toPath(), java.util.Arrays.copyOf(good, body + 2));
		r = openRead(f);
		assertThrows(StreamCorruptedException.class, r::read);
		r.close();
	}

	@Test
	void appendAddsADisconnectAndLaterEntries() throws Exception {
		File f = dir.resolve("a.vcr").toFile();
		VCRFile w = new VCRFile(f);
		w.open(VCRFile.MODE_WRITE);
		w.writeMessageAt(msg(1, 10, "one"), 1000);
		w.writeMessageAt(msg(1, 10, "two"), 1500);
		w.close();

		w = new VCRFile(f);
		// Append places a disconnect marker before the new entries.
		w.open(VCRFile.MODE_APPEND);
		w.writeMessage(msg(2, 12, "three"));
		w.close();

		VCRFile r = openRead(f);
		assertMessage(r.read(), 1, 1, 10, "one");
		// "two" was written 500 ms after "one", so it reads back at 501.
		assertMessage(r.read(), 501, 1, 10, "two");
		VCREntry disc = r.read();
		assertEquals(VCRFile.VCR_DISCONNECT, disc.getMarker());
		assertTrue(disc.getTime() > 501);
		VCREntry last = r.read();
		assertTrue(last.getTime() >= disc.getTime());
		assertEquals(last.getTime(), r.getLastTime());
		assertMessage(last, last.getTime(), 2, 12, "three");
		r.close();
	}

	@Test
	void appendingNothingAfterADisconnectKeepsTheRecording() throws Exception {
		// with and without an annotation after the entries
		for (boolean annotated : new boolean[] { false, true }) {
			File f = dir.resolve("n" + annotated + ".vcr").toFile();
			VCRFile w = new VCRFile(f);
			w.open(VCRFile.MODE_WRITE);
			w.writeMessageAt(msg(1, 10, "one"), 1000);
			w.writeMarkerAt(VCRFile.VCR_DISCONNECT, 1200);
			if (annotated)
				w.addAnnotation("title", "t");
			w.close();
			long len = f.length();

			w = new VCRFile(f);
			w.open(VCRFile.MODE_APPEND);
			// Opening to append and closing with nothing written leaves the file unchanged; the
			// last time stays 201, the disconnect written at 1200.
			w.close();
			assertTrue(f.exists());
			assertEquals(len, f.length());
			VCRFile r = openRead(f);
			assertEquals(201, r.getLastTime());
			r.close();
		}
	}

	@Test
	void scanLoadsIndexMarksAndReportsStatus() throws Exception {
		File f = record("i.vcr");
		VCRFile r = openRead(f);
		List<VCRBufferEvent> status = new ArrayList<>();
		r.addVCRBufferListener(status::add);
		int[] changes = {0};
		r.getRecordingIndexProvider().addDataChangeListener(e -> changes[0]++);

		// Before a scan, the index has one placeholder entry built from bundle texts.
		VCRFile.IndexEntry[] before = r.getRecordingIndex();
		assertEquals(1, before.length);
		assertEquals(I18N.getString("VCRFile.unknownModuleIndexIcon"), before[0].getModule());
		assertEquals(I18N.getString("VCRFile.unknownKindIndexText"), before[0].getKind());
		assertEquals(I18N.getString("VCRFile.placeholderIndexText"), before[0].getDetail());

		// The scan replaces the placeholder with the real index mark, fires one data change, and
		// its last status shows the whole file buffered over 301 ms.
		r.scanRecordingFile();
		VCRFile.IndexEntry[] marks = (VCRFile.IndexEntry[]) r.getRecordingIndexProvider().getData();
		assertEquals(1, marks.length);
		assertEquals(201, marks[0].getTime());
		assertEquals("Unknown", marks[0].getKind());
		assertEquals(1, changes[0]);
		VCRBufferEvent last = status.get(status.size() - 1);
		assertEquals(f.length(), last.getBufferedBytes());
		assertEquals(f.length(), last.getTotalBytes());
		assertEquals(301, last.getBufferedMillis());
		assertEquals(4, last.getMessageCount());
		r.close();
	}

	@Test
	void statusTextsAndEmergencyBackup() throws Exception {
		VCRFile r = openRead(record("s.vcr"));
		r.read();
		assertTrue(r.getReaderStatus().contains("mode=r"), r.getReaderStatus());
		// The status text lists the mode and the annotations.
		assertTrue(r.getReaderStatus().contains("annotations={" + VCRFile.ANNOT_CONFERENCE_NAME + "=room 1}"));
		assertTrue(r.getReaderHistory().contains("read(message-body) Read 54"), r.getReaderHistory());
		assertTrue(r.dumpReadRegion(0, 32).startsWith("Dump 32 bytes (0x20) from 16 0x10\n00000010:"),
			r.dumpReadRegion(0, 32));
		r.close();
		// Closing clears the read history.
		assertEquals("", r.getReaderHistory());

		File backups = dir.resolve("bk").toFile();
		backups.mkdir();
		File f = dir.resolve("gone.vcr").toFile();
		VCRFile w = new VCRFile(f);
		w.open(VCRFile.MODE_WRITE);
		w.writeMessageAt(msg(1, 10, "keep me"), 1000);
		// With one message, 28 bytes are written and 33 buffered; the backup below is 28 + 33
		// bytes long.
		assertTrue(w.getWriterStatus().contains("messagesWritten=1 bytesWritten=28 bytesBuffered=33"),
			w.getWriterStatus());
		List<String> logged = new ArrayList<>();
		Logger log = Logger.getLogger(VCRFile.class.getName());
		Handler h = new Handler() {
			public void publish(LogRecord rec) {
				logged.add(rec.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		log.addHandler(h);
		// Backup directory given by a system property, set only while dumping and closing.
		System.setProperty("com.dormelio.live.vcrBackupDir", backups.getPath());
		try {
			VCRFile.dumpOpenFiles();
			// Each open file is logged as its toString followed by " true".
			assertTrue(logged.contains(w + " true"), logged.toString());
			// The file is deleted under the open writer; after close, one readable copy remains in
			// the backup directory.
			assertTrue(f.delete());
			w.close();
		} finally {
			// Property and log handler are removed in finally so later tests see neither.
			System.clearProperty("com.dormelio.live.vcrBackupDir");
			log.removeHandler(h);
		}
		File[] copies = backups.listFiles();
		assertEquals(1, copies.length);
		assertEquals(28 + 33, copies[0].length());
		VCRFile b = openRead(copies[0]);
		assertMessage(b.read(), 1, 1, 10, "keep me");
		b.close();
	}
}
