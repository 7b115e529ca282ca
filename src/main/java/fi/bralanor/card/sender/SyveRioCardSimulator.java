package fi.bralanor.card.sender;

import fi.bralanor.api.util.SyveRioBufferedInputStream;
import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.commons.SyveRioDigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to upload photos and videos to the SyveRioCardReceiver. For quick and easy testing,
 * run the {@link SyveRioCardSimulator#main(String[]) main} method, which requires the 
 * following parameters:
 * 
 * <ol>
 *  <li>baseurl: The base url to where the SyveRioCardReceiver is listening</li>
 *  <li>path: Full path to the photo or video you wish to send, including the file name and extension</li>
 *  <li>mac: Mac address of the SyveRio card</li>
 *  <li>key: Upload key associated with the SyveRio card</li>
 *  <li>transfermode: Transfer mode for the upload</li>
 * </ol>
 *
 * To use this class from within a program, call the
 * {@link fi.bralanor.card.sender.SyveRioCardSimulator#upload(String, String, String, String, int) upload}
 * method.
 *
 * If you want logging from the SyveRioCardSimulator, drop an log4j.xml file in the same directory
 * as eye-fi-card.jar and configure accordingly.
 */
public class SyveRioCardSimulator {

    private static final String BASEURL = "baseurl";

    private static final String PATH = "path";

    private static final String MAC = "mac";

    private static final String KEY = "key";

    private static final String HELP = "help";

    private static final String TRANSFER_MODE = "transfermode";

    private static Logger logger = LoggerFactory.getLogger(SyveRioCardSimulator.class);

    /**
     * Uploads the media given by the command line parameters and logs the result.
     *
     * @param args  Parameters in the form name=value. If 'help' is given, usage directions are printed instead.
     */
    public static void main(String[] args) {
        // Keys are lowercased, so "baseUrl=..." and "baseurl=..." both match BASEURL. A repeated
        // key keeps its last value.
        Map<String, String> parameters = digestParameters(args);
        if (!parameters.containsKey(HELP)) {
            String transferMode = parameters.get(TRANSFER_MODE);
            if (transferMode == null) {
                throw new IllegalArgumentException("Specify a transfermode parameter. For example, a transfermode of 4 will ensure that the media is sent to *just* a local destination.");
            } else {
                // A transfermode given without a value arrives as "", and parseInt then throws
                // NumberFormatException.
                SyveRioCardUpload upload = SyveRioCardSimulator.upload(parameters.get(PATH), parameters.get(MAC), parameters.get(KEY), parameters.get(BASEURL), Integer.parseInt(transferMode));
                // Success is logged only when all three conditions hold. Otherwise the returned
                // state counts as a failure.
                if (upload.isComplete() && !upload.isInProgress() && upload.getPercent() == 100) {
                    logger.debug("SyveRioCardSimulator Successfully uploaded " + upload.getFileName());
                }
                else {
                    logger.debug("SyveRioCardSimulator Failed to upload file.");
                }
            }
        } else {
            printOutHelpDirections();
        }
    }

    /**
     * Upload a photo or video using the SyveRio protocol, but without writing to an SD Card.
     *
     * @param path          The path to the photo or video. This includes the file name and extension.
     * @param mac           The MAC address associated with the SyveRio device doing the upload
     * @param key           The key associated with the MAC address
     * @param baseUrl       Base url where the SyveRioCardReceiver is listening.
     * @param transferMode  The transfer mode for the upload; used as both the flags and the queued
     *                      destinations of the upload.
     */
    public static SyveRioCardUpload upload(String path, String mac, String key, String baseUrl, int transferMode) {
        validateParameters(path, mac, key, baseUrl, transferMode);

        SyveRioCardUpload upload = setupUpload(path, mac, transferMode);
        SyveRioCardSender sender = new SyveRioCardSender();
        int flags = 0;
        FileInputStream fin = null;

        File file = new File(upload.getPath());
        String tarFileName = upload.getFileName() + ".tar";
        // The signature uses the file name without its extension; a name with no dot is used whole.
        int dotIndex = upload.getFileName().lastIndexOf(".");
        String baseName = dotIndex < 0 ? upload.getFileName() : upload.getFileName().substring(0, dotIndex);
        String signature = SyveRioDigestUtils.md5Hex(baseName + file.lastModified() + file.length());
        upload.setSignature(signature);
        upload.setFileSize((int) file.length());
        sender.setBaseUrl(baseUrl);
        sender.setUploadKey(key);
        sender.setMac(upload.getMac());
        // A size of -1 falls back to the file's length. With sz = 1000 the tar size is 512 + 1024
        // + 1024 = 2560 bytes.
        long sz = file.length();
        if (sz == -1) {
            sz = file.length();
        }
        // tar header, content padded to 512-byte blocks, and two trailing 512-byte blocks
        long tarFileSize = 512 + ((((sz + 511)) & (~511))) + (1024);

        SyveRioBufferedInputStream ebis = null;
        try {
            // If the session cannot be started, nothing is sent and the upload comes back with
            // complete false and percent 0.
            if (sender.startSession(false)) {
                SyveRioCardSender.PhotoInfo photoInfo = sender.photoStatus(upload.getFileName(), signature, tarFileSize, upload.getFlags());
                // A missing reply or a missing id means the server will not take the file. The
                // upload is returned incomplete.
                if ((photoInfo == null) || (photoInfo.id == null)) {
                    if ((photoInfo != null) && ((photoInfo.text != null) && (photoInfo.value != null))) {
                        logger.error("SyveRioCardSimulator PhotoStatus failure {} {}", photoInfo.value, photoInfo.text);
                    } else {
                        logger.error("SyveRioCardSimulator PhotoStatus failure");
                    }
                } else {
                    int serverFileId = photoInfo.id;
                    // This marks the upload complete but does not skip the transfer below.
                    if (photoInfo.offset >= tarFileSize) {
                        upload.setComplete(true);
                    }

                    file = new File(upload.getPath());
                    try {
                        fin = new FileInputStream(file);
                        ebis = new SyveRioBufferedInputStream(file, fin, 64 * 1024);
                        ebis.setAgentMode(true);
                        ebis.setFileName(upload.getFileName());
                        ebis.setUpsync(true);
                        // Resumes at the server's offset and reads no further than the end of the
                        // tar, so only the remaining bytes are sent.
                        ebis.setPosition(photoInfo.offset);
                        ebis.setMaxReadLength((int) (tarFileSize - photoInfo.offset));
                        // The percentage reflects what the server already holds. For example,
                        // offset 1280 of 2560 gives 50.
                        upload.setPercent((int) calcPercentComplete((int) tarFileSize, photoInfo.offset));
                        // The flags sent here are always 0, while photoStatus above received
                        // upload.getFlags().
                        String rc = sender.uploadPhoto(ebis, serverFileId, tarFileName, tarFileSize, signature, flags);
                        // Only the literal "true" counts as success. Any other reply leaves
                        // complete, percent and inProgress as they were.
                        if ("true".equals(sender.parseUploadResponse(rc))) {
                            upload.setComplete(true);
                            upload.setPercent(100);
                            upload.setInProgress(false);
                        }
                    } catch (FileNotFoundException e) {
                        logger.error("upload FileNotFoundException", e);
                    } catch (NoSuchAlgorithmException e) {
                        logger.error("upload NoSuchAlgorithmException", e);
                    }
                }
            }
        } finally {
            // The buffered stream is closed before the file stream. A failure to close fin is
            // logged rather than thrown.
            if (ebis != null) {
                ebis.close();
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    logger.error("upload FileNotFoundException", e);
                }
            }
        }
        return upload;
    }

    /**
     * Rejects only null strings and a zero transfer mode. Empty strings such as "path=" from the
     * command line pass through.
     */
    private static void validateParameters(String path, String mac, String key, String baseUrl, int transferMode) throws IllegalArgumentException {
        if (path == null) {
            throw new IllegalArgumentException("Specify a path to a valid photo or video.");
        } else if (mac == null) {
            throw new IllegalArgumentException("Specify a mac for the upload.");
        } else if (key == null) {
            throw new IllegalArgumentException("Specify an upload key for the upload.");
        } else if (baseUrl == null) {
            throw new IllegalArgumentException("Specify a baseUrl parameter for the upload. The baseUrl should point at the host where the SyveRioCardReceiver is listening.");
        } else if (transferMode == 0) {
            throw new IllegalArgumentException("Specify a transferMode parameter for the upload.");
        }
    }

    private static SyveRioCardUpload setupUpload(String path, String mac, int transferMode) {
        SyveRioCardUpload upload = new SyveRioCardUpload();
        // The file name is the text after the last separator. With no separator, lastIndexOf gives
        // -1 and the whole path is used.
        String fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
        upload.setPath(path);

        upload.setMac(mac);
        upload.setFileName(fileName);
        upload.setComplete(false);
        upload.setPercent(0);

        // One value serves as both the flags and the queued destinations.
        upload.setFlags(transferMode);
        upload.setQueuedDestinations(transferMode);
        return upload;
    }

    /**
     * In upload, filesize is at least 1536 (header plus trailer), so the division never sees zero.
     */
    private static double calcPercentComplete(long filesize, long bytesReceived) {
        return ((((double) bytesReceived * 100) / (double) filesize));
    }


    private static Map<String, String> digestParameters(String[] args) {
        Map<String, String> parameters = new HashMap<String, String>();

        int l = args.length;
        for (int i = 0; i < l; i++) {
            // The value is kept only for exactly one "="; "a=b=c" and "a" both store "". split
            // never yields a null first element.
            String[] arg = args[i].split("=");
            if (arg[0] != null) {
                String value = "";
                if (arg.length == 2) {
                    value = arg[1];
                }
                parameters.put(arg[0].toLowerCase(Locale.US), value);
            }
        }

        return parameters;
    }

    private static void printOutHelpDirections() {
        StringBuilder paramsBuilder = new StringBuilder();
        StringBuilder classPathBuilder = new StringBuilder();

        // println adds its own line break, so this prints two blank lines.
        System.out.println("\n");
        System.out.println("USAGE (This assumes that you are executing this command from the directory in which you found eye-fi-card.jar)");
        classPathBuilder.append("java -classpath eye-fi-card.jar:");

        classPathBuilder.append("libs/compile/slf4j/slf4j-api-1.6.1.jar:");
        classPathBuilder.append("libs/compile/slf4j/slf4j-log4j12-1.6.1.jar:");
        classPathBuilder.append("libs/compile/commons-logging/commons-logging-1.1.1.jar:");
        classPathBuilder.append("libs/compile/eye-fi-api/eye-fi-api.jar:");
        classPathBuilder.append("libs/compile/eye-fi-commons/eye-fi-commons.jar:");
        classPathBuilder.append("libs/compile/commons-http-client/httpclient-4.1.1.jar:");
        classPathBuilder.append("libs/compile/commons-http-client/httpcore-4.1.jar:");
        classPathBuilder.append("libs/compile/commons-http-client/httpmime-4.1.1.jar:");
        classPathBuilder.append("libs/compile/xpp/xpp3-1.1.4.jar:");
        classPathBuilder.append("libs/test/apache-log4j/log4j-1.2.16.jar:. ");

        paramsBuilder.append("SyveRioCardSimulator ");

        paramsBuilder.append("path=<path_to_the_media_you_want_to_upload> ");
        paramsBuilder.append("baseUrl=<address_where_the_syverio_card_receiver_is_listening> ");
        paramsBuilder.append("mac=<mac_address_of_the_device_to_associate_with_the_upload> ");
        paramsBuilder.append("key=<agent_key_associated_with_the_mac> ");
        paramsBuilder.append("transfermode=<transfer_mode_for_the_upload>");

        System.out.println(classPathBuilder.toString() + paramsBuilder.toString());

        System.out.println("\n");
        System.out.println("If you want logging from the SyveRioCardSimulator, drop an log4j.xml file in the same directory as eye-fi-card.jar and configure accordingly.");
        System.out.println("\n");
    }
}
