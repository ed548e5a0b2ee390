package com.mirozo.ketl.example;

import java.io.File;
import java.nio.file.Files;

import org.apache.activemq.broker.BrokerService;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;

import com.mirozo.ketl.plugins.mqwriter.FTPServer;

/** Loads and runs steps as the example host does, with the services the tests share. */
class Steps {
	static final String READER = "../../001_mqreader";
	static final String WRITER = "../../002_mqwriter";
	static final String CDC = "../../004_oraclecdcoutput";
	/**
	 * Used both by the broker's connector and by the Port tag that mq writes, so the steps reach
	 * the broker that startBroker opened.
	 */
	static final int MQ_PORT = 61626;
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/ketl";

	private static BrokerService broker;
	private static boolean ftpStarted;

	static synchronized void startBroker() throws Exception {
		if (broker == null) {
			broker = new BrokerService();
			// The broker keeps messages in memory only and registers no JMX beans, so nothing
			// outlives the JVM.
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.addConnector("tcp://127.0.0.1:" + MQ_PORT);
			broker.start();
			// Blocks until the connector accepts clients, so a step started right after this call
			// can connect.
			broker.waitUntilStarted();
		}
	}

	/** The project's own FTP server on 127.0.0.1:12345, started through its main. */
	static synchronized void startFtpServer() {
		if (!ftpStarted) {
			FTPServer.main(new String[0]);
			// Set only after main returns, so if main throws, the next call tries again.
			ftpStarted = true;
		}
	}

	/** A transformation of one step with the given settings, after the given connections. */
	static TransMeta load(String plugin, String connections, String settings, String csv) throws Exception {
		File trans = File.createTempFile("trans", ".xml");
		Files.writeString(trans.toPath(),
				"<transformation>" + connections + "<step><name>step</name>" + settings + "</step></transformation>");
		File rows = null;
		if (csv != null) {
			rows = File.createTempFile("rows", ".csv");
			Files.writeString(rows.toPath(), csv);
		}
		// The rows path is null when no CSV was given.
		return Example.load(plugin, trans.getPath(), rows == null ? null : rows.getPath());
	}

	static Trans run(TransMeta transMeta) throws Exception {
		Trans trans = new Trans(transMeta);
		trans.execute();
		return trans;
	}

	/** Tags from name, value pairs. */
	static String tags(String... nameValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append("<").append(nameValues[i]).append(">").append(nameValues[i + 1]).append("</")
					.append(nameValues[i]).append(">");
		return sb.toString();
	}

	static String mq(String subject, int messageType, int confirm, int timeout, String filePath) {
		// FtpPort 12345 and the admin login must match the server that startFtpServer starts.
		return tags("IP", "127.0.0.1", "Port", "" + MQ_PORT, "FtpIP", "127.0.0.1", "FtpPort", "12345", "FtpUsername",
				"admin", "FtpPassword", "admin", "Subject", subject, "Timeout", "" + timeout, "MqType", "ActiveMQ",
				"Confirm", "" + confirm, "messageType", "" + messageType, "filePath", filePath);
	}

	static TransMeta reader(String subject, int messageType, int confirm, int timeout, String filePath)
			throws Exception {
		// The subscriber name is derived from the subject, so subject "orders" gives
		// SubscriberName sub-orders.
		return load(READER, "", mq(subject, messageType, confirm, timeout, filePath)
				+ tags("SubscriberName", "sub-" + subject), null);
	}

	static TransMeta writer(String subject, int messageType, int confirm, int nodes, int timeout, String filePath,
			String csv) throws Exception {
		return load(WRITER, "", mq(subject, messageType, confirm, timeout, filePath) + tags("Jiedian", "" + nodes),
				csv);
	}

	static String connection(String name, String type, String extra) {
		// Always points at the local ketl PostgreSQL database. extra is placed inside the
		// connection element, for example a url or session_parameters tag.
		return "<connection>" + tags("name", name, "type", type, "server", "127.0.0.1", "port", "5432", "database",
				"ketl", "username", "postgres", "password", "postgres") + extra + "</connection>";
	}
}
