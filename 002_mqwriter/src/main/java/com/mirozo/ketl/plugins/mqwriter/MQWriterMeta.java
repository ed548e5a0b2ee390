/*
 * Holds the settings of a Kettle transformation step that writes to a message queue: the broker IP
 * and port, FTP connection fields, a subject, the queue type, a timeout and several integer
 * options. The settings move through three paths. Step XML is written by getXML and read back by
 * readData through either loadXML overload. The repository is written by saveRep and read by
 * readRep. Callers such as the dialog use the getters and setters, and setDefault supplies
 * starting values. mqType is kept as a type name but handed to callers as an index into mtype.
 * getStep and getStepData build the runtime step and its per-instance data object.
 */
package com.mirozo.ketl.plugins.mqwriter;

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

// ============================================
// 插件入口类,它定义了界面,和数据之间的逻辑
//===========================================
public class MQWriterMeta extends BaseStepMeta implements StepMetaInterface
{
    //=== IP ===
    private String IP;
    
    //=== Port ===
    private String port;
    //ftp
    private String ftpIP;
    /**
     * FTP connection settings are kept and persisted as plain strings like the broker fields; of
     * these, setDefault sets only ftpPort (to "21").
     */
    private String ftpPort;
    private String ftpUsername;
    private String ftpPassword;

    //=== Subject ===
    private String subject;

    //=== MQ类型 ===
    private String mqType;
    /**
     * Index-to-name table behind setMqType and getMqType: 0 is "ActiveMQ" and 1 is "WebsphereMQ";
     * reordering it changes what every stored index means.
     */
    private final String[] mtype = new String[] {"ActiveMQ", "WebsphereMQ"};

    //=== TimeOut ===
    private int timeout;
    
    /**
     * confirm and jiedian are plain integers persisted under "Confirm" and "Jiedian", and
     * setDefault sets both to 0.
     */
    private int confirm;
    
    private int jiedian;
    
    //=== 消息类型 ===
    private int messageType;
    /**
     * Persisted under the tag "filePath" in XML but under the attribute "FilePath" in the
     * repository, so the two names are not interchangeable.
     */
    private String filePath;

    //=== Getter和Setter ===
    public void setIP(String IP)
    {
        this.IP = IP;
    }

    public String getIP()
    {
        return IP;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getPort()
    {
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

	public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getSubject()
    {
        return subject;
    }

    /**
     * Stores the type name, not the index; an idx outside 0..1 throws
     * ArrayIndexOutOfBoundsException. For example, setMqType(1) stores "WebsphereMQ", and
     * getMqType then returns 1.
     */
    public void setMqType(int idx)
    {
        mqType = mtype[idx];
    }

    /**
     * Maps the stored name back to its index; a null or unrecognised name yields 0, so a missing
     * MqType value reads back as the ActiveMQ position.
     */
    public int getMqType()
    {
        int idx = 0;

        if(mqType == null)
        {
            idx = 0;
        }
        else
        {
            // The two tests are independent, but the names differ, so at most one of them can
            // match.
            if(mqType.equals("ActiveMQ"))
            {
                idx = 0;
            }
            if(mqType.equals("WebsphereMQ"))
            {
                idx = 1;
            }
        }
        return idx;
    }

    public void setTimeout(int timeout)
    {
         this.timeout = timeout;
    }

    public int getTimeout()
    {
         return timeout;
    }
    
    public void setJiedian(int jiedian)
    {
         this.jiedian = jiedian;
    }

    public int getJiedian()
    {
         return jiedian;
    }
    
    public void setConfirm(int confirm)
    {
         this.confirm = confirm;
    }

    public int getConfirm()
    {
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
	 * Raw-typed overload that, like the typed one below, reads only the step node; databases and
	 * counters are not consulted.
	 */
	public void loadXML(Node stepnode, ArrayList databases, Hashtable counters)
            throws KettleXMLException
    {
        readData(stepnode);
    }

    //=== 克隆 ===
    public Object clone()
    {
        // String fields are immutable, so the copy can share their references with the original.
        MQWriterMeta retval = (MQWriterMeta) super.clone();
        retval.IP = IP;
        retval.port = port;
        retval.ftpIP = ftpIP;
        retval.ftpPort = ftpPort;
        retval.ftpUsername = ftpUsername;
        retval.ftpPassword = ftpPassword;
        retval.subject = subject;
        retval.timeout = timeout;
        retval.mqType = mqType;
        retval.confirm=confirm;
        retval.jiedian=jiedian;
        return retval;
    }

    //=== 读数据 ===
    private void readData(Node stepnode) throws KettleXMLException
    {
        try
        {
            // Each value is looked up by tag name, so tag order in the XML does not matter; string
            // fields take whatever getTagValue returns for absent tags.
            IP = XMLHandler.getTagValue(stepnode, "IP");
            port = XMLHandler.getTagValue(stepnode, "Port");
            ftpIP = XMLHandler.getTagValue(stepnode, "FtpIP");
            ftpPort = XMLHandler.getTagValue(stepnode, "FtpPort");
            ftpUsername = XMLHandler.getTagValue(stepnode, "FtpUsername");
            ftpPassword = XMLHandler.getTagValue(stepnode, "FtpPassword");
            subject = XMLHandler.getTagValue(stepnode, "Subject");
            mqType = XMLHandler.getTagValue(stepnode, "MqType");
            // Integer.parseInt throws on an absent or non-numeric tag, and the catch below turns
            // that into a KettleXMLException, so Timeout, Jiedian, Confirm and messageType must
            // all be present. Fields assigned before the failing line keep their new values.
            timeout = Integer.parseInt(XMLHandler.getTagValue(stepnode, "Timeout"));
            jiedian = Integer.parseInt(XMLHandler.getTagValue(stepnode, "Jiedian"));
            confirm = Integer.parseInt(XMLHandler.getTagValue(stepnode, "Confirm"));
            messageType = Integer.parseInt(XMLHandler.getTagValue(stepnode, "messageType"));
            filePath = XMLHandler.getTagValue(stepnode, "filePath");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            throw new KettleXMLException("Unable to load step info from XML", e);
        }
    }

    //=== xml串 ===
    public String getXML()
    {
        // Writes one indented tag per field; the tag names here must match the names readData
        // looks up, including the lower-case "messageType" and "filePath".
        StringBuffer retval = new StringBuffer(200);
        retval.append("      ").append(XMLHandler.addTagValue("IP", IP));
        retval.append("      ").append(XMLHandler.addTagValue("Port", port));
        retval.append("      ").append(XMLHandler.addTagValue("FtpIP", ftpIP));
        retval.append("      ").append(XMLHandler.addTagValue("FtpPort", ftpPort));
        retval.append("      ").append(XMLHandler.addTagValue("FtpUsername", ftpUsername));
        retval.append("      ").append(XMLHandler.addTagValue("FtpPassword", ftpPassword));
        retval.append("      ").append(XMLHandler.addTagValue("Subject", subject));
        // Integer fields are written as decimal text, which is what Integer.parseInt in readData
        // expects.
        retval.append("      ").append(XMLHandler.addTagValue("Timeout", timeout));
        retval.append("      ").append(XMLHandler.addTagValue("MqType", mqType));
        retval.append("      ").append(XMLHandler.addTagValue("Jiedian", jiedian));
        retval.append("      ").append(XMLHandler.addTagValue("Confirm", confirm));
        retval.append("      ").append(XMLHandler.addTagValue("messageType", messageType));
        retval.append("      ").append(XMLHandler.addTagValue("filePath", filePath));
        return retval.toString();
    }

    //== 默认值 ===
    public void setDefault()
    {
        // ftpIP, ftpUsername and ftpPassword are not touched here, so on a fresh object they
        // remain null.
        IP = null;
        // The port is a string default, matching how it is stored and persisted.
        port = "61616";
        //默认值
        ftpPort = "21";

        subject = null;

        timeout = 60;
        mqType = "ActiveMQ";
        jiedian=0;
        confirm=0;
        messageType=0;
        filePath=null;
    }

    //=== read from repository ===
    public void readRep(Repository rep, ObjectId id_step, List<DatabaseMeta>databases, Map<String, Counter> counters)
            throws KettleException
    {
        try
        {
            // The repository attribute names mirror the XML tags except "MessageType" and
            // "FilePath", which are capitalised here.
            IP = rep.getStepAttributeString(id_step, "IP");
            port = rep.getStepAttributeString(id_step, "Port");
            ftpIP = rep.getStepAttributeString(id_step, "FtpIP");
            ftpPort = rep.getStepAttributeString(id_step, "FtpPort");
            ftpUsername = rep.getStepAttributeString(id_step, "FtpUsername");
            ftpPassword = rep.getStepAttributeString(id_step, "FtpPassword");
            subject = rep.getStepAttributeString(id_step, "Subject");
            // getStepAttributeInteger returns a long; the cast narrows it to int, so a value
            // outside the int range would wrap.
            timeout = (int) rep.getStepAttributeInteger(id_step, "Timeout");
            mqType = rep.getStepAttributeString(id_step, "MqType");
            jiedian = (int) rep.getStepAttributeInteger(id_step, "Jiedian");
            confirm = (int) rep.getStepAttributeInteger(id_step, "Confirm");
            messageType = (int) rep.getStepAttributeInteger(id_step, "MessageType");
            filePath = rep.getStepAttributeString(id_step, "FilePath");
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            throw new KettleException("Unexpected error reading step information from the repository", e);
        }
    }

    //=== write into repository ===
    public void saveRep(Repository rep, ObjectId id_transformation, ObjectId id_step) throws KettleException
    {
        try
        {
            // Writes exactly the attribute names that readRep reads; renaming one side without the
            // other loses that setting on reload.
            rep.saveStepAttribute(id_transformation, id_step, "IP", IP);
            rep.saveStepAttribute(id_transformation, id_step, "Port", port);
            rep.saveStepAttribute(id_transformation, id_step, "FtpIP", ftpIP);
            rep.saveStepAttribute(id_transformation, id_step, "FtpPort", ftpPort);
            rep.saveStepAttribute(id_transformation, id_step, "FtpUsername", ftpUsername);
            rep.saveStepAttribute(id_transformation, id_step, "FtpPassword", ftpPassword);
            rep.saveStepAttribute(id_transformation, id_step, "Subject", subject);
            rep.saveStepAttribute(id_transformation, id_step, "Timeout", timeout);
            rep.saveStepAttribute(id_transformation, id_step, "MqType", mqType);
            rep.saveStepAttribute(id_transformation, id_step, "Jiedian", jiedian);
            rep.saveStepAttribute(id_transformation, id_step, "Confirm", confirm);
            rep.saveStepAttribute(id_transformation, id_step, "MessageType", messageType);
            rep.saveStepAttribute(id_transformation, id_step, "FilePath", filePath);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            // The step id is put in the message so the failing step can be identified.
            throw new KettleException("Unable to save step information to the repository for id_step="+id_step, e);
        }

    }

    //=== 检查步骤配置 ===
    public void check(ArrayList remarks, StepMeta stepMeta, Row prev, String input[], String output[], Row info)
    {
        // Legacy check overload. It appends remarks in a fixed order: the port check, then the
        // incoming-field and subject checks, then whether any input steps exist.
        CheckResult cr;


        // An empty or null port is reported as an error; any non-empty string passes, since the
        // value is not parsed here.
        if (Const.isEmpty(port))
        {
            String errorMessage =Messages.getString("MQWriterMeta.CheckResult.ResultFieldMissing");
            cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, errorMessage, stepMeta);
        }
        else
        {
            String okMessage = Messages.getString("MQWriterMeta.CheckResult.ResultFieldOK");
            cr = new CheckResult(CheckResult.TYPE_RESULT_OK, okMessage, stepMeta);
        }
        remarks.add(cr);

        // 检查输入
        if (prev == null || prev.size() == 0)
        {
            // With no incoming fields only a warning is added, and the subject lookup is skipped
            // entirely.
            cr = new CheckResult(CheckResult.TYPE_RESULT_WARNING, Messages.getString("MQWriterMeta.CheckResult.NotReceivingFields"), stepMeta);         remarks.add(cr);
        }
        else
        {
            // The incoming field count is passed as the message's single string parameter, e.g.
            // "3" for three fields.
            cr = new CheckResult(CheckResult.TYPE_RESULT_OK, Messages.getString("MQWriterMeta.CheckResult.StepRecevingData",prev.size()+""), stepMeta);         remarks.add(cr);

            //=== 判断输入值是否存在 ===
            String error_message = "";
            // Only the subject is checked against the incoming field names; a miss adds its name,
            // tab-indented, to the error text.
            boolean error_found = false;

            // subject
            if ( prev.searchValueIndex(subject) < 0 )
            {
                error_message += "\t\t" + subject + Const.CR;
                error_found = true;
            }

            if (error_found)
            {
                // The collected names become the single parameter of the FieldsFound message.
                error_message = Messages.getString("MQWriterMeta.CheckResult.FieldsFound",error_message);

                cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR, error_message, stepMeta);
                remarks.add(cr);
            }
            else
            {
                // Reached only when the lookup succeeded; a null subject gets a warning instead of
                // the all-found confirmation.
                if(subject != null)
                {
                    cr = new CheckResult(CheckResult.TYPE_RESULT_OK, Messages.getString("MQWriterMeta.CheckResult.AllFieldsFound"), stepMeta);
                    remarks.add(cr);
                }
                else
                {
                    cr = new CheckResult(CheckResult.TYPE_RESULT_WARNING, Messages.getString("MQWriterMeta.CheckResult.NoFieldsEntered"), stepMeta);
                    remarks.add(cr);
                }
            }
        }

        // input holds the names of preceding steps; having none is an error even when the field
        // check above only warned.
        if(input.length > 0)
        {
            cr = new CheckResult(CheckResult.TYPE_RESULT_OK,  Messages.getString("MQWriterMeta.CheckResult.StepRecevingData2"), stepMeta);
            remarks.add(cr);
        }
        else
        {
            cr = new CheckResult(CheckResult.TYPE_RESULT_ERROR,  Messages.getString("MQWriterMeta.CheckResult.NoInputReceivedFromOtherSteps"), stepMeta);
            remarks.add(cr);
        }
    }

    public void check(List<CheckResultInterface> remarks, TransMeta transMeta,
			StepMeta stepMeta, RowMetaInterface prev, String[] input,
			String[] output, RowMetaInterface info) {

    }

    /**
     * Each call creates a new MQWriter, passing through the copy number cnr along with the step
     * and transformation objects.
     */
    public StepInterface getStep(StepMeta stepMeta, StepDataInterface stepDataInterface, int cnr, TransMeta tr, Trans trans)
    {
        return new MQWriter(stepMeta, stepDataInterface, cnr, tr, trans);
    }

    /**
     * Each step instance gets its own fresh data object.
     */
    public StepDataInterface getStepData()
    {
        return new MQWriterData();
    }

    /**
     * Returning false tells Kettle that this step offers no error-row handling.
     */
    public boolean supportsErrorHandling()
    {
        return false;
    }

	/**
	 * The dialog receives this meta object as info and edits it through the getters and setters.
	 */
	public StepDialogInterface getDialog(Shell shell, StepMetaInterface info, TransMeta transMeta, String name)
    {
        return new MQWriterDialog(shell, info, transMeta, name);
    }

	/**
	 * Typed overload of loadXML; like the raw one, it only delegates to readData.
	 */
	@Override
	public void loadXML(Node stepnode, List<DatabaseMeta> databases,
			Map<String, Counter> counters) throws KettleXMLException {
		readData( stepnode );

		
	}
}
