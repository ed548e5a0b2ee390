/*
 * Holds the settings of a message-queue reading step: broker address and port, FTP connection
 * details, subject, queue type, timeout, subscriber name, confirm flag, message type and file
 * path. It moves them between its fields, step XML (readData and getXML) and a repository (readRep
 * and saveRep). setDefault seeds a new step and clone copies the settings when a step is
 * duplicated. getStep, getStepData and getDialog give the framework the runtime step, its data
 * holder and its editing dialog. The queue type is stored as a name but handled as an index
 * through setMqType and getMqType.
 */
package com.mirozo.ketl.plugins.mqreader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.pentaho.di.compatibility.Row;
import org.pentaho.di.core.CheckResult;
import org.pentaho.di.core.CheckResultInterface;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.repository.ObjectId;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

public class MQReaderMeta extends BaseStepMeta implements StepMetaInterface {
	/**
	 * IP
	 */
	private String IP;
	/**
	 * Port
	 */
	private String port;
	/**
	 * FtpIP
	 */
	private String ftpIP;

	/**
	 * FtpPort
	 */
	private String ftpPort;
	/**
	 * FtpUsername
	 */
	private String ftpUsername;
	/**
	 * FtpPassword
	 */
	private String ftpPassword;
	/**
	 * Subject
	 */
	private String subject;
	/**
	 * 消息队列类型
	 */
	private String mqType;
	/**
	 * Timeout
	 */
	private int timeout;
	/**
	 * 订阅者名称
	 */
	private String subscriberName;
	/**
	 * 确认读取
	 */
	private int confirm;

	
	/**
	 * Queue type names by index, so index 0 is ActiveMQ and 1 is WebsphereMQ. setMqType stores the
	 * name at the index it is given and getMqType maps the name back, so the order here fixes the
	 * meaning of every index a caller passes.
	 */
	private final String[] mtype = {
			"ActiveMQ", "WebsphereMQ"};
	
	/**
	 * Defaults to 0. It is saved under the tag messageType in XML but under the key MessageType in
	 * a repository, so renaming either one breaks reading values already stored that way.
	 */
	private int messageType;
	
	/**
	 * Like messageType, it is saved as filePath in XML but as FilePath in a repository.
	 */
	private String filePath;

	public void setIP(String IP) {
		this.IP = IP;
	}

	public String getIP() {
		return IP;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	public String getFtpIP() {
		return ftpIP;
	}

	public void setFtpIP(String ftpIP) {
		this.ftpIP = ftpIP;
	}

	public String getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(String ftpPort) {
		this.ftpPort = ftpPort;
	}

	public String getFtpUsername() {
		return ftpUsername;
	}

	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSubject() {
		return subject;
	}

	/**
	 * Stores the name, not the index. An index outside 0..1 throws ArrayIndexOutOfBoundsException
	 * and leaves the previous name in place.
	 */
	public void setMqType(int index) {
		this.mqType = mtype[index];
	}

	/**
	 * Maps the stored name back to an index. Null gives 0, "ActiveMQ" gives 0 and "WebsphereMQ"
	 * gives 1; the match is case-sensitive. Any other text read from XML or a repository, for
	 * example "activemq", also falls through to 0.
	 */
	public int getMqType() {
		int type = 0;
						
		if (this.mqType == null) {
			type = 0;
		} else {
			if (this.mqType.equals("ActiveMQ")) {
				type = 0;
			}
			if (this.mqType.equals("WebsphereMQ")) {
				type = 1;
			}
		}
		return type;
	}

	public void setSubcriberName(String subscriberName) {
		this.subscriberName = subscriberName;
	}

	public String getSubcriberName() {
		return subscriberName;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setConfirm(int confirm) {
		this.confirm = confirm;
	}

	public int getConfirm() {
		return confirm;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getMessageType() {
		return messageType;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Raw-typed loadXML overload. Like the List/Map overload further down, it ignores databases
	 * and counters and only calls readData.
	 */
	public void loadXML(Node stepnode, ArrayList databases,
			Hashtable counters)
			throws KettleXMLException {
		readData(stepnode);
	}

	/**
	 * super.clone already produces a shallow copy, and the assignments below repeat it field by
	 * field. A new setting must be added here as well as in readData, getXML, readRep, saveRep and
	 * setDefault, or it will be lost on copy, save or reload.
	 */
	public Object clone() {
		MQReaderMeta retval = (MQReaderMeta) super.clone();

		retval.IP = IP;
		retval.port = port;
		retval.ftpIP = ftpIP;
		retval.ftpPort = ftpPort;
		retval.ftpUsername = ftpUsername;
		retval.ftpPassword = ftpPassword;
		retval.subject = subject;
		retval.timeout = timeout;
		retval.mqType = mqType;
		retval.subscriberName = subscriberName;
		retval.confirm = confirm;
		retval.messageType = messageType;
		retval.filePath = filePath;
		return retval;
	}

	/**
	 * Fields are filled in tag order. Timeout, Confirm and messageType go through
	 * Integer.parseInt, so a missing tag (null) or non-numeric text throws NumberFormatException.
	 * That exception is wrapped in KettleXMLException, leaving the fields before it updated and
	 * those after it unchanged. For example, a step XML without a Confirm tag keeps its new IP and
	 * timeout but its old messageType and filePath.
	 */
	private void readData(Node stepnode) throws KettleXMLException {
		try {
			IP = XMLHandler.getTagValue(stepnode, "IP");
			port = XMLHandler.getTagValue(stepnode, "Port");

			ftpIP = XMLHandler.getTagValue(stepnode, "FtpIP");
			ftpPort = XMLHandler.getTagValue(stepnode, "FtpPort");
			ftpUsername = XMLHandler.getTagValue(stepnode, "FtpUsername");
			ftpPassword = XMLHandler.getTagValue(stepnode, "FtpPassword");
			subject = XMLHandler.getTagValue(stepnode, "Subject");
			mqType = XMLHandler.getTagValue(stepnode,"MqType");
			timeout = Integer.parseInt(XMLHandler.getTagValue(stepnode, "Timeout"));
			subscriberName = XMLHandler.getTagValue(stepnode,"SubscriberName");
			confirm = Integer.parseInt(XMLHandler.getTagValue(stepnode, "Confirm"));
			messageType = Integer.parseInt(XMLHandler.getTagValue(stepnode, "messageType"));
			filePath = XMLHandler.getTagValue(stepnode, "filePath");
		} catch (Exception e) {
			e.printStackTrace();
			throw new KettleXMLException("Unable to load step info from XML", e);
		}

	}

	/**
	 * Writes one tag per field, each indented by six spaces. The tag names must match those
	 * readData looks for exactly, including the lower-case messageType and filePath, or a saved
	 * step cannot be reloaded.
	 */
	public String getXML() {
		StringBuffer retval = new StringBuffer(200);

		retval.append("      ").append(XMLHandler.addTagValue("IP", IP));
		retval.append("      ").append(XMLHandler.addTagValue("Port", port));
		retval.append("      ").append(XMLHandler.addTagValue("FtpIP", ftpIP));
		retval
				.append("      ")
				.append(XMLHandler.addTagValue("FtpPort", ftpPort));
		retval.append("      ").append(
				XMLHandler.addTagValue("FtpUsername", ftpUsername));
		retval.append("      ").append(
				XMLHandler.addTagValue("FtpPassword", ftpPassword));
		retval.append("      ")
				.append(XMLHandler.addTagValue("Subject", subject));
		retval.append("      ").append(XMLHandler.addTagValue("Timeout", timeout));
		retval.append("      ").append(XMLHandler.addTagValue("SubscriberName", subscriberName));
		retval.append("      ").append(XMLHandler.addTagValue("MqType", mqType));
		retval.append("      ").append(XMLHandler.addTagValue("Confirm", confirm));
		retval.append("      ").append(XMLHandler.addTagValue("messageType", messageType));
		retval.append("      ").append(XMLHandler.addTagValue("filePath", filePath));

		return retval.toString();
	}

	/**
	 * Port defaults to "61616", FTP port to "21" and timeout to 10, and mqType null reads back as
	 * index 0 through getMqType. ftpIP, ftpUsername and ftpPassword are not assigned here.
	 */
	public void setDefault() {
		IP = null;
		port = "61616";
		ftpPort = "21";
		subject = null;
		mqType = null;
		timeout = 10;
		subscriberName = null;
		confirm = 0;
		messageType = 0;
		filePath = null;
	}

	/**
	 * Repository integers come back as long and are narrowed to int with a cast. The keys must
	 * equal those saveRep writes, and differ in case from the XML tags for MessageType and
	 * FilePath.
	 */
	public void readRep(Repository rep, ObjectId idStep,
			List<DatabaseMeta> databases, Map<String, Counter> counters)
			throws KettleException {
		try {
			IP = rep.getStepAttributeString(idStep, "IP");
			port = rep.getStepAttributeString(idStep, "Port");

			ftpIP = rep.getStepAttributeString(idStep, "FtpIP");
			ftpPort = rep.getStepAttributeString(idStep, "FtpPort");
			ftpUsername = rep.getStepAttributeString(idStep, "FtpUsername");
			ftpPassword = rep.getStepAttributeString(idStep, "FtpPassword");
			subject = rep.getStepAttributeString(idStep, "Subject");
			timeout = (int) rep.getStepAttributeInteger(idStep, "Timeout");
			subscriberName = rep.getStepAttributeString(idStep,"SubscriberName");
			confirm = (int) rep.getStepAttributeInteger(idStep, "Confirm");
			messageType = (int) rep.getStepAttributeInteger(idStep, "MessageType");
			mqType = rep.getStepAttributeString(idStep, "MqType");
			filePath = rep.getStepAttributeString(idStep, "FilePath");
		} catch (Exception e) {
			e.printStackTrace();
			throw new KettleException(
					"Unexpected error reading step information from the repository",
					e);
		}

	}

	/**
	 * Each key here is the one readRep reads. The int settings use the numeric saveStepAttribute
	 * overload, matching getStepAttributeInteger on the way back.
	 */
	public void saveRep(Repository rep, ObjectId idTransformation,ObjectId idStep) throws KettleException {
		try {
			rep.saveStepAttribute(idTransformation, idStep, "IP", IP);
			rep.saveStepAttribute(idTransformation, idStep, "Port", port);

			rep.saveStepAttribute(idTransformation, idStep, "FtpIP", ftpIP);
			rep.saveStepAttribute(idTransformation, idStep, "FtpPort", ftpPort);

			rep.saveStepAttribute(idTransformation, idStep, "FtpUsername",
					ftpUsername);
			rep.saveStepAttribute(idTransformation, idStep, "FtpPassword",
					ftpPassword);

			rep.saveStepAttribute(idTransformation, idStep, "Subject", subject);
			rep.saveStepAttribute(idTransformation, idStep, "SubscriberName",subscriberName);
			rep.saveStepAttribute(idTransformation, idStep, "Timeout", timeout);
			rep.saveStepAttribute(idTransformation, idStep, "MessageType", messageType);
			rep.saveStepAttribute(idTransformation, idStep, "Confirm", confirm);
			rep.saveStepAttribute(idTransformation, idStep, "MqType",mqType);
			rep.saveStepAttribute(idTransformation, idStep, "FilePath",filePath);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KettleException(
					"Unable to save step information to the repository for id_step="
							+ idStep, e);
		}
	}

	/**
	 * Older check signature. It adds up to four remarks: whether a port is set, whether a previous
	 * step sends fields, whether subject names one of them, and whether any input steps exist.
	 */
	public void check(ArrayList remarks, StepMeta stepMeta, Row prev,
			String input[], String output[], Row info) {
		CheckResult cr;
		String error_message = ""; //$NON-NLS-1$

		// Const.isEmpty treats null and "" alike, so a blank port produces an error remark.
		if (Const.isEmpty(port)) {
			error_message = Messages
					.getString("MQReaderMeta.CheckResult.ResultFieldMissing"); //$NON-NLS-1$
			cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, error_message,
					stepMeta);
		} else {
			error_message = Messages
					.getString("MQReaderMeta.CheckResult.ResultFieldOK"); //$NON-NLS-1$
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK, error_message,
					stepMeta);
		}
		remarks.add(cr);

		// See if the previous step delivers fields to this step
		if (prev != null && prev.size() != 0) {
			cr = new CheckResult(CheckResult.TYPE_RESULT_OK, Messages
					.getString("MQReaderMeta.CheckResult.StepRecevingData", prev //$NON-NLS-1$
							.size()
							+ ""), stepMeta); //$NON-NLS-1$ //$NON-NLS-2$

			remarks.add(cr);

			boolean error_found = false;
			error_message = ""; //$NON-NLS-1$

			// subject is treated as the name of an incoming field. For example, with subject
			// "topic" and a previous row holding only "id", searchValueIndex is negative and the
			// error lists "topic".
			if (prev.searchValueIndex(subject) < 0) {
				error_message += "\t\t" + subject + Const.CR; //$NON-NLS-1$
				error_found = true;
			}
			if (error_found) {
				error_message = Messages.getString(
						"MQReaderMeta.CheckResult.FieldsFound", error_message); //$NON-NLS-1$

				cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,
						error_message, stepMeta);
				remarks.add(cr);
			} else {
				// Only reached when the field lookup succeeded; a null subject then yields a
				// warning instead of the all-fields-found remark.
				if (subject != null) {
					cr = new CheckResult(
							CheckResult.TYPE_RESULT_OK,
							Messages.getString("MQReaderMeta.CheckResult.AllFieldsFound"), stepMeta); //$NON-NLS-1$

					remarks.add(cr);
				} else {
					cr = new CheckResult(
							CheckResult.TYPE_RESULT_WARNING,
							Messages.getString("MQReaderMeta.CheckResult.NoFieldsEntered"), stepMeta); //$NON-NLS-1$

					remarks.add(cr);
				}
			}
		} else {
			cr = new CheckResult(
					CheckResult.TYPE_RESULT_WARNING,
					Messages.getString("MQReaderMeta.CheckResult.NotReceivingFields"), stepMeta); //$NON-NLS-1$

			remarks.add(cr);
		}

		// See if we have input streams leading to this step!
		if (input.length > 0) {
			cr = new CheckResult(
					CheckResult.TYPE_RESULT_OK,
					Messages.getString("MQReaderMeta.CheckResult.StepRecevingData2"), stepMeta); //$NON-NLS-1$ //$NON-NLS-2$
			remarks.add(cr);
		} else {
			cr = new CheckResult(
					CheckResult.TYPE_RESULT_ERROR,
					Messages.getString("MQReaderMeta.CheckResult.NoInputReceivedFromOtherSteps"), stepMeta); //$NON-NLS-1$
			remarks.add(cr);
		}

	}

	/**
	 * Creates the runtime MQReader for one copy of the step, passing this metadata's step entry,
	 * data holder, copy number and transformation objects.
	 */
	public StepInterface getStep(StepMeta stepMeta,
			StepDataInterface stepDataInterface, int cnr, TransMeta tr,
			Trans trans) {
		return new MQReader(stepMeta, stepDataInterface, cnr, tr, trans);
	}

	/**
	 * Each call returns a fresh MQReaderData, so step copies do not share runtime state.
	 */
	public StepDataInterface getStepData() {
		return new MQReaderData();
	}

	/**
	 * Returning false keeps the framework from offering error-row handling for this step.
	 */
	public boolean supportsErrorHandling() {
		return false;
	}

	public void check(List<CheckResultInterface> remarks, TransMeta transMeta,
			StepMeta stepinfo, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info) {
	}

	public StepDialogInterface getDialog(Shell shell,
			StepMetaInterface stepMetaInterface, TransMeta transMeta,
			String stepname) {
		return new MQReaderDialog(shell, stepMetaInterface, transMeta,
				stepname);
	}

	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {
		readData(stepnode);
	}
}
