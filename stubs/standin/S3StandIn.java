/*
 * STAND-IN for Amazon S3: S3Proxy over a local folder (jclouds' filesystem store),
 * with one bucket and one access key pair that requests must be signed with.
 *
 * Usage: S3StandIn PORT DIR BUCKET ACCESS_KEY SECRET_KEY; runs until killed. Point a client at
 * http://localhost:PORT with path-style access (the Iceberg config's endpoint_url does both).
 */
package standin;

import java.net.URI;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Runs S3Proxy over a jclouds filesystem store with one bucket, accepting V2 or V4 signatures from
 * one key pair, and returns once it reports STARTED.
 */
public class S3StandIn {
    public static S3Proxy start(int port, String dir, String bucket, String accessKey, String secretKey) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", dir);
        BlobStore store = ContextBuilder.newBuilder("filesystem").overrides(properties)
                .build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, bucket);
        S3Proxy proxy = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://localhost:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, accessKey, secretKey).build();
        proxy.start();
        while (!proxy.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
        return proxy;
    }

    public static void main(String[] args) throws Exception {
        S3Proxy proxy = start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("S3 ready at http://localhost:" + proxy.getPort() + ", bucket " + args[2]);
        Thread.currentThread().join();
    }
}
