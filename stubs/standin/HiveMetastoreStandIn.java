/*
 * STAND-IN for a Hive metastore service: Hive's own metastore server (HiveMetaStore, Hive 2.3) in
 * this process, over an embedded Derby database and a warehouse in a local folder.
 *
 * Usage: HiveMetastoreStandIn PORT DIR; runs until killed. Point a HIVE catalog at
 * thrift://localhost:PORT.
 */
package standin;

import java.io.File;
import java.net.Socket;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.txn.TxnDbUtil;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Starts Hive's metastore server on a daemon thread over an embedded Derby database and a local
 * warehouse folder, with the schema created on first use and schema verification off, and waits
 * until its port accepts connections; main then keeps the process alive.
 */
public class HiveMetastoreStandIn {
    /** Starts the metastore on its own thread and returns once the port accepts connections. */
    public static void start(int port, File dir) throws Exception {
        String path = dir.getAbsolutePath();
        System.setProperty("derby.stream.error.file", path + "/derby.log");
        Logger.getLogger("org.apache.hadoop.hive.metastore.txn").setLevel(Level.WARN);
        HiveConf conf = new HiveConf();
        conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + path + "/metastore_db;create=true");
        conf.set("datanucleus.schema.autoCreateAll", "true");
        conf.set("hive.metastore.schema.verification", "false");
        conf.set("hive.metastore.warehouse.dir", "file:" + path + "/warehouse");
        conf.set("hive.metastore.expression.proxy", "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
        conf.set("datanucleus.connectionPoolingType", "NONE");
        conf.set("hive.metastore.try.direct.sql", "false");
        conf.set("hive.metastore.disallow.incompatible.col.type.changes", "false");
        // The lock tables that the commits of Iceberg's HiveCatalog take.
        TxnDbUtil.prepDb(conf);
        Thread server = new Thread(() -> {
            try {
                HiveMetaStore.startMetaStore(port, ShimLoader.getHadoopThriftAuthBridge(), conf);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, "hive-metastore");
        server.setDaemon(true);
        server.start();
        while (true) {
            try (Socket ignored = new Socket("localhost", port)) {
                return;
            } catch (java.io.IOException notYet) {
                if (!server.isAlive()) {
                    throw new IllegalStateException("the metastore did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Hive metastore ready at thrift://localhost:" + args[0]);
        Thread.currentThread().join();
    }
}
