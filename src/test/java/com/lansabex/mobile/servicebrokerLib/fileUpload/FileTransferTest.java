/*
 * Tests uploads and downloads through FileUploadManager and FileDownloadManager, which hand out
 * one lib per request id and report through FileUploadResponseEvent. upload() and download()
 * register a lib under a random UUID, start the transfer and wait for the final event. This lets a
 * round trip compare the bytes of the original and of the copy. The other tests cover the
 * registration checks, the local file checks, cancel and error notifications, a timeout and a
 * download of an unknown id, each tied to its result code.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

import android.content.Intent;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerLib;
import com.samsung.smc.SMCApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import sbserver.ServiceBrokerServer;
import testsupport.Servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** File upload with progress, and the same file downloaded back. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private ServiceBrokerServer server;
    /**
     * App files directory; every test file and download target is placed here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = Servers.fresh();
        new ServiceBrokerLib(event -> { });
        dir = SMCApplication.getAppContext().getFilesDir();
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The size also seeds the Random, so two files of the same size hold the same bytes.
        new Random(size).nextBytes(data);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private Intent transfer(String id) {
        // Extras shared by uploads and downloads. The request id is repeated inside the intent,
        // and callers add fileName, fileId, encryption or limits.
        return new Intent().putExtra("requestId", id).putExtra("ipAddress", "127.0.0.1")
                .putExtra("portNumber", String.valueOf(Servers.SEMP_PORT)).putExtra("userId", "admin")
                .putExtra("dataType", "json");
    }

    private static FileUploadResponseEvent await(AtomicReference<FileUploadResponseEvent> result) {
        Servers.waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Returns the result data of a successful upload, which is the server's JSON reply. progress
     * collects every percentage the progress callback reports, in order.
     */
    private String upload(File file, boolean encrypted, List<Integer> progress) {
        AtomicReference<FileUploadResponseEvent> result = new AtomicReference<>();
        String id = UUID.randomUUID().toString();
        FileUploadLib lib = FileUploadManager.getInstance().getFileUploadLib(id, result::set);
        lib.setUpdateProgress(event -> progress.add(event.getProgress()));
        lib.fileUploadRequest(transfer(id).putExtra("fileName", "file://" + file.getPath())
                .putExtra("fileDescription", "menu photo").putExtra("paramEncrypted", encrypted));
        FileUploadResponseEvent event = await(result);
        // The result data is used as the assertion message, so a failed upload shows the server's
        // text.
        assertEquals(event.getResultData(), 0, event.getResultCode());
        assertEquals(id, event.getRequestId());
        return event.getResultData();
    }

    private FileUploadResponseEvent download(String fileId, File target, boolean encrypted) {
        AtomicReference<FileUploadResponseEvent> result = new AtomicReference<>();
        String id = UUID.randomUUID().toString();
        FileDownloadLib lib = FileDownloadManager.getInstance().getFileDownloadLib(id, result::set);
        Intent intent = transfer(id).putExtra("fileName", target.getPath()).putExtra("paramEncrypted", encrypted);
        // A null fileId leaves the extra out entirely, which is the -122 case.
        if (fileId != null) {
            intent.putExtra("fileId", fileId);
        }
        lib.fileDownloadRequest(intent);
        return await(result);
    }

    @Test
    public void uploadReportsProgressAndTheFileComesBackByDownload() throws Exception {
        File original = file("photo.jpg", 5000);
        List<Integer> progress = new ArrayList<>();
        JSONObject reply = new JSONObject(upload(original, false, progress));
        assertEquals("photo.jpg", reply.getString("fileName"));
        // Progress must start at 0 and end at 100, with more than three reports for 5000 bytes, so
        // updates are also sent between the two ends.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 3);

        File copy = new File(dir, "copy.jpg");
        FileUploadResponseEvent done = download(reply.getString("fileId"), copy, false);
        assertEquals(done.getResultData(), 0, done.getResultCode());
        // The copy written by the download must match the original byte for byte.
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void encryptedUploadAndDownloadGiveTheSameBytes() throws Exception {
        File original = file("secret.pdf", 3000);
        JSONObject reply = new JSONObject(upload(original, true, new ArrayList<>()));
        // The server reports the original size, 3000, even though the body was sent encrypted.
        assertEquals(3000, reply.getInt("fileSize"));
        File copy = new File(dir, "secret-copy.pdf");
        assertEquals(0, download(reply.getString("fileId"), copy, true).getResultCode());
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void uploadChecksGiveTheirCodes() throws Exception {
        List<FileUploadResponseEvent> events = new ArrayList<>();
        // A null request id is refused at once: the -106 event reaches the listener before
        // getFileUploadLib returns, so events.get(0) can be read without waiting.
        FileUploadManager.getInstance().getFileUploadLib(null, events::add);
        assertEquals(-106, events.get(0).getResultCode());
        FileUploadManager.getInstance().getFileUploadLib("twice", events::add);
        // Registering the same id twice gives -105 on the second call only; the first registration
        // sends no event.
        FileUploadManager.getInstance().getFileUploadLib("twice", events::add);
        assertEquals(-105, events.get(1).getResultCode());

        AtomicReference<FileUploadResponseEvent> missing = new AtomicReference<>();
        FileUploadManager.getInstance().getFileUploadLib("missing", missing::set)
                .fileUploadRequest(transfer("missing").putExtra("fileName", new File(dir, "none.jpg").getPath()));
        assertEquals(-120, await(missing).getResultCode());

        AtomicReference<FileUploadResponseEvent> big = new AtomicReference<>();
        FileUploadManager.getInstance().getFileUploadLib("big", big::set)
                .fileUploadRequest(transfer("big").putExtra("fileName", file("big.bin", 2048).getPath())
                        .putExtra("fileTransferMaxSize", "0"));
        assertEquals(-121, await(big).getResultCode());
    }

    @Test
    public void cancelledUploadGivesMinus130() throws Exception {
        AtomicReference<FileUploadResponseEvent> result = new AtomicReference<>();
        FileUploadManager.getInstance().getFileUploadLib("cancel-me", result::set)
                .fileUploadRequest(transfer("cancel-me").putExtra("fileName", file("large.bin", 400000).getPath()));
        // notifyEvent returns the -130 event itself, and the listener also receives -130. The id
        // is then released, so a second cancel finds nothing and returns -1.
        FileUploadResponseEvent notified = FileUploadManager.getInstance().notifyEvent("cancel-me", FileUploadManager.EVENT_CANCEL);
        assertEquals(-130, notified.getResultCode());
        assertEquals(-130, await(result).getResultCode());
        assertEquals(-1, FileUploadManager.getInstance().notifyEvent("cancel-me", FileUploadManager.EVENT_CANCEL).getResultCode());
    }

    @Test
    public void notifiedErrorIsNoSuccessAndFreesTheId() {
        List<FileUploadResponseEvent> events = new ArrayList<>();
        FileUploadManager.getInstance().getFileUploadLib("failed-up", events::add);
        // EVENT_ERROR answers with -109 and releases the id, so registering the id again raises no
        // -105. The events list staying empty shows that no listener was called at any step.
        assertEquals(-109, FileUploadManager.getInstance().notifyEvent("failed-up", FileUploadManager.EVENT_ERROR).getResultCode());
        FileUploadManager.getInstance().getFileUploadLib("failed-up", events::add);
        FileDownloadManager.getInstance().getFileDownloadLib("failed-down", events::add);
        assertEquals(-109, FileDownloadManager.getInstance().notifyEvent("failed-down", FileDownloadManager.EVENT_ERROR).getResultCode());
        FileDownloadManager.getInstance().getFileDownloadLib("failed-down", events::add);
        assertTrue(events.isEmpty());
    }

    @Test
    public void downloadFromAServerThatNeverAnswersTimesOut() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            AtomicReference<FileUploadResponseEvent> result = new AtomicReference<>();
            FileDownloadManager.getInstance().getFileDownloadLib("slow", result::set).fileDownloadRequest(transfer("slow")
                    .putExtra("portNumber", String.valueOf(silent.getLocalPort())).putExtra("fileId", "f1")
                    .putExtra("fileName", new File(dir, "slow.bin").getPath()).putExtra("timeoutInterval", 300));
            assertEquals(-107, await(result).getResultCode());
        }
    }

    @Test
    public void downloadWithoutFileIdOrOfAnUnknownFileFails() {
        // A download without fileId is refused with -122.
        assertEquals(-122, download(null, new File(dir, "x.bin"), false).getResultCode());
        FileUploadResponseEvent unknown = download("nothing-here", new File(dir, "y.bin"), false);
        // An unknown file id gets the server's code 20, and no target file is left behind.
        assertEquals(20, unknown.getResultCode());
        assertTrue(!new File(dir, "y.bin").exists());
    }
}
