/*
 * Provides one shared S3 client and one transfer utility, each created on first use and kept in a
 * static field. It also has helpers for transfer screens: formatting byte sizes, copying a content
 * Uri into a private file, and filling a map with a transfer's progress. getTransferUtility builds
 * on getS3Client, so both use the same client configuration.
 */
package net.nornevo.reader.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import net.nornevo.reader.config.ApiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

public class S3Helper {

    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    /**
     * A new credentials object is built on each call, and getS3Client uses it only when it first
     * creates the client.
     */
    private static BasicAWSCredentials credentials() {
        return new BasicAWSCredentials(com.android.volley.toolbox.f.g("9a96682a071a48f854daeb9f7ec969ab369ff433a9d80b82"),
                com.android.volley.toolbox.f.g("7ff31e89982c6938082177a3477753cdd0f80109d3704cdd7d111e0f4ec820656b43b5374161fdd77ef4b02b7494d7d9"));
    }

    /**
     * The client is built once with HTTPS, no retries, a 60-second socket timeout and the
     * CN_NORTH_1 region. Later calls return it unchanged, whatever context is passed.
     */
    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setProtocol(Protocol.HTTPS);
            clientConfiguration.setMaxErrorRetry(0);
            clientConfiguration.setSocketTimeout(60000);
            s3Client = new AmazonS3Client(credentials(), clientConfiguration);
            Region r = Region.getRegion(Regions.CN_NORTH_1);
            s3Client.setRegion(r);
            // When a custom endpoint is configured it replaces the regional one, and path-style
            // access puts the bucket in the URL path instead of the host name.
            if (ApiConfig.s3Endpoint != null) {
                s3Client.setEndpoint(ApiConfig.s3Endpoint);
                s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            }
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            // The application context is used, so the cached utility does not hold on to an
            // Activity.
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return transferUtility;
    }

    /**
     * 格式化字节
     */
    public static String formatBytes(long bytes) {
        // Byte转换为KB或者MB
        String[] equalTo = {"KB", "MB", "GB", "TB"};
        // Each step divides by 1024 and stops at the first unit whose value is under 512. For
        // example, 614400 bytes is 600 KB, which is too big, so it moves on and gives "0.59 MB";
        // 1000 bytes gives "0.98 KB".
        double size = bytes;
        for (int i = 0; i < equalTo.length; i++) {
            size = size / 1024;
            if (size < 512) {
                return String.format("%.2f", size) + " " + equalTo[i];
            }
        }
        // Reached only when even the TB value is 512 or more.
        return "";
    }

    /**
     * 由Uri得到File
     */
    public static File copyUriToFile(Context context, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        InputStream inputStream = resolver.openInputStream(uri);
        // Each call writes a new file with a random UUID name into the app-private directory, and
        // this method never deletes it.
        File directory = context.getDir("SampleImagesDir", Context.MODE_PRIVATE);
        String fileName = UUID.randomUUID().toString();
        File tmpFile = new File(directory, fileName);
        tmpFile.createNewFile();

        // The nested finally blocks close the output before the input, and both are closed even
        // when a read or write throws; the exception then passes to the caller.
        try {
            FileOutputStream outputStream = new FileOutputStream(tmpFile);
            try {
                int read = 0;
                byte[] bytes = new byte[2046];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } finally {
            inputStream.close();
        }
        return tmpFile;

    }

    /**
     * Fills in the map with information
     */
    public static void putTransferInfo(Map<String, Object> map, TransferObserver observer,
                                       boolean checked) {
        // The percentage is computed in double and then cut to an int, so 250 of 1000 bytes gives
        // 25. The same value is stored both as an int and as text with a percent sign.
        int percentage = (int) (observer.getBytesTransferred() * 100.0 / observer.getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", checked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", percentage);
        map.put("bytes", formatBytes(observer.getBytesTransferred()) + "/" + formatBytes(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", percentage + "%");
    }

}
