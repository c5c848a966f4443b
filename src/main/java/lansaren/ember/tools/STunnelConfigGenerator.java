/*
 * Builds an stunnel configuration file by copying a template file and appending one service
 * section per gateway client from the client database. Each section is named by the client's
 * SenderCompId, accepts on the client's port plus an offset and forwards to that port on
 * 127.0.0.1. The template and output paths are the first two program arguments.
 */
package lansaren.ember.tools;

import com.typesafe.config.Config;

import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.util.io.IOUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class STunnelConfigGenerator {

    /**
     * The offset comes from the ssl.port.offset system property and defaults to 10000.
     */
    private static final int    PORT_OFFSET = Integer.parseInt(System.getProperty("ssl.port.offset", "10000"));

    public static void main(String[] args) throws Exception {

        String templateFileName = args[0];
        String outputFileName = args[1];

        File templateFile = new File(templateFileName);
        if (!templateFile.exists()) {
            throw new Exception("Template config file doesn't exist: \"" + templateFileName + '"');
        }

        File outputFile = new File(outputFileName);
        // An existing output file is overwritten, so it only needs to be writable.
        if (outputFile.exists() && !outputFile.canWrite()) {
            throw new Exception("Can't write into: \"" + outputFileName + '"');
        }

        Config config = EmberConfig.load();
        GatewayClientDatabase clientDB = EmberAppHelper.createGatewayClientDatabase(config);
        generateConfigFile(templateFile, clientDB, outputFile);
    }

    private static void generateConfigFile(File templateFile, GatewayClientDatabase clientDB, File outputFile)
            throws IOException, InterruptedException {

        String header = IOUtil.readTextFile(templateFile);
        String sessions = buildSessions(clientDB);

        try (FileWriter writer = new FileWriter(outputFile)) {
            writer.write(header);
            writer.write("\n");
            writer.write(sessions);
        }
    }

    private static String buildSessions(GatewayClientDatabase clientDB) {
        StringBuilder sessions = new StringBuilder(8192);

        clientDB.iterate(clientInfo -> {
            int port = clientInfo.getPort();
            sessions.append("\n[").append(clientInfo.getSenderCompId()).append("]\n");
            sessions.append("accept = ").append(port + PORT_OFFSET).append('\n');
            sessions.append("connect = 127.0.0.1:").append(port).append('\n');
        });

        return sessions.toString();
    }
}
