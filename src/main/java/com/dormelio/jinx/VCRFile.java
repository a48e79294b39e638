package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.QuickHash;
import com.dormelio.util.StringUtils;
import com.dormelio.util.crypto.DES;
import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.io.RandomAccessURL;
import com.dormelio.util.io.RandomDataInput;
import com.dormelio.util.io.RandomInputFile;
import com.dormelio.util.log.LogSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Jinx VCRFile reader and writer for session recordings.
 * <p>
 * The file starts with a 28 byte header: a four byte type tag, a four byte
 * format version, the eight byte last recorded time, the eight byte offset
 * of the first annotation (zero if there is none) and the four byte index
 * mark count.
 * <p>
 * Entries follow from offset 28. Each entry starts with a four byte magic
 * number:
 * <ul>
 * <li>message: timestamp (8), src (2), dst (2), grp (2), chnl (1), cmd (1),
 *     data length (4), checksum (2), data</li>
 * <li>marker: timestamp (8), marker byte (1)</li>
 * <li>index mark: timestamp (8), data length (4), checksum (2), data</li>
 * <li>annotation: data length (4), checksum (2), encoded name/value data,
 *     offset of the next annotation or zero (8)</li>
 * </ul>
 */

public class VCRFile implements BufferFillListener {
    // -------------------------------------------------------------------------
    // Public Constants
    // -------------------------------------------------------------------------

    /** Open file for reading */
    public static final char MODE_READ = 'r';

    /** Open file for writing; existing file is first deleted and not appended */
    public static final char MODE_WRITE = 'w';

    /** Open file for appending; a missing file is created as for writing */
    public static final char MODE_APPEND = 'a';

    /** VCR user name */
    public static final String USERNAME = " recorder";

    /** Conference name annotation */
    public static final String ANNOT_CONFERENCE_NAME = " conferenceName ";

    /** File type tag */
    public static final int VCR_TAG = 0x56435200;

    /** Current VCR file version */
    public static final int VCR_VER_14 = 0x312e3400;

    /** Message magic number */
    public static final int VCR_MAGIC_MSG = 785386625;

    /** Marker magic number */
    public static final int VCR_MAGIC_MRK = 785386626;

    /** Annotation magic number */
    public static final int VCR_MAGIC_ANN = 785386627;

    /** Index mark magic number */
    public static final int VCR_MAGIC_IDX = 785386628;

    /** VCR file type tag byte offset in file */
    public static final long VCR_TAG_OFFSET = 0;

    /** VCR file version byte offset in file */
    public static final long VCR_VER_OFFSET = 4;

    /** VCR recording time offset in file */
    public static final long VCR_TIME_OFFSET = 8;

    /** VCR annotation chain offset in file */
    public static final long VCR_ANNO_OFFSET = 16;

    /** VCR index count offset in file */
    public static final long VCR_IDX_OFFSET = 24;

    /** VCR first message offset after header in file */
    public static final long VCR_MSG_OFFSET = 28;

    /** Start of recording marker */
    public static final byte VCR_START_MARK  = -1;

    /** Message marker */
    public static final byte VCR_MESSAGE  = 0;

    /** Disconnect marker */
    public static final byte VCR_DISCONNECT = 1;

    /** New session marker */
    public static final byte VCR_NEW_SESSION = 2;

    /** Index entry mark */
    public static final byte VCR_INDEX_MARK = 3;

    /** Annotation entry */
    public static final byte VCR_ANNOTATION = 4;

    // -------------------------------------------------------------------------
    // Private Constants
    // -------------------------------------------------------------------------

    // Parser states
    private static final byte LOOK_HEADER = 1;
    private static final byte LOOK_INDEX_LENGTH = 2;
    private static final byte LOOK_MAGIC = 3;
    private static final byte LOOK_TIMESTAMP = 4;
    private static final byte LOOK_DATA_LEN = 5;
    private static final byte LOOK_DATA_CKSUM = 6;
    private static final byte LOOK_INDEX_DATA = 7;
    private static final byte LOOK_HASH_DATA = 8;
    private static final byte LOOK_RESYNC = 9;

    private static final String[] LOOK_NAME = {
        "N/A", "VCR", "INDEX#", "MAGIC", "TIMESTAMP",
        "DATA_LEN", "CHECKSUM", "IDX_DATA", "HASH_DATA", "RESYNC"
    };

    // Parser skip bytes over various data
    private static final byte SKIP_HEADER_BYTES = 8;
    private static final byte SKIP_MAGIC_BYTES = 4;
    private static final byte SKIP_LEN_OFFSET = 8;
    private static final byte SKIP_LEN_BYTES = 4;
    private static final byte SKIP_CHECKSUM_BYTES = 2;
    private static final byte SKIP_TS_BYTES = 8;
    private static final byte SKIP_MARKER_OFFSET = 1;
    private static final byte SKIP_OFFSET_BYTES = 8;

    private static final byte[] ANNOT_KEY =
        {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int ANNOT_TAG = 0x4e6f7465;

    // Write buffer size
    private static final int OUT_BUFFER_SIZE = 64 * 1024;

    // Flush timeout
    private static final long FLUSH_LIMIT = 60000;

    // List of opened VCR files to check for wrong file access
    private static final HashMap<String, VCRFile> OPEN_FILES =
        new HashMap<String, VCRFile>(1000);

    // -------------------------------------------------------------------------
    // Private Fields
    // -------------------------------------------------------------------------

    /** Common L10N */
    private I18n i18n = I18n.create(this);

    /** URL being accessed */
    private URL url = null;

    /** URL read error listener */
    private URLFillErrorListener pendingFillListener = null;

    /** File being accessed */
    private File file = null;

    /** File random access writer */
    private RandomInputFile writer = null;

    /** File random access reader */
    private RandomDataInput reader = null;

    /** Last recorded time */
    private volatile long lastTime = -1;

    /** Recording index mark count (max number of indexes recording contains) */
    private volatile int indexCount = 0;

    /** Record time of last message retrieved */
    private long lastReadTime = -1;

    /** Record read pointer of last message retrieved */
    private long lastReadPos = -1;

    /** Bytes written */
    private long bytesWritten = 0;

    /** Messages written */
    private int messagesWritten = 0;

    /** Header time */
    private long headerTime = -1;

    /** Current read/write mode */
    private char openMode = ' ';

    /** Time base for writing correction */
    private long timeBase = -1;

    /** Container for session entries used to determine prior offsets */
    private static class SessionEntry {
        SessionEntry(long ts, long off, long idx) {
            timestamp = ts; offset = off; index = idx;
        }
        long timestamp;
        long offset;
        long index;
    }

    /** Recorded sessions container */
    private ArrayList<SessionEntry> sessions = null;

    /** Recorded annotations */
    private final HashMap<String, String> annotations =
        new HashMap<String, String>();

    /** Time of last available data while streaming */
    private volatile long lastAvailable = -1;

    /** File offset of last stored annotation */
    private long lastAnnotation = -1;

    /** File offset indicating end of message entries */
    private long msgEnd = VCR_MSG_OFFSET;

    /** True if file is empty */
    private boolean empty = true;

    // Parser state variables
    private int bufSkip = 0;
    private byte bufLookFor = LOOK_HEADER;
    private long bufHeader = 0;
    private int bufMagic = 0;
    private long bufMagicPos = -1;
    private long bufTS = 0;
    private int bufLN = 0;
    private int bufDataIdx = 0;
    private byte bufData[] = null;
    private int bufHashCount = 0;
    private QuickHash bufHash = new QuickHash();
    private short bufChecksum = 0;
    private long msgCount = 0;
    private long msgIndex = 0;
    private long bufReceived = 0;
    private boolean parseCompleted = false;
    private CRC32 bufCRC = null;

    // Listeners
    private ListenerRegistry<VCRBufferListener> bufListeners =
        new ListenerRegistry<VCRBufferListener>(new BufFillThrowableListener());

    // Random number generator
    private Random rnd = null;

    // Reusable listener for exceptions
    private class BufFillThrowableListener implements ThrowableListener {
        public void exceptionThrown(Exception x) {
            report(x);
        }
        public void errorThrown(Error x) {
            report(x);
        }
        private void report(Throwable x) {
            LogSupport.exception(VCRFile.this, "fireBufferStatus", x, true);
        }
    }

    /** IOException subclass describing unexpected EOF */
    public class UnexpectedEOFException extends IOException {
        public UnexpectedEOFException(String msg) {
            super(msg);
        }
    }

    /** Exception to handle attempt to lock an already locked file */
    public class LockedByOtherException extends IOException {
        private LockedByOtherException() {
            super("File locked by another process.: " + VCRFile.this.toString());
        }
    }

    /* Class that copies from the internal output buffer to the output file */
    private class CopyStream extends OutputStream {
        @Override
        public void write(byte b[]) throws IOException {
            writer.write(b);
        }

        @Override
        public void write(byte b[], int off, int len) throws IOException {
            writer.write(b, off, len);
        }

        @Override
        public void write(int b) throws IOException {
            writer.write(b);
        }
    }

    // -------------------------------------------------------------------------
    // Private Fields - Writer-specific
    // -------------------------------------------------------------------------

    private Object writeLock = new Object();
    private long outTS = 0;
    private ByteArrayOutputStream outBuf = null;
    private DataOutputStream outStr = null;
    private CopyStream copyStr = null;
    private LightweightTimer flushTimer = null;
    private volatile boolean fileTooLong = false;

    // -------------------------------------------------------------------------
    // Private Fields - Index mark tracking
    // -------------------------------------------------------------------------

    private ArrayList<IndexEntry> indexMarks = null;
    private long lastIndexTime = -1;
    private IndexProvider indexProvider = new IndexProvider();
    private IndexEntry placeHolder = null;

    /** Record of a single I/O operation for the history dump */
    static class ReaderInfoRec {
        WeakReference<Thread> lastThreadRef = null;
        String method = null;
        int action = IO_OP_NONE;
        long where = -1;
        long time = 0;
        String thread = null;
        String trace = null;

        void clear() {
            method = null;
            action = IO_OP_NONE;
            where = -1;
            time = 0;
            thread = null;
            trace = null;
        }

        void setOperation(String method, int action, long where) {
            Thread lastThread = null;
            if (lastThreadRef == null) {
                lastThread = Thread.currentThread();
                lastThreadRef = new WeakReference<Thread>(lastThread);
            } else {
                lastThread = lastThreadRef.get();
            }
            this.method = method;
            this.action = action;
            this.where = where;
            this.time = System.currentTimeMillis();
            Thread currentThread = Thread.currentThread();
            if (thread == null || currentThread != lastThread) {
                thread = Thread.currentThread().toString();
                lastThreadRef = new WeakReference<Thread>(currentThread);
            }
            trace = null;
            if (DebugFlags.VCR_TRACE.show()) {
                trace = Debug.getStackTrace(new Exception());
            }
        }

        public String toString() {
            StringBuffer result = new StringBuffer();
            result.append(method);
            result.append(" ");
            if (action >= 0 && action < IO_OP_NAME.length) {
                result.append(IO_OP_NAME[action]);
            } else {
                result.append(""+action);
            }
            result.append(" ");
            result.append(where);
            result.append(" ");
            result.append(StringUtils.formatTimeStamp(time));
            result.append(" ");
            result.append(thread);
            if (trace != null) {
                result.append(" ");
                result.append(trace);
            }
            return result.toString();
        }
    }

    /** History of last operations done on the file */
    private int historyIdx = 0;
    private final ReaderInfoRec[] history = new ReaderInfoRec[32];

    /** IO ops for read/write history and dump */
    private static final int IO_OP_NONE = 0;
    private static final int IO_OP_OPEN = 1;
    private static final int IO_OP_SEEK = 2;
    private static final int IO_OP_READ = 3;
    private static final int IO_OP_WRITE = 4;
    private static final int IO_OP_CLOSE = 5;
    private static final int IO_OP_LENGTH = 6;
    private static final int IO_OP_DONE = 7;

    private static final String[] IO_OP_NAME = {
        "None", "Open", "Seek", "Read", "Write", "Close", "Length", "Done"
    };

    // -------------------------------------------------------------------------
    // Public Constructor
    // -------------------------------------------------------------------------

    /**
     * Create a VCR file for the given file.
     *
     * @param f the file to be recorded or read
     */
    public VCRFile(File f) {
        file = f;
    }

    /**
     * Create a VCR file for reading from a URL.
     *
     * @param url the VCR file source location
     */
    public VCRFile(URL url) {
        this.url = url;
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    /** Return the format version number to be expected from this file.
     *  @return the format version number
     */
    public static String getExpectedVersion() {
        return "1.4";
    }

    /**
     * Return the last recording time.
     *
     * @return last recording time in ms
     */
    public long getLastTime() {
        return lastTime;
    }

    /**
     * Return the header time.
     *
     * @return header time in ms
     */
    public long getHeaderTime() {
        return headerTime;
    }

    /**
     * Returns the number of bytes written to the VCR file.
     *
     * @return total bytes written
     */
    public long getBytesWritten() {
        return bytesWritten;
    }

    /**
     * Returns the number of bytes written to the VCR file but not yet written
     * to disk.
     * 
     * @return bytes not yet written
     */
    public long getBytesBuffered() {
        long result = 0;
        Debug.lockEnter(this, "getBytesBuffered", "writeLock", writeLock);
        synchronized (writeLock) {
            result = outBuf.size();
        }
        Debug.lockLeave(this, "getBytesBuffered", "writeLock", writeLock);
        return result;
    }

    /**
     * Returns true if file exceeds the recording max length ceiling.
     *
     * @return true if file length too big
     */
    public boolean isFileTooLong() {
        return fileTooLong;
    }

    /**
     * Reset the I/O history information for dumps.
     */
    private void clearHistory() {
        synchronized (history) {
            historyIdx = 0;
            for (int ix=0; ix<history.length; ix++) {
                history[ix] = null;
            }
        }
    }

    /**
     * Add an operation to the I/O history list for dumping.
     *
     * @param method the method name doing the operation
     * @param action the IO_OP_ action performed
     * @param where the file position affected or -1 if not applicable
     */
    private void addToHistory(String method, int action, long where) {
        synchronized (history) {
            historyIdx = (historyIdx + 1) % history.length;
            if (history[historyIdx] == null) {
                history[historyIdx] = new ReaderInfoRec();
            }
            history[historyIdx].setOperation(method, action, where);
        }
    }

    /**
     * Return the Reader's I/O history.
     *
     * @return the I/O history, or an empty string if not reading
     */
    public String getReaderHistory() {
        if (reader != null && history != null) {
            StringBuffer result = new StringBuffer(4096);
            synchronized (history) {
                for (int i=0; i<history.length; i++) {
                    int idx = (historyIdx +i+1) % history.length;
                    if (history[idx] != null) {
                        if (result.length() > 0) {
                            result.append('\n');
                        }
                        result.append(history[idx]);
                    }
                }
            }
            return result.toString();
        } else {
            return "";
        }
    }

    /**
     * Return the Reader's internal file and read status.
     * 
     * @return the current status
     */
    public String getReaderStatus() {
        long pos = -1;
        long len = -1;
        long expected = -1;
        boolean fillCompleted = true;
        Throwable ioErr = null;
        if (reader != null) {
            try {
                pos = reader.getFilePointer();
                if (reader instanceof RandomAccessURL) {
                    len = reader.length();
                    expected = reader.getExpectedLength();
                    fillCompleted = ((RandomAccessURL)reader).isFillComplete();
                    ioErr = ((RandomAccessURL)reader).getFillError();
                }
            } catch (Throwable x) {
                // ignore
            }
        }
        return this + " mode=" + openMode + " pos=" + pos
            + "=" + Long.toHexString(pos)
            + ((bufCRC == null)?"" :
                " received=" + bufReceived + "/" + len + "/" + expected
                + " crc=" + bufCRC.getValue())
            + " filling=" + !fillCompleted
            + " parsing=" + !parseCompleted
            + " lastTime=" + lastTime
            + "=" + StringUtils.formatTimeStamp(lastTime)
            + " lastAvail=" + lastAvailable
            + "=" + StringUtils.formatTimeStamp(lastAvailable)
            + " lastAnno=" + lastAnnotation
            + " annotations=" + annotations
            + " lastReadTime=" + lastReadTime
            + "=" + StringUtils.formatTimeStamp(lastReadTime)
            + " lastReadPos=" + lastReadPos+"=0x"+Long.toHexString(lastReadPos)
            + ((ioErr == null)? "" : " ioErr="+ioErr);
    }

    /**
     * Return the reader's URL mode fill error, if any.
     *
     * @return read fill error or null
     */
    public Throwable getReaderError() {
        if (reader == null) {
            return null;
        }
        if (reader instanceof RandomAccessURL) {
            return ((RandomAccessURL)reader).getFillError();
        } else {
            return null;
        }
    }

    /**
     * Dump data in the file near the last read position. The data before and
     * after this position are dumped based on the values passed.
     *
     * @param prevBytes the number of prior bytes to dump
     * @param nBytes the number of bytes following start to dump
     * @return the hex dump of data about the last saved read position
     */
    public String dumpReadRegion(int prevBytes, int nBytes) {
        long off = Math.max(0, lastReadPos-prevBytes) & 0x7ffffffffffffff0L;
        return dumpFileData(off, nBytes);
    }

    /**
     * Dump data in the file for the give position and number of bytes. The data
     * is freshly read from the VCR file itself.
     *
     * @param startPos the position of data to dump
     * @param nBytes the number of bytes to dump, at most
     * @return the data matching the range
     */
    public String dumpFileData(long startPos, int nBytes) {
        if (reader == null) {
            return null;
        }
        File f = null;
        if (reader instanceof RandomAccessURL) {
            f = ((RandomAccessURL)reader).getBackingFile();
        } else {
            f = file;
        }
        if (f == null) {
            return null;
        }
        RandomAccessFile raf = null;
        byte data[] = null;
        try {
            long fileLen = f.length();
            raf = new RandomAccessFile(f, "r");
            if (nBytes + startPos > fileLen) {
                startPos = Math.max(0, fileLen-nBytes);
            }
            nBytes = Math.min(nBytes, (int)(fileLen - startPos));
            if (nBytes <= 0 || startPos >= fileLen) {
                return "Invalid dump position/size: " + startPos
                    + " for " + nBytes;
            }
            data = new byte[nBytes];
            raf.seek(startPos);
            raf.readFully(data);
        } catch (Throwable t) {
            return "Exception processing dump: " + Debug.getStackTrace(t);
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (Throwable t) {
                // ignore
            }
        }
        return "Dump " + nBytes + " bytes (0x" + Integer.toHexString(nBytes)
            + ") from " + startPos
            + " 0x" + Long.toHexString(startPos) + "\n"
            + StringUtils.dumpBytes(data, 0, nBytes, startPos);
    }

    /**
     * Return the Writer's internal file and read status.
     * 
     * @return the current status
     */
    public String getWriterStatus() {
        StringBuffer result = new StringBuffer(1024);
        long modTime = -1;
        Debug.lockEnter(this, "getWriterStatus", "writeLock", writeLock);
        synchronized (writeLock) {
            result.append(toString());
            result.append(" mode=" + openMode);
            result.append(" flock=" + flock);
            result.append(" messagesWritten=" + messagesWritten);
            result.append(" bytesWritten=");
            result.append(bytesWritten);
            result.append(" bytesBuffered=");
            result.append((outBuf != null)? outBuf.size() : 0);
            result.append(" fileTooLong=" + fileTooLong);
            result.append(" lastTime=" + lastTime);
            result.append("=" + StringUtils.formatTimeStamp(lastTime));
            result.append(" FSlength=");
            if (file != null && file.isFile()) {
                result.append(file.length());
                modTime = file.lastModified();
            } else {
                result.append("N/A");
            }
        }
        Debug.lockLeave(this, "getWriterStatus", "writeLock", writeLock);
        if (modTime > 0) {
            result.append(" FSmodTime=");
            result.append(modTime);
            result.append("=");
            result.append(new Date(modTime));
        }
        return result.toString();
    }

    /** Add the given listener if this VCR file is reading from a URL,
     *  otherwise keep it to be passed on when the URL is opened.
     *
     *  @param l the new listener
     */
    public void addURLFillErrorListener(URLFillErrorListener l) {
        if (reader instanceof RandomAccessURL) {
            ((RandomAccessURL)reader).addURLFillErrorListener(l);
        } else {
            pendingFillListener = l;
        }
    }

    /** Remove a listener if it has been added for this VCR file if configured
     *  for URL source access.
     *
     *  @param l the new listener
     */
    public void removeURLFillErrorListener(URLFillErrorListener l) {
        if (reader instanceof RandomAccessURL) {
            ((RandomAccessURL)reader).removeURLFillErrorListener(l);
        }
        if (pendingFillListener == l) {
            pendingFillListener = null;
        }
    }

    /**
     * Open the VCR file for reading, writing, or appending. When it is opened
     * for writing, a fresh empty file is created.
     *
     * @param mode an MODE_ character
     * @throws IOException on I/O error
     * @throws VCRException on parsing error
     */
    public void open(char mode) throws IOException, VCRException {
        boolean disc = false;
        if (isOpen()) {
            throw new IllegalStateException(this + " is already open.");
        }
        if (DebugFlags.VCR_FILE.show()) {
            LogSupport.message(this, "open", "Opening " + this
                + " for " + mode);
        }
        clearHistory();
        fileTooLong = false;
        if (url != null) {
            if (mode != MODE_READ) {
                throw new IllegalArgumentException(
                    "Unable to open URL '" + url + "' for writing.");
            }
            addToHistory("open", IO_OP_OPEN, 0);
            parseCompleted = false;
            reader = new RandomAccessURL(url, false, false,
                this, pendingFillListener);
            pendingFillListener = null;    // set or used up by open
        } else {    // Random access local file
            if (mode == MODE_WRITE || mode == MODE_APPEND) {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (Throwable t) {
                    path = file.getAbsolutePath();
                    LogSupport.message(this, "open",
                        "Getting canonical path of " + path + ": " + t);
                }
                Debug.lockEnter(this, "open", "OPEN_FILES", OPEN_FILES);
                synchronized (OPEN_FILES) {
                    VCRFile vf = OPEN_FILES.get(path);
                    if (vf != null) {
                        throw new IllegalStateException(this +
                            " is in use in another context: " + vf);
                    }
                    OPEN_FILES.put(path, this);
                }
                Debug.lockLeave(this, "open", "OPEN_FILES", OPEN_FILES);
            }
            switch (mode) {
                case MODE_APPEND: {
                    if (!file.exists()) {
                        mode = MODE_WRITE;
                        empty = true;
                        writer = new RandomInputFile(file, "rw");
                    } else {
                        writer = new RandomInputFile(file, "rw");
                    }
                    break;
                }
                case MODE_READ: {
                    addToHistory("open", IO_OP_OPEN, 0);
                    reader = new RandomInputFile(file, "r");
                    parseCompleted = true;
                    break;
                }
                case MODE_WRITE: {
                    if (file.exists()) {
                        file.delete();
                    }
                    writer = new RandomInputFile(file, "rw");
                    empty = true;
                    break;
                }
            }
        }

        // Set up write-ahead buffering to limit disk I/O
        openMode = mode;
        if (openMode == MODE_WRITE || openMode == MODE_APPEND) {
            outBuf = new ByteArrayOutputStream(OUT_BUFFER_SIZE);
            outStr = new DataOutputStream(outBuf);
            copyStr = new CopyStream();
            flushTimer = new LightweightTimer (new Runnable () {
                public void run() {
                    Debug.lockEnter(this, "run(flushTimer)",
                        "writeLock", writeLock);
                    synchronized (writeLock) {
                        try {
                            flush ();
                        } catch (IOException iox) {
                            LogSupport.error(this, "run",
                                "Error flushing recording: " +iox);
                        }
                    }
                    Debug.lockLeave(this, "run", "writeLock", writeLock);
                }
            });
        }

        // Initialize stream state
        switch (mode) {
            case MODE_APPEND: {
                Debug.lockEnter(this, "open", "writeLock", writeLock);
                synchronized (writeLock) {
                    // See if we can append
                    writer.seek(VCR_TAG_OFFSET);
                    if (writer.readInt() != VCR_TAG
                    || writer.readInt() != VCR_VER_14) {
                        // The file is left as it is, and its writer and path are released.
                        writer.close();
                        writer = null;
                        close(false);
                        throw new VCRException(this
                            + " does not appear to be a VCR file.");
                    }
                    // Read old last-message time
                    writer.seek(VCR_TIME_OFFSET);
                    outTS = lastTime = writer.readLong();
                    timeBase = System.currentTimeMillis() - (lastTime+1);
                    // Probe out the index mark count
                    writer.seek(VCR_IDX_OFFSET);
                    indexCount = writer.readInt();
                    // Locate end of annotations
                    readAnnotations(writer);
                    // Read last message of old file
                    writer.seek(msgEnd - 13);
                    if (lastTime == -1) {
                        disc = false;
                    } else if (writer.readInt() != VCR_MAGIC_MRK) {
                        disc = true;
                    } else if (writer.readLong() != lastTime) {
                        disc = true;
                    } else if (writer.readByte() != VCR_DISCONNECT) {
                        disc = true;
                    }
                    if (disc) {
                        writeMarker(VCR_DISCONNECT);
                        flush ();
                    }
                    messagesWritten = 0;
                    bytesWritten = writer.length();
                }
                Debug.lockLeave(this, "open", "writeLock", writeLock);
                break;
            }
            case MODE_READ: {
                addToHistory("open", IO_OP_SEEK, 0);
                reader.seek(VCR_TAG_OFFSET);
                // Skip the file type tag and version
                addToHistory("open", IO_OP_READ, VCR_TAG_OFFSET);
                reader.readInt();
                addToHistory("open", IO_OP_READ, VCR_VER_OFFSET);
                reader.readInt();
                // Read the last recorded time stamp
                addToHistory("open", IO_OP_READ, VCR_TIME_OFFSET);
                lastTime = reader.readLong();
                // Probe out the index mark count
                addToHistory("open", IO_OP_SEEK, VCR_IDX_OFFSET);
                reader.seek(VCR_IDX_OFFSET);
                addToHistory("open", IO_OP_READ, VCR_IDX_OFFSET);
                indexCount = reader.readInt();
                // Read list of annotations, but if file-too-small problem
                // encountered, then ignore it as if the file was never
                // completed recording
                try {
                    readAnnotations(reader);
                } catch (IOException iox) {
                    LogSupport.message(this, "open",
                        "I/O exception while reading annotations:\n"
                        + Debug.getStackTrace(iox));
                    if (!(iox instanceof EOFException)) {
                        throw iox;
                    }
                }
                empty = false;
                reset();
                sessions = new ArrayList<SessionEntry>();
                // Create starting common marker
                createSessionEntry(0, VCR_MSG_OFFSET, 0);
                // A local file is complete, so report it as fully available
                if (url == null) {
                    lastAvailable = lastTime;
                    addToHistory("open", IO_OP_LENGTH, VCR_ANNO_OFFSET);
                    long fileLen = reader.length();
                    fireBufferStatus(fileLen, fileLen,
                        lastAvailable, lastTime, -1);
                }
                break;
            }
            case MODE_WRITE: {
                Debug.lockEnter(this, "open", "writeLock", writeLock);
                synchronized (writeLock) {
                    // Initialize header
                    writer.seek(VCR_TAG_OFFSET);
                    writer.writeInt(VCR_TAG);
                    writer.writeInt(VCR_VER_14);
                    // No timestamp at present
                    writer.writeLong(-1);
                    // No annotations at present
                    writer.writeLong(0);
                    // Index count initially zero
                    writer.writeInt(0);
                    // Set annotation chain end
                    lastAnnotation = VCR_ANNO_OFFSET;
                    messagesWritten = 0;
                    indexCount = 0;
                    bytesWritten = writer.length();
                }
                Debug.lockLeave(this, "open", "writeLock", writeLock);
                break;
            }
        }
        if (DebugFlags.VCR_FILE.show()) {
            LogSupport.message(this, "open", toString() + " for " + openMode);
        }
    }

    /** Close the VCR file stream. */
    public void close () {
        close(true);
    }

    /** Close the VCR file stream.
     *  @param showMessages conditionalize diagnostic messages
     */
    public void close (boolean showMessages) {
        try {
            if (reader != null && writer != null && showMessages) {
                LogSupport.message(this, "close",
                    "Warning: reader and writer were open simultaneously, "
                    + file + " may be corrupt.");
            }
            if (reader != null) {
                reader.close();
                reader = null;
                addToHistory("close", IO_OP_CLOSE, 0);
            }
            if (writer != null) {
                Debug.lockEnter(this, "close", "writeLock", writeLock);
                synchronized (writeLock) {
                    try {
                        flush();
                        writer.getFD().sync(); // Force physical write to disk
                    } catch (Throwable t2) {
                        LogSupport.message(this, "close",
                            "Exception during flush/sync: "
                            + Debug.getStackTrace(t2));
                    }
                    // Continue with close, even though flush/sync can fail.
                    // Check for unexpected file deletion and try to backup
                    // new file, if possible
                    if (!empty && (!file.exists()
                        || bytesWritten != file.length())
                    ) {
                        emergencyBackup();
                    }
                    if (isLocked()) {
                        unlock();
                    }
                    writer.close();
                }
                Debug.lockLeave(this, "close", "writeLock", writeLock);
                writer = null;
                if (empty) {
                    file.delete();
                }
            }
        } catch (IOException ex) {
            LogSupport.message(this, "close", Debug.getStackTrace(ex));
        } finally {
            if (file != null) {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (Throwable t) {
                    path = file.getAbsolutePath();
                    LogSupport.message(this, "close",
                        "Getting canonical path of " + path + ": " + t);
                }
                Debug.lockEnter(this, "close", "OPEN_FILES", OPEN_FILES);
                synchronized (OPEN_FILES) {
                    try {
                        VCRFile vf = OPEN_FILES.get(path);
                        if (vf == this) {
                            OPEN_FILES.remove(path);
                        } else if (vf != null) {
                            LogSupport.error(this, "close",
                                "WARNING: recording file collision for: " +path);
                        }
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                Debug.lockLeave(this, "close", "OPEN_FILES", OPEN_FILES);
            }
        }
        if (DebugFlags.VCR_FILE.show() && showMessages) {
            LogSupport.message(this, "close", toString());
        }
    }

    /** Attempt to rescue the recording file if it was deleted or changed
     *  while being written.
     */
    private void emergencyBackup() {
        long bytesCopied = 0;
        File bkupFile = null;
        try {
            File tmpDir = null;
            String tmpDirName =
                System.getProperty("com.dormelio.live.vcrBackupDir");
            if (tmpDirName != null) {
                tmpDir = new File(tmpDirName);
                if (!tmpDir.isDirectory()) {
                    LogSupport.message(this, "emergencyBackup",
                        "Ignoring invalid backup directory: " + tmpDir);
                    tmpDir = null;
                }
            }
            bkupFile = File.createTempFile("elive", ".vcr", tmpDir);
            LogSupport.message(this, "emergencyBackup",
                "Detected asynchronous delete of VCR file " + file
                + "\n  creating backup copy as " + bkupFile);
            RandomAccessFile bkup = null;
            try {
                bkup = createEmergencyBackupFile(bkupFile, "rw");
                byte[] buf = new byte[32*1024];
                writer.seek(0);
                try {
                    do {
                        int nRead = writer.read(buf, 0, buf.length);
                        if (nRead < 0) break;
                        if (nRead > 0) {
                            bkup.write(buf, 0, nRead);
                            bytesCopied += nRead;
                        }
                    } while (true);
                } catch (EOFException eofx) {
                    // ignore, just ran out of data to back up
                }
            } finally {

                if (bkup != null) {
                    try {
                        bkup.close();
                    } catch (Throwable t) {
                        LogSupport.exception(this, "emergencyBackup", t, true,
                            "Error closing backup file " + bkupFile);
                    }
                }
            }
        } catch (Throwable t) {
            LogSupport.exception(this, "emergencyBackup", t, true,
                "Attempting to recover VCR file " + file);
        }
        LogSupport.message(this, "emergencyBackup", "Copied " + bytesCopied
                + " bytes to " + bkupFile);
    }
    
    /**
     * Create the file used for the emergency backup copy.
     */
    protected RandomAccessFile createEmergencyBackupFile(File f, String mode)
        throws IOException {

        return new RandomAccessFile(f, mode);
    }

    /**
     * See if the VCR file is open for reading or writing.
     * 
     * @return true if open, false otherwise
     */
    public boolean isOpen() {
        return reader != null || writer != null;
    }

    // -------------------------------------------------------------------------
    // File Locking
    // -------------------------------------------------------------------------

    /** Lock to prevent other writers from getting in here */
    private FileLock flock = null;

    /** Lock the VCR file for writing. Other writers will be locked out until
     *  the <code>unlock()</code> method is called.
     *
     *  @throws IOException if an I/O error occurs
     *  @throws LockedByOtherException if the lock is held by another process
     *  @throws IllegalStateException if the file is not open for writing
     */
    public void lock() throws IOException, LockedByOtherException,
        IllegalStateException
    {
        checkMode(MODE_WRITE);
        synchronized (writeLock) {
            if (isLocked()) {
                return;
            }
            flock = writer.getChannel().tryLock();
            if (flock == null) {
                throw new LockedByOtherException();
            }
            if (DebugFlags.VCR_FILE.show()) {
                LogSupport.message(this, "lock", toString() + " flock=" + flock);
            }
        }
    }

    /** Unlock the VCR file from writing. Other writers now will be permitted to
     *  use the VCR file for writing as well.
     *
     *  @throws IOException if an I/O error occurs
     */
    public void unlock() throws IOException {
        synchronized (writeLock) {
            if (isLocked()) {
                flock.release();
            }
            flock = null;
            if (DebugFlags.VCR_FILE.show()) {
                LogSupport.message(this, "unlock", toString());
            }
        }
    }

    /** See if the VCR file locking is still in effect.
     *  @return true if locked
     */
    public boolean isLocked() {
        FileLock fl = flock;
        if (fl == null) {
            return false;
        }
        return fl.isValid();
    }

    // -------------------------------------------------------------------------
    // Public Methods - Index Mark Support
    // -------------------------------------------------------------------------

    /** Return true if the VCR file is empty.
     *  @return true if the file is empty
     */
    public boolean isEmpty() {
        return empty;
    }

    /** Get the provider of a complete list of the index entries recorded
     *  for this recording or the default place-holding index entry if no
     *  index entries are present.
     *
     *  @return an index entry source
     */
    public DataProvider getRecordingIndexProvider() {
        return indexProvider;
    }

    /** Get a copy of the complete list of the recording's index entries
     *  or a default place-holding index entry if no recording entries
     *  might be present.
     *
     *  @return the recording index entries or a default array
     */
    public IndexEntry[] getRecordingIndex() {
        if (placeHolder == null) {
            placeHolder = new IndexEntry(
                i18n.getMessage(StringsProperties.VCRFILE_UNKNOWNMODULEINDEXICON),
                i18n.getMessage(StringsProperties.VCRFILE_UNKNOWNKINDINDEXTEXT),
                i18n.getMessage(StringsProperties.VCRFILE_PLACEHOLDERINDEXTEXT));
        }
        if (indexMarks != null) {
            if (indexMarks.size() >= indexCount) {
                return indexMarks.toArray(
                    new IndexEntry[indexMarks.size()]);
            } else {
                IndexEntry[] result = new IndexEntry[indexCount];
                for (int ix=0; ix<indexMarks.size(); ix++) {
                    result[ix] = indexMarks.get(ix);
                }
                for (int ix=indexMarks.size(); ix<result.length; ix++) {
                    result[ix] = placeHolder;
                }
                return result;
            }
        } else {
            return new IndexEntry[] { placeHolder };
        }
    }

    /** Read and parse the whole local recording file in order to acquire
     *  its index marks.
     * 
     *  @throws IOException if the recording read failed
     */
    public void scanRecordingFile() throws IOException {
        if (reader == null) {
            return;
        }
        if (url != null) {
            return;
        }
        lastIndexTime = -1;
        lastAvailable = -1;
        if (indexMarks != null) {
            indexMarks.clear();
        }
        long pos = 0;
        addToHistory("scanRecordingFile", IO_OP_SEEK, pos);
        reader.seek(pos);
        addToHistory("scanRecordingFile", IO_OP_LENGTH, 0);
        long fileLen = reader.length();
        byte[] data = new byte[256*1024];
        do {
            // Read data and pass the data as a series of appended fills to
            // this file as if it was being read from a URL. Loop over these
            // read fills until the entire file has been read.
            int nRead = 0;
            try {
                addToHistory("scanRecordingFile", IO_OP_READ, pos);
                for (int ix=0; ix<data.length; ix++) {
                    data[ix] = reader.readByte();
                    nRead++;
                }
            } catch (EOFException eof) {
                // ignore
            }
            if (nRead <= 0) break;
            pos += nRead;
            onBufferWrite(new BufferFillEvent(this,
                BufferFillEvent.WRITE, pos, fileLen, data, nRead));
        } while (true);
        // Trigger termination of the parsing logic
        onBufferDone(new BufferFillEvent(this,
            BufferFillEvent.DONE, fileLen, fileLen, null, -1));
    }

    /** Returns the total number of index marks previously recorded for
     *  this file. This value might be larger than the actual index count
     *  for a currently recording file.
     *
     *  @return the index count or zero if no index stored
     */
    public int getRecordingIndexCount() {
        return indexCount;
    }

    // -------------------------------------------------------------------------
    // Public Methods - Annotation Support
    // -------------------------------------------------------------------------

    /**
     * Returns the value of the given annotation.
     * 
     * @param name the annotation name
     * @return the value of the annotation, or null if not available
     */
    public String getAnnotation(String name) {
        return annotations.get(name);
    }

    /**
     * Adds an annotation to the file.
     * 
     * @param name the unique name of the annotation 
     * @param value the value of the annotation
     * @throws DuplicateAnnotationException if the annotation already exists
     * @throws IOException if an I/O error occurs
     */
    public void addAnnotation (String name, String value)
        throws DuplicateAnnotationException, IOException
    {
        checkMode(MODE_WRITE);
        if (lastAnnotation < 0) {
            LogSupport.error(this, "addAnnotation",
                "No annotation tail offset: " + name);
            return;
        }
        long end = 0;
        Debug.lockEnter(this, "addAnnotation", "writeLock", writeLock);
        synchronized (writeLock) {
            if (annotations.containsKey (name)) {
                String oldValue = annotations.get(name);
                Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
                if (value.equals(oldValue)) {
                    return;
                }
                throw new DuplicateAnnotationException (name);
            }

            byte[] data = encodeAnnotation (name, value);
            if (data.length < 1) {
                throw new IllegalArgumentException ("Invalid annotation: "
                    + name + "='" + value + "' len=" + data.length);
            }
            annotations.put (name, value);
            short hash = (short)QuickHash.hash(data);
            flush();
            end = writer.length();
            writer.seek (lastAnnotation);
            writer.writeLong (end);
            writer.seek (end);
            writer.writeInt (VCR_MAGIC_ANN);
            writer.writeInt (data.length);
            writer.writeShort(hash);
            writer.write (data);
            lastAnnotation = writer.getFilePointer();
            writer.writeLong (0L);
            bytesWritten = writer.length();
        }
        Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
        if (DebugFlags.VCR_FILE.show()) {
            LogSupport.message(this, "addAnnotation", "added '" + name
                + "' at " + end);
        }
    }

    /** Returns the list of all annotations for the file.
     *
     *  @return set of annotations defined on this file
     */
    public Set<String> annotations() {
        return Collections.unmodifiableSet(annotations.keySet());
    }

    /** Read the annotations from the file.
     *  @param input I/O random access
     *  @throws IOException in I/O failure
     */
    private void readAnnotations(RandomDataInput input)
        throws IOException
    {
        empty = true;
        addToHistory("readAnnotations", IO_OP_SEEK, VCR_ANNO_OFFSET);
        input.seek (VCR_ANNO_OFFSET);
        addToHistory("readAnnotations", IO_OP_READ, VCR_ANNO_OFFSET);
        long next = input.readLong();
        if (next == 0) {
            lastAnnotation = VCR_ANNO_OFFSET;
            empty = (input.length() <= VCR_MSG_OFFSET);
            msgEnd = input.length();
            return;
        }
        if (next != input.getFilePointer()) {
            addToHistory("readAnnotations", IO_OP_SEEK, next);
            input.seek(next);
            msgEnd = next;    // Block off extraneous annotation(s)
            empty = false;
        }
        while (next >= VCR_MSG_OFFSET) {
            addToHistory("readAnnotations(magic)", IO_OP_READ, next);
            int magic = input.readInt();
            if (magic != VCR_MAGIC_ANN) {
                LogSupport.error(this, "readAnnotations",
                    "Malformed recording file " + this
                    + ": invalid entry in annotation chain at " + next
                    + ", expecting 0x" + Integer.toHexString(VCR_MAGIC_ANN)
                    + ": 0x" + Integer.toHexString(magic)
                    + ", remaining annotations discarded.");
                empty = false;
                msgEnd = input.length();
                break;
            }
            addToHistory("readAnnotations(length)", IO_OP_READ, next+4);
            int len = input.readInt();
            addToHistory("readAnnotations(checksum)", IO_OP_READ, next+8);
            input.readShort();
            if (len <= 0) {
                LogSupport.error(this, "readAnnotations",
                    "Malformed recording file " + this
                    + ": invalid entry in annotation chain at "
                    + (input.getFilePointer() - 4) + ", negative length: "
                    + len + ", remaining annotations discarded.");
                empty = false;
                msgEnd = input.length();
                break;
            }
            byte[] data = new byte[len];
            addToHistory("readAnnotations(data)", IO_OP_READ, next+10);
            input.readFully (data);
            decodeAnnotation (data);
            lastAnnotation = input.getFilePointer();
            addToHistory("readAnnotations(next)", IO_OP_READ, next+10+len);
            next = input.readLong();
            if (next != 0) {
                if (next != input.getFilePointer()) {
                    addToHistory("readAnnotations(skip)", IO_OP_SEEK, next);
                    input.seek(next);
                    msgEnd = next;    // Block off extraneous stuff
                    empty = false;
                }
            } else {
                if (input.getFilePointer() != input.length()) {
                    msgEnd = input.length();
                    empty = false;
                }
                break;
            }
        }
        if (DebugFlags.VCR_FILE.show()) {
           LogSupport.message(this, "readAnnotations", "" + annotations);
        }
    }

    /** Encode a name/value annotation pair.
     *  @param name the annotation name
     *  @param value the annotation value
     *  @return the encoded annotation
     *  @throws IOException on I/O failure
     */
    private byte[] encodeAnnotation (String name, String value)
        throws IOException
    {
        ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
        DataOutputStream dataStr = new DataOutputStream (byteStr);
        DES des = new DES();

        if (rnd == null) {
            rnd = new SecureRandom();
        }
        dataStr.writeLong(rnd.nextLong());
        dataStr.writeInt (ANNOT_TAG);
        dataStr.writeUTF (name);
        dataStr.writeUTF (value);
        while (byteStr.size() % 8 != 0) {
            dataStr.writeByte(0);
        }
        dataStr.close();

        byte[] data = byteStr.toByteArray();
        des.init(ANNOT_KEY, true);
        for (int i=8; i<data.length; i+=8) {
            for (int j=0; j<8; j++) {
                data[i+j] ^= data[i+j-8];
            }
            des.processBlock (data, i, data, i);
        }

        return data;
    }

    /** Decode the given encoded byte data into a name/value annotation pair.
     *  @param data the encoded annotation byte data
     *  @throws IOException on I/O failure
     */
    private void decodeAnnotation (byte[] data)
        throws IOException
    {
        DES des = new DES();
        des.init(ANNOT_KEY,false);
        for (int i=data.length-8; i>0; i-=8) {
            des.processBlock(data, i, data, i);
            for (int j=0; j<8; j++) {
                data[i+j] ^= data[i+j-8];
            }
        }

        ByteArrayInputStream byteStr = new ByteArrayInputStream(data);
        DataInputStream dataStr = new DataInputStream (byteStr);
        dataStr.skipBytes(8);
        int tag = dataStr.readInt();
        if (tag != ANNOT_TAG) {
            throw new IOException ("Corrupted VCR file, annotation found with invalid annotation tag.");
        }
        String name = dataStr.readUTF();
        String value = dataStr.readUTF();
        annotations.put (name, value);
    }

    // -------------------------------------------------------------------------
    // VCR Buffer Update Listeners
    // -------------------------------------------------------------------------

    /** Adds a VCR buffer status listener.
     *
     * @param lst the new listener
     */
    public void addVCRBufferListener (VCRBufferListener lst) {
        bufListeners.add(lst);
    }

    /** Removes a VCR buffer status listener.
     *
     * @param lst the listener to remove
     */
    public void removeVCRBufferListener (VCRBufferListener lst) {
        bufListeners.remove(lst);
    }

    /** Sends events to all VCR buffer status listeners.
     *
     * @param nByte number of bytes buffered
     * @param tByte number of bytes being buffered
     * @param nMilli number of milliseconds buffered
     * @param tMilli number of milliseconds in buffer
     * @param nMsgs number of messages processed
     */
    private void fireBufferStatus(final long nByte, final long tByte,
        final long nMilli, final long tMilli, final long nMsgs)
    {
        bufListeners.fire(new FiringFunctor<VCRBufferListener>() {
            private VCRBufferEvent e = null;
            public void fire(VCRBufferListener lst) {
                if (e == null) {
                    e = new VCRBufferEvent(VCRFile.this, nByte, tByte,
                        nMilli, tMilli, nMsgs);
                }
                lst.bufferStatus(e);
            }
        });
    }

    // -------------------------------------------------------------------------
    // Private Methods - Index Mark Support
    // -------------------------------------------------------------------------

    /** Add a single index mark encoded entry to the list of marks for
     *  this provider.
     *
     *  @param entry the index entry to add
     */
    private void loadIndexMark(IndexEntry entry) {
        if (DebugFlags.VCR_INDEX.show()) {
            LogSupport.message(this, "loadIndexMark",
                "Adding index entry: " + entry);
        }
        if (indexMarks == null) {
            indexMarks = new ArrayList<IndexEntry>(
                Math.max(256, indexCount));
        }
        boolean added = false;
        if (entry.getTime() < lastIndexTime) {
            for (int ix=0; ix<indexMarks.size(); ix++) {
                IndexEntry cur = indexMarks.get(ix);
                if (cur.equals(entry)) {
                    return;
                }
                if (cur.getTime() > entry.getTime()) {
                    indexMarks.add(ix, entry);
                    added = true;
                    break;
                }
            }
        }
        if (!added) {
            indexMarks.add(entry);
            lastIndexTime = entry.getTime();
        }
        if (indexMarks.size() > indexCount) {
            indexCount = indexMarks.size();
        }
        indexProvider.fireDataChangeListeners();
    }

    /** Encode an index mark entry.
     *
     *  @param modName the module providing the mark
     *  @param kind the kind of index mark
     *  @param detail the mark detail or null
     *  @return the encoded index mark data
     *  @throws IOException in I/O failure
     */
    private byte[] encodeIndexMark(
        I18nMessage modName, I18nMessage kind, I18nMessage detail)
        throws IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        modName.write(dataStream);
        kind.write(dataStream);
        if (detail != null) {
            detail.write(dataStream);
        }
        dataStream.close();
        return byteStream.toByteArray();
    }

    /** Decode the index mark entry.
     *
     *  @param data the index encoded byte data
     *  @param timestamp the time of the mark
     *  @return a decoded index mark entry
     *  @throws IOException in I/O failure
     */
    private IndexEntry decodeIndexMark(byte[] data, long timestamp)
        throws IOException
    {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        I18nMessage modName = I18nMessage.read(dataStream);
        I18nMessage kind = I18nMessage.read(dataStream);
        I18nMessage detail = null;
        if (dataStream.available() > 0) {
            detail = I18nMessage.read(dataStream);
        }
        return new IndexEntry(modName, kind, detail, timestamp);
    }

    // -------------------------------------------------------------------------
    // Public Methods - Writing
    // -------------------------------------------------------------------------

    /** Write a message to the VCR file, using the current time as the
     *  stored time for the recorded message.
     *
     *  @param msg the message to write
     *  @throws IOException if an I/O error occurs
     */
    public void writeMessage (MessageEvent msg) throws IOException {
        writeMessageAt(msg, System.currentTimeMillis());
    }

    /** Write a message to the VCR file, at the given time.
     *
     *  @param msg the message to write
     *  @param at the time to use as the recorded time for this message
     *  @throws IOException if an I/O error occurs
     */
    public void writeMessageAt(final MessageEvent msg, long at)
        throws IOException {

        if (fileTooLong) {
            return;
        }
        ProtocolBuffer buffer = msg.getContent();
        short hash = (short)buffer.getCRC(new QuickHash());
        int msgLen = 26 + buffer.getSize();
        Debug.lockEnter(this, "writeMessage", "writeLock", writeLock);
        synchronized (writeLock) {
            checkFlush(msgLen);
            outStr.writeInt (VCR_MAGIC_MSG);
            writeTimestamp(at);
            outStr.writeShort(msg.getSourceAddress());
            outStr.writeShort(msg.getDestinationAddress());
            outStr.writeShort(msg.getGroupID());
            outStr.writeByte(msg.getChannel());
            outStr.writeByte(msg.getCommand());
            outStr.writeInt(buffer.getSize());
            outStr.writeShort(hash);
            buffer.writeTo(outStr);
            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn (FLUSH_LIMIT);
            }
            empty = false;
            ++messagesWritten;
        }
        Debug.lockLeave(this, "writeMessage", "writeLock", writeLock);
    }

    /** Write the given marker to the VCR file.
     *  The time of the marker is the current time.
     *  @param marker the marker type
     *  @throws IOException if an I/O error occurs
     */
    public void writeMarker(byte marker) throws IOException {
        writeMarkerAt(marker, System.currentTimeMillis());
    }

    /** Write the given marker to the VCR file.
     *  @param marker the marker type
     *  @param at the absolute time of the marker
     *  @throws IOException if an I/O error occurs
     */
    public void writeMarkerAt(byte marker, long at)
        throws IOException {

        Debug.lockEnter(this, "writeMarkerAt", "writeLock", writeLock);
        synchronized (writeLock) {
            checkFlush(SKIP_TS_BYTES + 5);
            outStr.writeInt (VCR_MAGIC_MRK);
            writeTimestamp(at);
            outStr.writeByte(marker);
            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn (FLUSH_LIMIT);
            }
            empty = false;
        }
        Debug.lockLeave(this, "writeMarkerAt", "writeLock", writeLock);
    }

    /** Write an index mark to the VCR file, using the last recorded time
     *  unless it is more than ten hours behind the current time, in which
     *  case the current time is used instead.
     *
     *  @param modName the module providing recording metadata
     *  @param kind the kind of index mark being made
     *  @param detail any additional detail on what the index mark is for or null
     *  @throws IOException if an I/O error occurs
     */
    public void writeIndexMark (I18nMessage modName, I18nMessage kind,
        I18nMessage detail) throws IOException
    {
        long at = (lastTime + timeBase);
        if (at < System.currentTimeMillis() - (10*60*60*1000)) {
            at = System.currentTimeMillis();
        }
        writeIndexMarkAt(modName, kind, detail, at);
    }

    /** Write an index mark to the VCR file.
     *
     *  @param modName the module providing recording metadata
     *  @param kind the kind of index mark being made
     *  @param detail any additional detail on what the index mark is for or null
     *  @param at the time of the mark
     *  @throws IOException if an I/O error occurs
     */
    public void writeIndexMarkAt (I18nMessage modName, I18nMessage kind,
        I18nMessage detail, long at) throws IOException
    {
        byte[] data = encodeIndexMark(modName, kind, detail);
        short hash = (short)QuickHash.hash(data);
        Debug.lockEnter(this, "writeIndexMark", "writeLock", writeLock);
        synchronized (writeLock) {
            checkFlush(SKIP_TS_BYTES + 10 + data.length);
            outStr.writeInt (VCR_MAGIC_IDX);
            writeTimestamp(at);
            outStr.writeInt (data.length);
            outStr.writeShort(hash);
            outStr.write(data, 0, data.length);
            ++indexCount;
            if (!flushTimer.isScheduled()) {
                flushTimer.scheduleIn (FLUSH_LIMIT);
            }
            empty = false;
        }
        Debug.lockLeave(this, "writeIndexMark", "writeLock", writeLock);
        if (DebugFlags.VCR_INDEX.show()) {
            LogSupport.message(this, "writeIndexMarkAt", "wrote index mark "
                + modName.getUnformattedString()
                + " " + kind.getUnformattedString()
                + " " + ((detail == null)? "N/A" : detail.getUnformattedString())
                + " @ " + StringUtils.formatTimeStamp(outTS)
                + " (" + data.length + " data bytes) to " + this);
        }
    }

    // Writing helper methods

    /** Write the next recorded time stamp.
     *  @param now the current time
     *  @throws IOException if an I/O error occurs
     */
    private void writeTimestamp (long now) throws IOException {
        checkMode(MODE_WRITE);
        long prev = lastTime;
        if (timeBase < 0) {
            timeBase = now - 1;
        }
        lastTime = now - timeBase;
        if (lastTime < prev) {
            timeBase = now - prev;
            lastTime = prev;
        }
        outTS = lastTime;
        outStr.writeLong (lastTime);
    }

    /** Prior to writing the given length more data, flush data to disk if
     *  the write-ahead buffer will exceed its capacity as a result.
     *
     *  @param len the number of bytes about to be written to the buffer
     *  @throws IOException if an I/O error occurs
     */
    private void checkFlush(int len)
        throws IOException
    {
        if (outBuf.size() + len >= OUT_BUFFER_SIZE) {
            flush();
        }
    }

    /**
     * Writes data written to the VCR-file's write-ahead buffer to disk.
     * 
     * @throws IOException if an I/O error occurs
     */
    private void flush() throws IOException {
        if (flushTimer != null) {
            flushTimer.cancel();
        }
        if (writer != null) {
            writer.seek(VCR_TIME_OFFSET);
            writer.writeLong(outTS);
            writer.seek(VCR_IDX_OFFSET);
            writer.writeInt(indexCount);
            long endPos = writer.length();
            writer.seek(endPos);
            outStr.flush();
            int nBytes = outBuf.size();
            outBuf.writeTo(copyStr);
            outBuf.reset();
            if (nBytes > 0) {
                bytesWritten += nBytes;
            }
            // Trigger net writing cutoff
            if (!fileTooLong &&
                endPos + nBytes > JinxTuning.MaxRecordingSize.getLongValue()) {
                fileTooLong = true;
                LogSupport.message(this, "flush",
                    "Recording file " + this
                    + " has exceeded maximum length at "
                    + (endPos + nBytes));
            }
            if (DebugFlags.VCR_FILE.show()) {
                long curPos = writer.getFilePointer();
                if (curPos != endPos + nBytes) {
                    LogSupport.message(this, "flush", "Positioning failure: "
                        + "clobbered "
                        + nBytes + " bytes at "
                        + (curPos - nBytes)
                        + " .. " + curPos + " of file " + this);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Public Methods - Reading
    // -------------------------------------------------------------------------

    /** Reset the reader to the first entry.
     *  @throws IOException if an I/O error occurs
     */
    public void reset () throws IOException {
        checkMode(MODE_READ);
        addToHistory("reset", IO_OP_SEEK, VCR_MSG_OFFSET);
        reader.seek(VCR_MSG_OFFSET);
        msgIndex = 0;
    }

    /** Reset the reader to the nearest position occurring before the
     *  given time.
     *
     *  @param target the time offset of interest
     *  @return the timestamp of the session nearest <code>target</code>
     *  @throws IOException on I/O error
     */
    public long resetNearest (long target) throws IOException {
        checkMode(MODE_READ);
        long sessionOffset = VCR_MSG_OFFSET;
        long sessionTimestamp = 0;
        long sessionIndex = 0;
        if (sessions != null) {
            synchronized (sessions) {
                Iterator<SessionEntry> itr = sessions.iterator();
                while (itr.hasNext()) {
                    SessionEntry cur = itr.next();
                    if (cur.timestamp > target) {
                        break;
                    }
                    sessionOffset = cur.offset;
                    sessionTimestamp = cur.timestamp;
                    sessionIndex = cur.index;
                }
            }
        }
        addToHistory("resetNearest", IO_OP_SEEK, sessionOffset);
        reader.seek(sessionOffset);
        msgIndex = sessionIndex;
        if (DebugFlags.VCR_FILE.show()) {
            LogSupport.message(this, "resetNearest",
                "Reset to " + sessionOffset + " for time " + target);
        }
        return sessionTimestamp;
    }

    /** Create an entry to the list of known sessions in this file.
     *
     *  @param ts time of the recording
     *  @param off offset in the file where first message will be located
     *  @param idx index of the message in the file
     */
    private void createSessionEntry(long ts, long off, long idx) {
        if (sessions == null) {
            return;
        }
        synchronized (sessions) {
            boolean placed = false;
            for (int i=0; i<sessions.size(); i++) {
                SessionEntry curSession = sessions.get(i);
                if (curSession.timestamp < ts) {
                    continue;
                } else if (curSession.timestamp == ts) {
                    if (curSession.offset > off) {
                        curSession.offset = off;
                        curSession.index = idx;
                        if (DebugFlags.VCR_FILE.show()) {
                            LogSupport.message(this, "createSessionEntry",
                                "Updated session [" + i + "]"
                                + " " + ts + " @" + off + " #" + idx);
                        }
                    }
                } else {
                    sessions.add(i, new SessionEntry(ts, off, idx));
                    if (DebugFlags.VCR_FILE.show()) {
                        LogSupport.message(this, "createSessionEntry",
                            "New session [" + i + "]"
                            + " " + ts + " @" + off + " #" + idx);
                    }
                }
                placed = true;
                break;
            }
            // Later than all known sessions, append at the end
            if (!placed) {
                sessions.add(new SessionEntry(ts, off, idx));
            }
        }
    }

    /** Read the next entry from the VCR file, skipping annotations.
     *
     *  @return the next entry
     *  @throws IOException on a severe problem
     */
    public VCREntry read () throws IOException {
        RandomDataInput rdr = reader;
        VCREntry entry;
        synchronized (rdr.getReadLock()) {
            entry = readEntry(true);
        }
        return entry;
    }

    /** Read the next entry from the VCR file, including annotations.
     *
     *  @return the next entry
     *  @throws IOException on a severe problem
     */
    public VCREntry readEach () throws IOException {
        RandomDataInput rdr = reader;
        VCREntry entry;
        synchronized (rdr.getReadLock()) {
            entry = readEntry(false);
        }
        return entry;
    }

    /** Read the magic number at the given offset in the VCR file or
     *  throw an error if the expected data cannot be read.
     *
     *  @param rdr the file random access
     *  @param off the file offset to read magic number from
     *  @return the magic number at off
     *  @throws IOException on read failure or data reading failure
     */
    private int readMagic(RandomDataInput rdr, long off) throws IOException {
        int magic = 0;
        if (off >= rdr.getExpectedLength()) {
            // End of the expected data
            throw new EOFException();
        }
        if (rdr.length() <= 0) {
            // No data available
            throw new EOFException();
        }
        if (off + SKIP_MAGIC_BYTES > rdr.getExpectedLength()) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Magic number at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " message header incomplete");
        } else if (off + SKIP_MAGIC_BYTES > rdr.length()) {
            // Entry data reading failed past the last fill byte
            LogSupport.error(this, "read",
                "Magic number at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds file length ("
                + rdr.length() + ")\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        try {
            addToHistory("read(magic)", IO_OP_READ, off);
            magic = rdr.readInt();
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through magic number"
                + " at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in magic number");
        }
        return magic;
    }

    /** Skip the annotation at the given offset in the VCR file and return
     *  the size of the annotation to where the first byte of the next magic
     *  number should be if the file is valid and not truncated.
     *
     *  @param rdr the file random access
     *  @param off the file offset to skip the annotation from
     *  @return the annotation entry skip size
     *  @throws IOException on read failure or data reading failure
     */
    private int skipAnnotation(RandomDataInput rdr, long off)
        throws IOException
    {
        if (lastAnnotation < 0)  {
            LogSupport.error(this, "read",
                "Annotation found with no annotation chain header at "
                + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " annotation without chain");
        }
        if (off + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            > rdr.getExpectedLength()
        ) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Annotation header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " message header incomplete");
        } else if (off + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            > rdr.length()
        ) {
            // Entry data reading failed past the last requested range
            LogSupport.error(this, "read",
                "Annotation header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds file length\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        int len = -1;
        try {
            addToHistory("read(anno-len)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
            len = rdr.readInt();
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through annotation"
                + " length at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in annotation header");
        }
        if (off + len + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            + SKIP_OFFSET_BYTES > rdr.getExpectedLength()
        ) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Annotation at offset " + off
                + " 0x" + Long.toHexString(off)
                + " has length(" + len + ")"
                + " exceeding logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " bad annotation length");
        } else if (off + len + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            + SKIP_OFFSET_BYTES > rdr.length()
        ) {
            // Entry data reading failed past the last requested range
            LogSupport.error(this, "read",
                "Annotation at offset " + off
                + " 0x" + Long.toHexString(off)
                + " has length(" + len + ")"
                + " exceeding file length\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        try {
            addToHistory("read(skip-anno)", IO_OP_SEEK,
                off + len + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
                + SKIP_OFFSET_BYTES);
            rdr.seek(off + len + SKIP_MAGIC_BYTES+SKIP_LEN_BYTES
                + SKIP_CHECKSUM_BYTES + SKIP_OFFSET_BYTES);
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through annotation"
                + " at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in annotation");
        }
        return SKIP_MAGIC_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            + SKIP_OFFSET_BYTES + len;
    }

    /** Read the marker at the given offset in the VCR file or
     *  throw an error if the expected data cannot be read.
     *
     *  @param rdr the file random access
     *  @param off the file offset to read marker from
     *  @return the marker entry
     *  @throws IOException on read failure or data reading failure
     */
    private VCREntry readMarker(RandomDataInput rdr, long off)
        throws IOException
    {
        if (off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_MARKER_OFFSET
            > rdr.getExpectedLength()
        ) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Message header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " message header incomplete");
         } else if (off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_MARKER_OFFSET
            > rdr.length()
        ) {
            // Entry data reading failed past the last requested range
            LogSupport.error(this, "read",
                "Message header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds file length\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        long ts;
        byte marker;
        try {
            addToHistory("read(marker)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
            ts = rdr.readLong();
            marker = rdr.readByte();
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through marker"
                + " header at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in message");
        }
        if (marker == VCR_DISCONNECT) {
            createSessionEntry(ts,
                off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_MARKER_OFFSET,
                msgIndex);
        }
        return new VCREntry (ts, msgIndex++,
            off, SKIP_MAGIC_BYTES + SKIP_TS_BYTES + SKIP_MARKER_OFFSET, marker);
    }

    /** Read the message at the given offset in the VCR file or
     *  throw an error if the expected data cannot be read.
     *
     *  @param rdr the file random access
     *  @param off the file offset to read message from
     *  @return the message entry
     *  @throws IOException on read failure or data reading failure
     */
    private VCREntry readMessage(RandomDataInput rdr, long off)
        throws IOException
    {
        int len = -1;
        short hash = 0;
        // Message header is 26 bytes long
        if (off + 26 > rdr.getExpectedLength()) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Message header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " message header incomplete");
        } else if (off + 26 > rdr.length()) {
            // Entry data reading failed past the last requested range
            LogSupport.error(this, "read",
                "Message header at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds file length\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        long ts;
        short src, dst, grp;
        byte chnl, cmd;
        try {
            addToHistory("read(message-header)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
            ts = rdr.readLong();
            src = rdr.readShort();
            dst = rdr.readShort();
            grp = rdr.readShort();
            chnl = rdr.readByte();
            cmd = rdr.readByte();
            len = rdr.readInt();
            hash = rdr.readShort();
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through message"
                + " header at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in message");
        }
        if ((len < 0) || (len > 4000000)) {
            LogSupport.error(this, "read", "Invalid message"
                + " at offset " + off + " 0x" + Long.toHexString(off)
                + " (" + "src=" + src + ",dst=" + dst + ",grp=" + grp
                + "chnl=" + chnl + ",cmd=" + cmd + ",len=" + len
                + "hash=" + Integer.toHexString(hash & 0xff) + ")"
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " bad message length");
        }
        if (off + len + 26 > rdr.getExpectedLength()) {
            // Incomplete entry found for expected file length
            LogSupport.error(this, "read",
                "Message at offset " + off
                + " 0x" + Long.toHexString(off)
                + " has length(" + len + ")"
                + " exceeding logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " message too long");
        } else if (off + len + 26 > rdr.length()) {
            // Entry data reading failed past the last requested range
            LogSupport.error(this, "read",
                "Message at offset " + off
                + " 0x" + Long.toHexString(off)
                + " has length(" + len + ")"
                + " exceeding file length\n"
                + this);
            throw new UnexpectedEOFException ("Incomplete VCR file");
        }
        byte[] content;
        try {
            content = new byte[len];
            addToHistory("read(message-body)", IO_OP_READ, off + 26);
            rdr.readFully(content);
        } catch (EOFException eof) {
            LogSupport.error(this, "read", "EOF part way through message"
                + " body at offset " + off + " 0x" + Long.toHexString(off)
                + (len < 0? "": (" body at " + (off + 26)
                + " len=" + len))
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in message");
        }
        short hash2 = (short)QuickHash.hash(content);
        if (hash != hash2) {
            LogSupport.error(this, "read", "Message checksum mismatch at "
                + off + " 0x" + Long.toHexString(off)
                + " (" + "src=" + src + ",dst=" + dst + ",grp=" + grp + ","
                + "chnl=" + chnl + ",cmd=" + cmd + ",len=" + len + ")"
                + " expected=" + Integer.toHexString(hash & 0xffff)
                + " actual=" + Integer.toHexString(hash2 & 0xffff));
            String dump = StringUtils.dumpBytes(content, 0, Math.min(len, 1024),
                off + 26);
            LogSupport.error(this, "read", "Checksum failed for data:\n" + dump);
            throw new StreamCorruptedException ("Message checksum mismatch");
        }
        MessageEvent msg = MessageEvent.getInstance(this, src, dst, grp,
            (byte) 2, chnl, cmd, content);
        return new VCREntry (ts, msgIndex++,
            off, len + 26,
            msg);
    }

    /** Read the index mark at the given offset in the VCR file or
     *  throw an error if the expected data cannot be read.
     *
     *  @param rdr the file random access
     *  @param off the file offset to read the index mark at
     *  @return the index mark entry
     *  @throws IOException on read failure or data reading failure
     */
    private VCREntry readIndexMark(RandomDataInput rdr, long off)
        throws IOException
    {
        int len = -1;
        short hash = 0;
        // Incomplete entry found for expected file length
        if (off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            > rdr.getExpectedLength()
        ) {
            LogSupport.error(this, "read",
                "Index mark at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds logical file length ("
                + rdr.getExpectedLength() + ")\n"
                + this);
            throw new StreamCorruptedException("Corrupted VCR file,"
                + " bad index length");
        // Index header reading failed past the last requested range
        } else if (off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES
            > rdr.length()
        ) {
            LogSupport.error(this, "read",
                "Index mark at offset " + off
                + " 0x" + Long.toHexString(off)
                + " exceeds file length\n"
                + this);
            throw new UnexpectedEOFException("Incomplete VCR file");
        }
        long ts;
        try {
            addToHistory("read(index-time)", IO_OP_READ, off + SKIP_MAGIC_BYTES);
            ts = rdr.readLong();
            addToHistory("read(index-len)", IO_OP_READ, off + SKIP_MAGIC_BYTES
                + SKIP_TS_BYTES);
            len = rdr.readInt();
            addToHistory("read(index-checksum)", IO_OP_READ,
                off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_LEN_BYTES);
            hash = rdr.readShort();
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through index mark"
                + " header at offset " + off + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in message");
        }
        byte[] indexData = new byte[len];
        addToHistory("read(index-data)", IO_OP_READ,
            off + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES);
        try {
            rdr.readFully (indexData);
        } catch (EOFException eof) {
            // EOF in the middle of data that should exist
            LogSupport.error(this, "read", "EOF part way through index mark"
                + " data at " + off + " 0x" + Long.toHexString(off)
                + " reading " + len + " bytes\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " EOF in index mark");
        }
        short hash2 = (short)QuickHash.hash(indexData);
        if (hash != hash2) {
            LogSupport.error(this, "read", "Index entry checksum mismatch at "
                + off + " 0x" + Long.toHexString(off)
                + " (" + "len=" + len + ")"
                + " expected=" + Integer.toHexString(hash & 0xff)
                + " actual=" + Integer.toHexString(hash2 & 0xff));
            String dump = StringUtils.dumpBytes(indexData, 0, Math.min(len, 1024),
                off + SKIP_MAGIC_BYTES + SKIP_TS_BYTES + SKIP_LEN_BYTES
                + SKIP_CHECKSUM_BYTES);
            LogSupport.error(this, "read", "Checksum failed for data:\n" + dump);
            throw new StreamCorruptedException ("Index entry checksum mismatch");
        }
        return new VCREntry(ts, msgIndex++,
            off, len + SKIP_MAGIC_BYTES+SKIP_TS_BYTES+SKIP_LEN_BYTES+SKIP_CHECKSUM_BYTES,
            decodeIndexMark (indexData, ts));
    }

    /** Read the next VCR record entry.
     *
     *  @param skipAnnotations if true then annotations are transparently
     *  skipped
     *  @return the next entry
     *  @throws IOException on a severe problem
     */
    private VCREntry readEntry (boolean skipAnnotations)
        throws IOException
    {
        RandomDataInput rdr = reader;
        VCREntry entry = null;
        checkMode(MODE_READ);
        long off = rdr.getFilePointer();
        long readOffset = off;
        long readTimestamp = -1;
        int magic = readMagic(rdr, off);
        while (magic == VCR_MAGIC_ANN) {
            int len = skipAnnotation(rdr, off);
            if (!skipAnnotations) {
                entry = new VCREntry (off, len);
                lastReadPos = readOffset;
                return entry;
            }
            off += len;
            magic = readMagic(rdr, off);
        }
        readOffset = off;
        if (magic == VCR_MAGIC_MRK) {
            entry = readMarker(rdr, off);
            readTimestamp = entry.getTime();
        } else if (magic == VCR_MAGIC_MSG) {
            entry = readMessage(rdr, off);
            readTimestamp = entry.getTime();
        } else if (magic == VCR_MAGIC_IDX) {
            entry = readIndexMark(rdr, off);
            readTimestamp = entry.getTime();
        } else {
            LogSupport.error(this, "read", "Invalid magic number "
                + Integer.toHexString(magic) + " at " + off
                + " 0x" + Long.toHexString(off)
                + "\n" + this);
            throw new StreamCorruptedException ("Corrupted VCR file,"
                + " invalid magic number");
        }
        lastReadPos = readOffset;
        if (readTimestamp >= 0) {
            lastReadTime = readTimestamp;
        }
        return entry;
    }

    /** Write a VCR entry.
     *
     *  @param entry the entry to write
     *  @throws IOException on a severe problem
     */
    public void write (VCREntry entry) throws IOException {
        checkMode(MODE_WRITE);
        byte mark = entry.getMarker();
        switch (mark) {
            case VCR_MESSAGE:
                writeMessageAt(entry.getMessage(), entry.getTime());
                break;
            case VCR_INDEX_MARK:
                I18nMessage mod = entry.getIndexEntry().getModuleIntl();
                I18nMessage kind = entry.getIndexEntry().getKindIntl();
                I18nMessage details = entry.getIndexEntry().getDetailIntl();
                writeIndexMarkAt(mod, kind, details, entry.getTime());
                break;
            default:
                writeMarkerAt(mark, entry.getTime());
        }
    }

    /** Return the next recorded time after the current reading position.
     *
     *  @return the recorded time in milliseconds
     *  @throws IOException in a severe problem
     */
    public long getNextTime () throws IOException {
        checkMode(MODE_READ);
        // Remember the position to restore after peeking ahead
        long mark = reader.getFilePointer();
        long ts;
        try {
            addToHistory("getNextTime", IO_OP_READ, mark);
            int magic = reader.readInt();
            long pos = mark + SKIP_MAGIC_BYTES;
            while (magic == VCR_MAGIC_ANN) {
                int dataLen = reader.readInt();
                pos += SKIP_LEN_BYTES + SKIP_CHECKSUM_BYTES + dataLen
                    + SKIP_OFFSET_BYTES;
                addToHistory("getNextTime", IO_OP_SEEK, pos);
                reader.seek(pos);
                addToHistory("getNextTime", IO_OP_READ, pos);
                magic = reader.readInt();
                pos += SKIP_MAGIC_BYTES;
            }
            ts = reader.readLong();
        } finally {
            addToHistory("getNextTime", IO_OP_SEEK, mark);
            reader.seek(mark);
        }
        return ts;
    }

    // -------------------------------------------------------------------------
    // Overridden Methods
    // -------------------------------------------------------------------------

    /** Return the name of the VCR file.
     *  @return the name of the file being read or written
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("VCRFile '");
        if (url != null) {
            buf.append(url);
            buf.append('(');
            buf.append(file);
            buf.append(')');
        } else {
            buf.append(file);
        }
        buf.append('\'');
        return buf.toString();
    }

    // Check if reading or writing is allowed in this mode
    private void checkMode(char reqd) {
        switch (reqd) {
            case MODE_READ:
                if (openMode != MODE_READ) {
                    LogSupport.error(this, "checkMode",
                        "VCR is not open for reading: " + this);
                    throw new IllegalStateException("VCR is not open for reading");
                }
                break;
            case MODE_WRITE:
                if (openMode != MODE_WRITE && openMode != MODE_APPEND) {
                    LogSupport.error(this, "checkMode",
                        "VCR is not open for writing: " + this);
                    throw new IllegalStateException("VCR is not open for writing");
                }
                break;
        }
    }

    // =========================================================================
    // BufferFillListener Implemenation
    // =========================================================================

    /** Initialize state as if file is empty.
     *  @param e the details of this buffer change
     */
    public void onBufferReset(BufferFillEvent e) {
        if (e.getCurrentLength() > 0) {
            throw new UnsupportedOperationException(
                "Reset position is not at BOF");
        }
        bufReceived = 0;
        bufLookFor = LOOK_HEADER;
        bufSkip = 0;
        bufCRC = null;
        bufHeader = 0;
        bufMagic = 0;
        bufTS = 0;
        bufLN = 0;
        bufDataIdx = 0;
        bufData = null;
        msgCount = 0;
        lastAvailable = -1;
    }

    /** Declare buffering completed, as if EOF was seen in the input file.
     *  This method updates the last time to the timestamp of the final
     *  available entry in the recording.
     *  @param e the details of this buffer change
     */
    public void onBufferDone(BufferFillEvent e) {
        bufReceived = e.getCurrentLength();
        if (bufReceived < VCR_MSG_OFFSET) {
            LogSupport.error(this, "onBufferDone",
                "VCR header incomplete.");
            Throwable ex = new RuntimeException("VCR header incomplete.");
            String msg = i18n.getString(StringsProperties.VCRFILE_SHORTFILEHEADERMSG);
            e.fireParseError(3, ex, msg, 1);
        } else if (lastTime > lastAvailable) {
            long missing = lastTime - lastAvailable;
            LogSupport.error(this, "onBufferDone",
                "Data read did not reach timestamp from header"
                + ", read to " + lastAvailable
                + " " + StringUtils.formatTimeStamp(lastAvailable)
                + ", expected " + lastTime
                + " " + StringUtils.formatTimeStamp(lastTime)
                + ", final " + missing + " millisecs are missing.");
            if (missing >= 1000) {
                Throwable ex = new RuntimeException(
                    "Recording incomplete by timestamps.");
                String msg = i18n.getString(StringsProperties.VCRFILE_MISSINGTIMEMSG,
                    new Object[]{ ""+((missing + 500)/1000) });
                e.fireParseError(3, ex, msg, 10);
            }
        } else if (!(bufSkip == 0 && bufLookFor == LOOK_MAGIC)) {
                LogSupport.error(this, "onBufferDone",
                    "Parser out-of-sync, more data expected.");
                String msg = i18n.getString(StringsProperties.VCRFILE_UNEXPECTEDEOFMSG);
                e.fireParseError(3, msg, 10);
        }
        if (lastAvailable < 0) {
            LogSupport.message(this, "onBufferDone",
                "No content in VCR file: timestamp="
                + lastAvailable + ", expected " + lastTime);
        }
        lastTime = lastAvailable;
        parseCompleted = true;
        if (DebugFlags.VCR_PARSER.show()) {
            LogSupport.message(this, "onBufferWrite", "Parser finished at "
                + bufReceived
                + " 0x" + Long.toHexString(bufReceived)
                + " lastTime=" + lastTime
                + " " + StringUtils.formatTimeStamp(lastTime));
        }
        addToHistory("onBufferWrite", IO_OP_DONE, e.getCurrentLength());
    }

    /** Decode and parse recording VCR format information.
     *  @param e the details of this buffer change
     */
    public void onBufferWrite(BufferFillEvent e) {
        byte[] data = e.getLastBuffer();
        bufReceived = e.getCurrentLength();
        try {
            long bufStartPos = e.getCurrentLength() - e.getLastLength();
            addToHistory("onBufferWrite", IO_OP_SEEK, bufStartPos);
            addToHistory("onBufferWrite", IO_OP_WRITE, bufStartPos);
            if (bufCRC == null) {
                bufCRC = new CRC32();
            }
            bufCRC.update(data, 0, e.getLastLength());
            int remaining = e.getLastLength();
            int offset = 0;
            // An empty entry completes once its checksum is read, even with no bytes left.
            while (remaining > 0 || bufLookFor == LOOK_HASH_DATA && bufHashCount == 0) {
                if (bufSkip > 0) {
                    // Need bufSkip bytes from remaining buffer space...
                    if (bufSkip > remaining) {
                        // Not enough bytes available
                        if (DebugFlags.VCR_PARSER.show()) {
                            LogSupport.message(this, "onBufferWrite",
                                "Skipping " + remaining + " / " + bufSkip);
                        }
                        bufSkip -= remaining;
                        offset += remaining;
                        remaining = 0;
                    } else {
                        // skipping all bufSkip bytes to new state...
                        if (DebugFlags.VCR_PARSER.show()) {
                            LogSupport.message(this, "onBufferWrite",
                                "Skipping " + bufSkip);
                        }
                        remaining -= bufSkip;
                        offset += bufSkip;
                        bufSkip = 0;
                    }
                } else {    // Parsing
                    if (DebugFlags.VCR_PARSER.show() && remaining > 0) {
                        LogSupport.message(this, "onBufferWrite", "Parser mode: "
                            + bufLookFor + " " + LOOK_NAME[bufLookFor]
                            + " at " + offset + ": "
                            + (((data[offset]&0xff) < 16)? "0" : "")
                            + Integer.toHexString(data[offset]&0xff)
                            + (((data[offset]>=0x20) && (data[offset]<=0x7e))?
                                " " + ((char)data[offset]) : "")
                        );
                    }

                    switch (bufLookFor) {
                        case LOOK_HEADER:    // Read + skip the VCR header
                            bufHeader = (bufHeader << 8) + (data[offset++] & 0xff);
                            --remaining;
                            --bufSkip;
                            if (bufSkip == -SKIP_HEADER_BYTES) {
                                if (bufHeader != VCR_TAG*0x100000000L+VCR_VER_14) {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Invalid header 0x" + Long.toHexString(bufHeader)
                                        + " at " + (offset-SKIP_HEADER_BYTES)
                                        + " in buffer at file position "
                                        + bufStartPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                    Throwable x =
                                        new RuntimeException("Invalid magic number in VCR header.");
                                    String msg = i18n.getString(StringsProperties.VCRFILE_BADFILEHEADERMSG);
                                    e.fireParseError(3, x, msg, 1);
                                }
                                // Skip the last time and annotation offset
                                bufSkip = SKIP_TS_BYTES+SKIP_OFFSET_BYTES;
                                bufLookFor = LOOK_INDEX_LENGTH;
                                bufLN = 0;
                            }
                            break;
                        case LOOK_INDEX_LENGTH:
                            bufLN = (bufLN << 8) + (data[offset++] & 0xff);
                            --remaining;
                            --bufSkip;
                            if (bufSkip == -4) {    // Found header
                                indexCount = bufLN;
                                bufSkip = 0;
                                bufLookFor = LOOK_MAGIC;
                                bufMagic = 0;
                                bufMagicPos = -1;
                            }
                            break;
                        case LOOK_MAGIC:
                        case LOOK_RESYNC:
                            //  Accumulate and compare next magic number
                            bufMagic = (bufMagic << 8) + (data[offset++] & 0xff);
                            --remaining;
                            --bufSkip;
                            if (bufLookFor == LOOK_RESYNC && bufSkip > -SKIP_MAGIC_BYTES) {
                                // Just accumulating bytes until we have them all
                                int prefix =
                                    VCRFile.VCR_MAGIC_MSG >> (8*(SKIP_MAGIC_BYTES+bufSkip));
                                if (bufMagic != prefix) {    // Resume last search
                                    bufSkip = 0;
                                    bufMagic = 0;
                                }
                            } else if (bufSkip == -SKIP_MAGIC_BYTES) {    // Found all data
                                bufSkip = 0;
                                bufMagicPos = bufStartPos + offset;
                                if (bufMagic == VCRFile.VCR_MAGIC_MSG) {
                                    bufLookFor = LOOK_TIMESTAMP;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_MRK) {
                                    bufLookFor = LOOK_TIMESTAMP;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_ANN) {
                                    bufLookFor = LOOK_DATA_LEN;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_IDX) {
                                    bufLookFor = LOOK_TIMESTAMP;
                                } else {
                                    if (bufLookFor != LOOK_RESYNC) {
                                        LogSupport.error(this, "onBufferWrite",
                                            "Invalid magic number 0x"
                                            + Integer.toHexString(bufMagic)
                                            + " at " + (offset-SKIP_MAGIC_BYTES)
                                            + " in buffer at file position "
                                            + bufStartPos
                                            + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                        Throwable x =
                                            new RuntimeException("Invalid magic number in message.");
                                        String msg = i18n.getString(StringsProperties.VCRFILE_BADJUJUMSG);
                                        e.fireParseError(3, x, msg, 9);
                                        bufLookFor = LOOK_RESYNC;
                                    }
                                    bufMagic = 0;
                                    bufMagicPos = -1;
                                }
                            }
                            break;
                        case LOOK_TIMESTAMP:
                            // Accumulate time stamp
                            bufTS = (bufTS << 8) + (data[offset++] & 0xff);
                            --remaining;
                            --bufSkip;
                            if (bufSkip == -SKIP_TS_BYTES) {
                                if (bufTS < lastAvailable) {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Timestamp reversion " + bufTS
                                        + " read after " + lastAvailable
                                        + " at " + (offset-SKIP_TS_BYTES)
                                        + " in buffer at file position "
                                        + bufStartPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                }
                                if (bufTS > lastTime && lastTime > 0) {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Timestamp " + bufTS + " is after end time "
                                        + lastTime
                                        + " at " + (offset-SKIP_TS_BYTES)
                                        + " in buffer at file position "
                                        + bufStartPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                }
                                // Put into proper state
                                if (bufMagic == VCRFile.VCR_MAGIC_MSG) {
                                    // Skip src,dst,grp,chnl,cmd
                                    bufSkip = SKIP_LEN_OFFSET;
                                    bufLookFor = LOOK_DATA_LEN;
                                    lastAvailable = bufTS;
                                    msgCount++;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_MRK) {
                                    // Skip the marker byte
                                    bufSkip = SKIP_MARKER_OFFSET;
                                    bufLookFor = LOOK_MAGIC;
                                    bufMagic = 0;
                                    bufMagicPos = -1;
                                    lastAvailable = bufTS;
                                    msgCount++;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_IDX) {
                                    bufSkip = 0;
                                    bufLookFor = LOOK_DATA_LEN;
                                    lastAvailable = bufTS;
                                    msgCount++;
                                } else {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Unexpected timestamp 0x"
                                        + Long.toHexString(bufTS)
                                        + " after magic 0x"
                                        + Integer.toHexString(bufMagic)
                                        + " at " + (offset-SKIP_TS_BYTES)
                                        + " in buffer at file position "
                                        + bufStartPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                    bufSkip = 0;
                                    bufLookFor = LOOK_RESYNC;
                                    bufMagic = 0;
                                }
                                bufTS = 0;
                            }
                            break;
                        case LOOK_DATA_LEN:
                            // Accumulate length
                            bufLN = (bufLN << 8) + (data[offset++] & 0xff);
                            --remaining;
                            --bufSkip;
                            if (bufSkip == -SKIP_LEN_BYTES) {
                                if (bufMagic == VCRFile.VCR_MAGIC_MSG) {
                                    bufHashCount = bufLN;
                                    bufSkip = 0;
                                    bufLookFor = LOOK_DATA_CKSUM;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_ANN) {
                                    bufHashCount = bufLN;
                                    bufSkip = 0;
                                    bufLookFor = LOOK_DATA_CKSUM;
                                    if (lastAvailable < 0) {
                                        lastAvailable = 0;
                                    }
                                } else if (bufMagic == VCRFile.VCR_MAGIC_IDX) {
                                    if (bufStartPos + offset + bufLN > e.getTotalLength()) {
                                        // Probably corrupted recording, fall back to resync mode
                                        //  without allocating the bad index data
                                        LogSupport.error(this, "onBufferWrite",
                                            "Index mark data length exceeds EOF: " + bufLN
                                            + " at " + (offset-SKIP_LEN_BYTES)
                                            + " in buffer at file position "
                                            + bufStartPos
                                            + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                        bufSkip = 0;
                                        bufLookFor = LOOK_RESYNC;
                                        bufMagic = 0;
                                    } else {
                                        if (bufLN > (1024*4)) {
                                            LogSupport.message(this, "onBufferWrite",
                                                "Warning: excessive index data length " + bufLN
                                                + " at " + (offset-SKIP_LEN_BYTES)
                                                + " in buffer at file position "
                                                + bufStartPos
                                                + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                        }
                                        bufDataIdx = 0;
                                        bufData = new byte[bufLN];
                                        bufHashCount = bufLN;
                                        bufSkip = 0;
                                        bufLookFor = LOOK_DATA_CKSUM;
                                    }
                                } else {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Unexpected message length " + bufLN
                                        + " after magic 0x" + Integer.toHexString(bufMagic)
                                        + " at " + (offset-SKIP_LEN_BYTES)
                                        + " in buffer at file position "
                                        + bufStartPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                    bufSkip = 0;
                                    bufLookFor = LOOK_RESYNC;
                                    bufMagic = 0;
                                }
                                bufLN = 0;
                            }
                            break;
                        case LOOK_DATA_CKSUM:
                            // Accumulate and skip past the checksum
                            bufChecksum = (short) ((bufChecksum << 8) + (data[offset++] & 0xff));
                            --remaining;
                            --bufSkip;
                            if (bufSkip == -SKIP_CHECKSUM_BYTES) {
                                bufSkip = 0;
                                if (bufMagic == VCRFile.VCR_MAGIC_MSG) {
                                    bufLookFor = LOOK_HASH_DATA;
                                    bufHash.reset();
                                } else if (bufMagic == VCRFile.VCR_MAGIC_ANN) {
                                    bufLookFor = LOOK_HASH_DATA;
                                        bufHash.reset();
                                } else if (bufMagic == VCRFile.VCR_MAGIC_IDX) {
                                    bufLookFor = LOOK_INDEX_DATA;
                                    bufHash.reset();
                                } else {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Unexpected checksum length " + bufLN
                                        + " after magic 0x" + Integer.toHexString(bufMagic)
                                        + " at " + bufMagicPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                    bufLookFor = LOOK_RESYNC;
                                    bufMagic = 0;
                                }
                            }
                            break;
                        case LOOK_INDEX_DATA:
                            // Collect the index mark data
                            if (bufMagic != VCRFile.VCR_MAGIC_IDX) {
                                LogSupport.error(this, "onBufferWrite",
                                    "Unexpected state " + bufLookFor
                                    + " for magic 0x" + Integer.toHexString(bufMagic)
                                    + " at " + offset
                                    + " in buffer at file position "
                                    + bufStartPos
                                    + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                            }
                            int nToCopy = 0;
                            if (bufData != null) {
                                nToCopy = bufData.length - bufDataIdx;
                            }
                            if (nToCopy > remaining) {
                                nToCopy = remaining;
                            }
                            if (nToCopy > 0) {
                                System.arraycopy(data, offset, bufData, bufDataIdx, nToCopy);
                                offset += nToCopy;
                                bufDataIdx += nToCopy;
                                remaining -= nToCopy;
                            }
                            if (bufDataIdx >= bufData.length) {
                                short hash = (short)QuickHash.hash(bufData);
                                if (hash != bufChecksum) {
                                    LogSupport.error(this, "onBufferWrite",
                                       "Checksum failure in entry at "
                                        + bufMagicPos
                                        + " after " + bufDataIdx + " data bytes, "
                                        + " expected=" + Integer.toHexString(bufChecksum & 0xffff)
                                        + " actual=" + Integer.toHexString(hash & 0xffff)
                                      );
                                    String posStr;
                                    if (bufMagicPos >= 0) {
                                        posStr = bufMagicPos + "";
                                    } else {
                                        posStr = (bufStartPos + offset) + "";
                                    }
                                    String msg = i18n.getString(StringsProperties.VCRFILE_BADCKSUMMSG,
                                        new Object[] {posStr});
                                    Throwable t = new RuntimeException("Index checksum failed during parse");
                                    e.fireParseError(3, t, msg, 11);
                                }
                                bufSkip = 0;
                                bufLookFor = LOOK_MAGIC;
                                bufMagic = 0;
                                bufMagicPos = -1;
                                try {
                                    IndexEntry entry = decodeIndexMark(bufData, lastAvailable);
                                    loadIndexMark(entry);
                                } catch (Throwable t) {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Failed to decode recording index at file position "
                                        + (bufStartPos + offset - bufDataIdx - 16)
                                        +"\n" + StringUtils.dumpBytes(bufData, 0, bufData.length, 0)
                                        +"\n" + Debug.getStackTrace(t));
                                    String msg = i18n.getString(StringsProperties.VCRFILE_BADINDEXDATAMSG);
                                    e.fireParseError(3, t, msg, 11);
                                }
                            }
                            break;
                        case LOOK_HASH_DATA:
                            // Attempt to hash bufHashCount bytes
                            int nToHash = bufHashCount + bufSkip;
                            if (nToHash > remaining) {
                                nToHash = remaining;
                            }
                            if (nToHash > 0) {
                                bufHash.update(data, offset, nToHash);
                                offset += nToHash;
                                remaining -= nToHash;
                                bufSkip -= nToHash;
                            }
                            if (bufSkip == -bufHashCount) {
                                // All data hashed, verify the checksum
                                bufSkip = 0;
                                short hash = (short)bufHash.getValue();
                                if (hash != bufChecksum) {
                                    LogSupport.error(this, "onBufferWrite",
                                       "Checksum failure in entry at "
                                        + bufMagicPos
                                        + " after " + bufHashCount + " data bytes, "
                                        + " expected=" + Integer.toHexString(bufChecksum & 0xffff)
                                        + " actual=" + Integer.toHexString(hash & 0xffff)
                                      );
                                    String posStr;
                                    if (bufMagicPos >= 0) {
                                        posStr = bufMagicPos + "";
                                    } else {
                                        posStr = (bufStartPos + offset) + "";
                                    }
                                    String msg = i18n.getString(StringsProperties.VCRFILE_BADCKSUMMSG,
                                        new Object[] {posStr});
                                    Throwable t = new RuntimeException("Message checksum failed during parse");
                                    e.fireParseError(3, t, msg, 9);
                                }
                                if (bufMagic == VCRFile.VCR_MAGIC_MSG) {
                                    bufLookFor = LOOK_MAGIC;
                                    bufHashCount = 0;
                                    bufMagic = 0;
                                } else if (bufMagic == VCRFile.VCR_MAGIC_ANN) {
                                    bufSkip = SKIP_OFFSET_BYTES;
                                    bufLookFor = LOOK_MAGIC;
                                    bufHashCount = 0;
                                    bufMagic = 0;
                                } else {
                                    LogSupport.error(this, "onBufferWrite",
                                        "Unexpected checksum data " + bufLN
                                        + " after magic 0x" + Integer.toHexString(bufMagic)
                                        + " at " + bufMagicPos
                                        + "\n" + StringUtils.dumpBytes(data, offset-128, 256, bufStartPos));
                                    bufLookFor = LOOK_RESYNC;
                                    bufMagic = 0;
                                }
                                bufMagicPos = -1;
                            }
                            break;
                    }
                }
            }
        } finally {
            fireBufferStatus(e.getCurrentLength(), e.getTotalLength(),
                lastAvailable, lastTime, msgCount);
        }
    }

    // =========================================================================
    // Open file tracking
    // =========================================================================

    /** Log all VCR files currently open for writing. */
    public static void dumpOpenFiles() {
        StringBuffer data = new StringBuffer(4096);
        synchronized (OPEN_FILES) {
            for (String key : OPEN_FILES.keySet()) {
                VCRFile vf = OPEN_FILES.get(key);
                if (data.length() > 0) {
                    data.append('\n');
                }
                data.append(vf + " " + vf.isOpen());
            }
        }
        LogSupport.message(VCRFile.class, "dumpOpenFiles", data.toString());
    }

    /** Close all VCR files currently open for writing. */
    static void closeOpenFiles() {
        synchronized (OPEN_FILES) {
            // Closing removes the file from OPEN_FILES, so iterate a copy
            for (VCRFile vf : new ArrayList<VCRFile>(OPEN_FILES.values())) {
                try {
                    vf.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    // =========================================================================
    // IndexEntry Class
    // =========================================================================

    /** Container for a VCR file index mark.
     *  <p>The string form is cached to reduce the cost of generating it
     *  when large index arrays are processed.
     */
    public static class IndexEntry {
        private I18nMessage module;
        private I18nMessage kind;
        private I18nMessage detail;
        private long when;
        private String stringForm;

        /** Create an empty index entry.
         */
        public IndexEntry() {
            this(new I18nMessage(), new I18nMessage(), null, -1);
        }

        /** Constructor for an unsaved index entry.
         *  @param module provider module or null
         *  @param kind kind of index event being indicated
         *  @param detail detail associated with index event
         */
        public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail) {
            this(module, kind, detail, -1);
        }

        /** Constructor for a saved index entry.
         *  @param module provider module or null
         *  @param kind kind of index event being indicated
         *  @param detail detail associated with index event
         *  @param when original time the index event was recorded
         */
        public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail,
            long when)
        {
            this.module = module;
            this.kind = kind;
            this.detail = detail;
            this.when = when;
            this.stringForm = null;
        }

        /** Get timestamp of index entry.
         *  @return the time of the entry
         */
        public long getTime() {
            return when;
        }

        /** Return the index provider string.
         *
         *  @return the index provider
         */
        public String getModule() {
            return module.toString();
        }

        /** Return the index kind string.
         *
         *  @return the index kind
         */
        public String getKind() {
            return kind.toString();
        }

        /** Return the index detail string.
         *
         *  @return the index detail
         */
        public String getDetail() {
            if (detail == null) {
                return "";
            } else {
                return detail.toString();
            }
        }

        /** Return the module index provider as an internationalized message. */
        public I18nMessage getModuleIntl() {
            return module;
        }

        /** Return the index kind string as an internationalized message. */
        public I18nMessage getKindIntl() {
            return kind;
        }

        /** Return the index detail string as an internationalized message. */
        public I18nMessage getDetailIntl() {
            return detail;
        }

        /** Check for a non-null index detail.
         *  @return true if detail exists
         */
        public boolean hasDetail() {
            return (detail != null);
        }

        /** Return the string form of the index event.
         *
         *  @return the index event message string
         */
        public String toString() {
            if (stringForm == null) {
                StringBuffer buf = new StringBuffer();
                if (detail != null) {
                    buf.append(" ");
                    buf.append(detail);
                }
                buf.append(" @ ");
                buf.append(StringUtils.formatTimeStamp(when));
                stringForm = buf.toString();
            }
            return stringForm;
        }

        /** Return a compact string form of the entry.
         *  @return the entry in a compact string form
         */
        public String getInfoString() {
            return module.getUnformattedString() + " "
                + kind.getUnformattedString() + " "
                + ((detail == null)? "N/A" : detail.getUnformattedString()) + " @ "
                + StringUtils.formatTimeStamp(when);
        }

        /** See if another object is functionally equal to this one.
         *  @param obj the other object to compare with
         *  @return true if equal (i.e. has same info)
         */
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof IndexEntry)) {
                return false;
            }
            IndexEntry other = (IndexEntry) obj;
            return toString().equals(other.toString())
                && getModule().equals(other.getModule()) && getKind().equals(other.getKind());
        }

        /** Return the hash code for this object.
         *  @return the hash code
         */
        public int hashCode() {
            return toString().hashCode();
        }
    }

    // =========================================================================
    // IndexProvider Class
    // =========================================================================

    /** Provider of the index read from the recording file itself.
     */
    private class IndexProvider implements DataProvider {
        // Recipients of data change information
        private final ListenerRegistry<DataChangeListener> listeners =
            new ListenerRegistry<DataChangeListener>(
                new IndexProviderThrowListener());

        /** Get the entire index entry array of the recording.
         *
         *  @return the array of IndexEntry objects
         */
        public Object getData() {
            return getRecordingIndex();
        }

        /** Get the array type for this data provider.
         *
         *  @return the array type
         */
        public Class<?> getType() {
            return IndexEntry[].class;
        }

        /** Subscribe to data changes for this provider.
         *  @param l the listener of interest
         */
        public void addDataChangeListener(DataChangeListener l) {
            listeners.add(l);
        }

        /** Remove the given listener from the subscription list.
         *  @param l the listener of interest
         */
        public void removeDataChangeListener(DataChangeListener l) {
            listeners.remove(l);
        }

        // Triggered when data array changes
        void fireDataChangeListeners() {
            listeners.fire(new FiringFunctor<DataChangeListener>() {
                private DataChangeEvent ev = null;
                public void fire(DataChangeListener l) {
                    if (ev == null) {
                        ev = new DataChangeEvent(IndexProvider.this);
                    }
                    l.dataChanged(ev);
                }
            });
        }

        // Reusable listener for exceptions
        private class IndexProviderThrowListener implements ThrowableListener {
            public void exceptionThrown(Exception x) {
                report(x);
            }
            public void errorThrown(Error x) {
                report(x);
            }
            private void report(Throwable x) {
                LogSupport.exception(IndexProvider.this,
                    "fireDataChangeListeners", x, true);
            }
        }
    }
}
