/*
 * STAND-IN for an HDFS cluster: a real HDFS from Hadoop's mini cluster (hadoop-minicluster), one
 * name node and one data node on a local port.
 *
 * Usage: MiniHdfs [PORT [DIR]] (defaults 9000 and target/minihdfs); runs until killed.
 */
package standin;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Runs Hadoop's mini HDFS cluster, one name node and one data node, under the given folder.
 */
public class MiniHdfs {
    public static MiniDFSCluster start(int port, File dir) throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dir.getAbsolutePath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
        cluster.waitActive();
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        File dir = new File(args.length > 1 ? args[1] : "target/minihdfs");
        MiniDFSCluster cluster = start(port, dir);
        System.out.println("HDFS ready at " + cluster.getURI());
        Thread.currentThread().join();
    }
}
