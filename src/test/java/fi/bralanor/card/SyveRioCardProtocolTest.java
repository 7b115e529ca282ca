/*
 * Connects the card-side sender or simulator to a SyveRioCardReceiver over a loopback socket, with
 * Phone standing in for the phone-side callbacks. setUp writes a 3000-byte photo and starts a
 * daemon thread that serves one connection at a time. After each connection the thread releases a
 * semaphore that the test waits on before it reads Phone's fields. The tests change one byte of
 * the upload on the way, sign the upload with a key the phone doesn't hold, or open the session
 * with such a key. They then check the finish status, the delivered file, the reported MAC and
 * whether an upload was added.
 */
package fi.bralanor.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fi.bralanor.api.util.SyveRioBufferedInputStream;
import fi.bralanor.card.receiver.FirmwareInfo;
import fi.bralanor.card.receiver.ISyveRioCardConfigProvider;
import fi.bralanor.card.receiver.ISyveRioCardConnection;
import fi.bralanor.card.receiver.ISyveRioCardDuplicateThreadResponder;
import fi.bralanor.card.receiver.ISyveRioCardMediaRecipient;
import fi.bralanor.card.receiver.ISyveRioCardUploadDao;
import fi.bralanor.card.receiver.ISyveRioFirmwareDownload;
import fi.bralanor.card.receiver.SyveRioCardReceiver;
import fi.bralanor.card.sender.SyveRioCardSender;
import fi.bralanor.card.sender.SyveRioCardSimulator;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The card protocol end to end: SyveRioCardSimulator / SyveRioCardSender on one side, and on the
 * other a SyveRioCardReceiver fed from a socket the way MultiServerThread feeds it.
 */
public class SyveRioCardProtocolTest {
    private static final String MAC = "0018562a1b2c";
    /**
     * Phone.getUploadKey answers this key for every MAC, so anything computed with OTHER_KEY fails
     * to match.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private static final String OTHER_KEY = "fedcba9876543210fedcba9876543210";
    /**
     * File signature sent in the hand-built upload; Phone.checkForDuplicateThreads returns it
     * unchanged.
     */
    private static final String SIG = "00112233445566778899aabbccddeeff";
    private static final byte MARK = (byte) 0xA5; // occurs once in the photo, nowhere in the protocol text

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSocket server;
    private Phone phone;
    private File photo;
    /**
     * Set by the test thread and read in serve's loop, hence volatile.
     */
    private volatile boolean flipMark;
    /**
     * One permit is released per finished connection, and awaitServed takes one.
     */
    private final Semaphore served = new Semaphore(0);

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, the backlog is 5, and the socket is bound to loopback only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        phone = new Phone(tmp.newFolder("phone"));
        // Every byte is 'p' except index 1234, so with flipMark on exactly one byte of the file is
        // changed.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 'p');
        data[1234] = MARK;
        photo = new File(tmp.newFolder("card"), "IMG_0001.JPG");
        Files.write(photo.toPath(), data);
        // A daemon thread, so a serve loop blocked in accept doesn't keep the JVM alive.
        Thread t = new Thread(this::serve);
        t.setDaemon(true);
        t.start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket makes the blocked accept throw, and serve's loop then ends because
        // isClosed is true.
        server.close();
    }

    @Test
    public void uploadIsAcceptedOnlyWithItsIntegrityDigest() throws Exception {
        SyveRioCardUpload ok = SyveRioCardSimulator.upload(photo.getPath(), MAC, KEY, baseUrl(), 2);
        // The release/acquire pair also makes Phone's writes, made on the serve thread, visible
        // here.
        awaitServed();
        assertTrue(ok.isComplete());
        // Expected: status 0 for the intact upload, and the spool file holds the photo's bytes.
        assertEquals(Integer.valueOf(0), phone.finishStatus.get(0));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(phone.delivered.toPath()));

        // one byte changed on the way
        phone.reset();
        // flipMark is on only for the second upload.
        flipMark = true;
        SyveRioCardUpload changed = SyveRioCardSimulator.upload(photo.getPath(), MAC, KEY, baseUrl(), 2);
        flipMark = false;
        awaitServed();
        assertFalse(changed.isComplete());
        // Expected: status -10 when the digest doesn't match, and takeDelivery is never called, so
        // delivered stays null.
        assertEquals(Integer.valueOf(-10), phone.finishStatus.get(0));
        assertNull(phone.delivered);

        // digest made with another key than the session's
        phone.reset();
        SyveRioCardSender sender = sender(KEY);
        assertTrue(sender.startSession(false));
        // Tar size: a 512-byte header, the file rounded up to 512, and a 1024-byte end. For 3000
        // bytes that is (3000+511)&~511 = 3072, so 512+3072+1024 = 4608.
        long tarSize = 512 + ((photo.length() + 511) & ~511) + 1024;
        SyveRioCardSender.PhotoInfo info = sender.photoStatus(photo.getName(), SIG, tarSize, 2);
        // The key changes only after photoStatus, so the session and status steps pass and only
        // the upload's digest uses the wrong key.
        sender.setUploadKey(OTHER_KEY);
        try (FileInputStream in = new FileInputStream(photo)) {
            SyveRioBufferedInputStream ebis = new SyveRioBufferedInputStream(photo, in, 64 * 1024);
            ebis.setAgentMode(true);
            ebis.setFileName(photo.getName());
            ebis.setUpsync(true);
            ebis.setPosition(0);
            ebis.setMaxReadLength((int) tarSize);
            String reply = sender.uploadPhoto(ebis, info.id, photo.getName() + ".tar", tarSize, SIG, 0);
            // Expected: the receiver's reply parses to "false" for the rejected upload.
            assertEquals("false", sender.parseUploadResponse(reply));
        }
        awaitServed();
        assertEquals(Integer.valueOf(-10), phone.finishStatus.get(0));
        assertNull(phone.delivered);
    }

    @Test
    public void credentialsAreCheckedOnBothSides() throws Exception {
        // the phone answers StartSession with a credential made from another key
        assertFalse(sender(OTHER_KEY).startSession(false));

        // the card proves a wrong key in GetPhotoStatus
        SyveRioCardSender sender = sender(KEY);
        // With the right key the session opens, and the wrong key is set only for GetPhotoStatus.
        assertTrue(sender.startSession(false));
        sender.setUploadKey(OTHER_KEY);
        SyveRioCardSender.PhotoInfo info = sender.photoStatus(photo.getName(), SIG, 4608, 2);
        // Expected: code "1002" with no id, a credentialMismatch report carrying the dashed MAC,
        // and no call to addUpload. setUp builds a new Phone for each test, so the count starts at
        // 0.
        assertEquals("1002", info.value);
        assertNull(info.id);
        assertEquals("00-18-56-2a-1b-2c", phone.mismatchMac);
        assertEquals(0, phone.added);
    }

    private void awaitServed() throws InterruptedException {
        // If a connection never finishes, for example because serve hit an exception and skipped
        // release, the test fails after 30 seconds.
        assertTrue(served.tryAcquire(30, TimeUnit.SECONDS));
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private SyveRioCardSender sender(String key) {
        SyveRioCardSender sender = new SyveRioCardSender();
        sender.setBaseUrl(baseUrl());
        sender.setMac(MAC);
        sender.setUploadKey(key);
        return sender;
    }

    /** Accepts connections and runs each through a receiver as MultiServerThread.run does. */
    private void serve() {
        while (!server.isClosed()) {
            // Connections are handled one after another, and try-with-resources closes each socket
            // when its receiver is done.
            try (Socket socket = server.accept()) {
                SyveRioCardReceiver protocol = new SyveRioCardReceiver();
                protocol.setCardConfigProvider(phone);
                protocol.setCardUploadDao(phone);
                protocol.setCardMediaRecipient(phone);
                protocol.setCardConnection(phone);
                protocol.setUploadId(0);
                protocol.setDuplicateThreadResponder(phone);
                protocol.setFirmwareDownload(phone);
                // Called after all the setters, so the receiver starts with every callback set.
                protocol.initialize();
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // The buffer is reused for each read, and only the first n bytes are valid.
                byte[] data = new byte[8192];
                int n;
                while ((n = in.read(data)) != -1) {
                    // flipMark is part of the loop condition, so with it off no byte is scanned or
                    // changed. 0xA5 becomes 0xA4.
                    for (int i = 0; flipMark && i < n; i++) {
                        if (data[i] == MARK) {
                            data[i]--;
                        }
                    }
                    // A null reply ends the connection, and an empty one means there is nothing to
                    // send yet.
                    String reply = protocol.processRawReceivedData(data, n);
                    if (reply == null) {
                        break;
                    }
                    if (!reply.equals("")) {
                        // ISO-8859-1 writes each char as one byte.
                        out.write(reply.getBytes("ISO-8859-1"));
                        out.flush();
                        protocol.cleanup();
                    }
                    // The loop stops at upload state 128 or -1 without waiting for end of stream.
                    if (protocol.getUploadState() == 128 || protocol.getUploadState() == -1) {
                        break;
                    }
                }
                protocol.cleanup();
                protocol.finish();
                // The release comes after finish, so onFinishUpload has already recorded its
                // status when the test wakes.
                served.release();
            } catch (Exception e) {
                // closed by tearDown
            }
        }
    }

    /** The phone's side of the receiver: knows the card by KEY, keeps files under dir. */
    static class Phone implements ISyveRioCardConfigProvider, ISyveRioCardConnection, ISyveRioCardDuplicateThreadResponder,
            ISyveRioCardMediaRecipient, ISyveRioCardUploadDao, ISyveRioFirmwareDownload {
        final File dir;
        /**
         * One entry per onFinishUpload call: the upload's status code.
         */
        final List<Integer> finishStatus = new ArrayList<Integer>();
        File delivered;
        String mismatchMac;
        int added;

        Phone(File dir) {
            this.dir = dir;
        }

        /**
         * Clears only what the upload test checks; mismatchMac and added are left as they are.
         */
        void reset() {
            finishStatus.clear();
            delivered = null;
        }

        public String getUploadKey(String mac) { return KEY; }
        public Integer getTransferMode(String mac) { return 2; }
        public Long getTransferModeTimestamp(String mac) { return 0L; }
        public Integer getEndlessMemoryEnable(String mac) { return null; }
        public Integer getEndlessMemoryThreshold(String mac) { return null; }
        /**
         * Hands back whatever sync policy it is given.
         */
        public Integer getSyncMode(String mac, Integer syncPolicy) { return syncPolicy; }
        public void cardProductFeatures(String mac, Integer productFeatures) { }

        public void setProcessingTime(long jobSize) { }
        public void onErrorFromStartSession(int status) { }
        public void credentialMismatch(String mac) { mismatchMac = mac; }
        public void onStartUpload(SyveRioCardUpload cardUpload) { }
        public void onStartUploadBody(SyveRioCardUpload cardUpload) { }
        public void onUpdateUpload(SyveRioCardUpload cardUpload) { }
        public void onFinishUpload(SyveRioCardUpload cardUpload, boolean successful) {
            finishStatus.add(cardUpload.getStatusCode());
        }

        /**
         * Returns the signature unchanged for every thread.
         */
        public String checkForDuplicateThreads(int thread, String fileSignature) { return fileSignature; }

        /**
         * Records the media spool path as the delivered file and always accepts.
         */
        public boolean takeDelivery(SyveRioCardUpload cardUpload, String mediaFileSpoolPath, String eventLogFileSpoolPath, int flags) {
            delivered = new File(mediaFileSpoolPath);
            return true;
        }
        public boolean takeDelivery(SyveRioCardUpload cardUpload, String eventLogFileSpoolPath, int flags) { return true; }
        public ExifInfo extractEXIFThumbnail(String tarFilePath) { return null; }
        public File getOutputFileForUpload(String macAddress, String fileName) { return new File(dir, fileName); }
        /**
         * Spool files are named by signature with ".tar", inside dir.
         */
        public File getSpoolFileForUpload(String macAddress, String signature) { return new File(dir, signature + ".tar"); }

        public boolean spaceAvailable(long tarFileSize) { return true; }
        /**
         * Always null, so no earlier upload is ever found for a signature.
         */
        public SyveRioCardUpload getUpload(String fileSignature) { return null; }
        /**
         * Counts calls; the credential test expects none.
         */
        public boolean addUpload(SyveRioCardUpload upload) { added++; return true; }
        public void updateUpload(SyveRioCardUpload upload) { }

        /**
         * Returns the version the card reports.
         */
        public String getFirmwareVersion(String macAddress, String currentVersion) { return currentVersion; }
        public FirmwareInfo getFirmware(String macAddress) { return null; }
        public DataOutputStream getOutputStream() { return null; }
        public void onFirmwareDownloadComplete(String macAddress) { }
    }
}
