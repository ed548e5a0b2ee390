/*
 * Runs as a Kettle step that, in one pass, connects through the ActiveMQ client to a broker, takes
 * a message from a durable topic subscription, and turns it into output rows or a file. processRow
 * drives the order: initConns, then reveiveMessage, then processMessage, then sendReply when
 * confirmation is on, then stopConns. The connection, session, producer and consumer live in
 * instance fields, so stopConns can close whatever that pass opened. The RECEIVE_MESSAGEID value
 * returned by processMessage also acts as the success signal: an empty string makes the pass throw
 * and skips the reply. run calls processRow, which ends the step after its first call.
 */
package com.mirozo.ketl.plugins.mqreader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.BlobMessage;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 
 * 从消息主题读取消息，输出其中的数据行或将消息内容写入文件，并按需发送回执。
 * 
 */
public class MQReader extends BaseStep implements StepInterface
{
    private MQReaderMeta meta;

    private MQReaderData data;

    /**
     * Broker kinds matched against meta.getMqType(); initConns builds the same ActiveMQ factory
     * for each of them and for any other value.
     */
    private static final int ACTIVEMQ = 0;

    private static final int WEBSPHEREMQ = 1;
    
    private static final int KINGDEEMQ = 2;
    
    /**
     * Prefix of the reply topic: with subject ORDERS, replies go to REPLY_ORDERS.
     */
    private static final String REPLYTOPIC="REPLY_";

    /**
     * Value of the SUCCESS property on every reply that sendReply sends.
     */
    private static final String SUCCESS="1";

    /**
     * Receive wait in milliseconds, used when the configured timeout is 0; configured timeouts are
     * in seconds.
     */
    private static final int DEFAULTTIMEOUT = 2000;
    
    /**
     * Message kinds matched against meta.getMessageType(); each one selects how processMessage
     * casts and reads the message, and FTPMESSAGE also changes the broker URL.
     */
    private static final int OBJECTMESSAGE=0;
    private static final int BYTESMESSAGE=1;
    
    private static final int FTPMESSAGE=2;

    /** Field metas and row cells of a message are read only as these classes; any other is refused. */
    private static final ObjectInputFilter VALUEFILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.String;java.lang.Number;java.lang.Long;java.lang.Double;java.lang.Boolean;"
            + "java.math.BigDecimal;java.math.BigInteger;java.util.Date;java.sql.Timestamp;!*");

    /**
     * Created by initConns on each processRow pass and closed by stopConns; the consumer and
     * producer fields are filled later by reveiveMessage and sendReply.
     */
    private ConnectionFactory connectionFactory = null;

    private Connection connection = null;

    private Session session = null;

    private MessageProducer topicWriter = null;

    private MessageConsumer topicReader = null;

    

    public MQReader(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
            Trans trans)
    {
        super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
    }

    private void initConns() throws KettleException
    {
        try
        {
            String conn="tcp://"+meta.getIP()+":"+meta.getPort();
            if(meta.getMessageType()==FTPMESSAGE)
            {
            	conn=conn+"?jms.blobTransferPolicy.defaultUploadUrl="+"ftp://"+meta.getFtpUsername()+":"+meta.getFtpPassword()+"@"+meta.getFtpIP()+":"+meta.getFtpPort()+"/";
            }
            if (ACTIVEMQ == meta.getMqType())
            {
                connectionFactory = new ActiveMQConnectionFactory(conn);
            }
            else if (WEBSPHEREMQ == meta.getMqType())
            {
                connectionFactory = new ActiveMQConnectionFactory(conn);
            }
            else if (KINGDEEMQ == meta.getMqType())
            {
            	connectionFactory = new ActiveMQConnectionFactory(conn);
            }
            else
            {
                connectionFactory = new ActiveMQConnectionFactory(conn);
            }
            // The client ID must be set before the connection is started or used, because the
            // durable subscriber created later is keyed by it together with the subscriber name.
            connection = connectionFactory.createConnection();
            connection.setClientID(meta.getSubcriberName());
            connection.start();
            // Non-transacted session with automatic acknowledgement; the acknowledge calls in
            // reveiveMessage run under this mode.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any setup failure becomes a KettleException, which processRow catches and rethrows.
            throw new KettleException(e);
        }

    }

    /**
     * Closes the producer, consumer, session and connection in that order and skips any that were
     * never created. A failure is printed, the remaining closes are skipped, and nothing is
     * rethrown. The fields keep their references, so the two calls in processRow act on the same
     * objects.
     */
    private void stopConns()
    {
        try
        {
            if (topicWriter != null)
            {
                topicWriter.close();
            }
            if (topicReader != null)
            {
                topicReader.close();
            }
            if (session != null)
            {
                session.close();
            }
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Subscribes durably under the subscriber name and waits for messages. Without confirmation it
     * returns the first message; with confirmation it drains the topic and returns the one with
     * the greatest JMSTimestamp. It returns null when nothing arrives before the wait runs out,
     * and on an exception it returns whatever it had kept.
     */
    private Message reveiveMessage()
    {
        Message message = null;
        Message selectmessage=null;
        try
        {
            Topic topic = session.createTopic(meta.getSubject());
            topicReader = session.createDurableSubscriber(topic, meta.getSubcriberName());
            while (true)
            {
                if(meta.getTimeout()!=0)
                {
                    // The configured timeout is in seconds: a value of 5 waits up to 5000 ms for
                    // each message.
                    selectmessage = topicReader.receive(meta.getTimeout() * 1000);
                }
                else
                {
                	selectmessage = topicReader.receive(DEFAULTTIMEOUT);
                }
                // A wait that ends with no message closes the loop; with confirmation on, this is
                // the only normal exit.
                if(selectmessage==null)
                {
                	return message;
                }
                if(meta.getConfirm()==1)
                {
	                // 需要回执时读完所有消息，只保留时间戳最新的一条
	                if(message!=null)
	                {
	                	// Only a strictly newer message replaces the kept one, so of two equal
	                	// timestamps the one received first wins; for example, timestamps 100,
	                	// 300, 200 leave the 300 message. Every message is acknowledged whether
	                	// kept or not.
	                	if(message.getJMSTimestamp()<selectmessage.getJMSTimestamp())
	                	{
	                		message=selectmessage;
	                		selectmessage.acknowledge();
	                	}
	                	else
	                	{
	                		selectmessage.acknowledge();
	                	}
	                }
	                else
	                {
	                	message=selectmessage;
	                	selectmessage.acknowledge();
	                }
                }
                else
                {
                	message=selectmessage;
                	selectmessage.acknowledge();
                	return message;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Reads the message according to the configured message type and returns its RECEIVE_MESSAGEID
     * property. Any failure returns an empty string, so processRow fails the step and sends no
     * reply; this includes a message of a different JMS type than the one configured, because the
     * cast throws.
     */
    private String processMessage(Message message)
    {
    	String inputFile="";
        try
        {
        	if(this.meta.getMessageType()==OBJECTMESSAGE)
        	{
	            ObjectMessage objectMessage = (ObjectMessage)message;
	            inputFile=objectMessage.getStringProperty("RECEIVE_MESSAGEID");
	            // The object body is a Map with a metaToSend list, one Base64 string per field,
	            // and a rowToSend list of rows, each a list of Base64 strings, one per cell.
	            Map m=(Map)objectMessage.getObject(); 
	            ArrayList<String> metaToSend = (ArrayList) m.get("metaToSend");
	            RowMetaInterface rowMeta = new RowMeta();
	            for (int i = 0; i < metaToSend.size(); i++)
	            {
	                String strRep = metaToSend.get(i);
	                // The MIME decoder skips line breaks inside the Base64 text; the decoded bytes
	                // hold one serialized String with the XML of a value meta.
	                byte[] buffer = java.util.Base64.getMimeDecoder().decode(strRep);
	                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
	                ObjectInputStream ois = new ObjectInputStream(bais);
	                ois.setObjectInputFilter(VALUEFILTER);
	                String metaString = (String) ois.readObject();
	                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	                // Refusing DOCTYPE declarations makes any field XML that carries one fail to
	                // parse, which fails the whole message.
	                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	                DocumentBuilder builder = factory.newDocumentBuilder();
	                StringReader strreader = new StringReader(metaString);
	                InputSource source = new InputSource(strreader);
	                Document document = builder.parse(source);
	                ValueMetaInterface vmm = new ValueMeta(document.getFirstChild());
	                // When the XML did not yield a storage type, it is read from the storagetype
	                // tag, falling back to -1 when that tag is absent.
	                if (vmm.getStorageType() == -1)
	                {
	                    vmm.setStorageType(Integer.parseInt(XMLHandler.getTagValue(document.getFirstChild(),
	                            "storagetype") == null ? "-1" : XMLHandler.getTagValue(document.getFirstChild(),
	                            "storagetype")));
	                }
	                ois.close();
	                bais.close();
	                rowMeta.addValueMeta(vmm);
	            }
	            // The decoded field layout becomes the step's input layout and is paired with
	            // every row sent below.
	            setInputRowMeta(rowMeta);
	            ArrayList<ArrayList<String>> rows = (ArrayList) m.get("rowToSend");
	            for (int i = 0; i < rows.size(); i++)
	            {
	                ArrayList<String> row = rows.get(i);
	                // Cells are placed in field order; the row length comes from the message, not
	                // from the number of fields.
	                Object[] dataRow = new Object[row.size()];
	                for (int j = 0; j < row.size(); j++)
	                {
	                    String strRep = row.get(j);
	                    byte[] buffer = java.util.Base64.getMimeDecoder().decode(strRep);
	                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
	                    ObjectInputStream ois = new ObjectInputStream(bais);
	                    ois.setObjectInputFilter(VALUEFILTER);
	                    Object o = ois.readObject();
	                    ois.close();
	                    bais.close();
	                    dataRow[j] = o;
	                }
	                // Each decoded row counts as one output line before it is passed on.
	                incrementLinesOutput();
	                putRow(rowMeta, dataRow);
	            }
        	}
        	else if(this.meta.getMessageType()==BYTESMESSAGE)
        	{
        		// Bytes and FTP messages write their body to the configured file. FileOutputStream
        		// truncates an existing file, so each pass replaces the previous content.
        		File file=new File(this.meta.getFilePath());
        		if(!file.exists())
        		{
        			file.createNewFile();
        		}
        		FileOutputStream fos=new FileOutputStream(file);
        		try
        		{
        			BytesMessage byteMessage=(BytesMessage)message;
        			inputFile=byteMessage.getStringProperty("RECEIVE_MESSAGEID");
        			byte[] b=new byte[512000];
        			int len=0;
        			// readBytes returns -1 once the body is exhausted, which ends the copy; each
        			// read moves at most 512000 bytes.
        			while((len=byteMessage.readBytes(b))>0)
        			{
        				fos.write(b,0,len);
        			}
        		}
        		finally
        		{
        			fos.close();
        		}
        	    // A written file counts as one output line, whatever its size.
        	    incrementLinesOutput();
        	}
        	else if(this.meta.getMessageType()==FTPMESSAGE)
        	{
        		// The blob body is read through the input stream the message provides, in chunks
        		// of at most 512000 bytes.
        		BlobMessage blobMessage=(BlobMessage)message;
        		inputFile=blobMessage.getStringProperty("RECEIVE_MESSAGEID");
        		FileOutputStream fos=null;
                InputStream is = null;
        		try
        		{
        			File file=new File(this.meta.getFilePath());
        			if(!file.exists())
        			{
        				file.createNewFile();
        			}
        			fos=new FileOutputStream(file);
                    is = blobMessage.getInputStream();
                    byte[] b=new byte[512000];
                    int len=0;
                    while((len=is.read(b))>0)
                    {
                    	fos.write(b,0,len);
                    }
                    incrementLinesOutput();
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        			// A failed download is not confirmed, and the step fails.
        			inputFile="";
        		}
        		finally
        		{
        			// Close failures are only printed and do not change the returned ID.
        			try
        			{
        				if(fos!=null)
        				{
        					fos.close();
        				}
        				if(is!=null)
        				{
        					is.close();
        				}
        			} 
        			catch (IOException e)
        			{
        				e.printStackTrace();
        			}
        		}
        	}
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A message that could not be read is not confirmed, and the step fails.
            inputFile="";
        }
        return inputFile;
    }

    /**
     * Publishes a persistent text reply to REPLY_ plus the subject, carrying SUCCESS=1 and the
     * RECEIVE_MESSAGEID of the handled message. It returns true only when the send completed. The
     * producer is kept in topicWriter so that stopConns closes it.
     */
    private boolean sendReply(String message)
    {
        boolean isReplied = false;
        try
        {
            TextMessage textMessage = session.createTextMessage();
            textMessage.setStringProperty("SUCCESS", SUCCESS);
            textMessage.setStringProperty("RECEIVE_MESSAGEID", message);
            Random random=new Random(System.currentTimeMillis());
            long messageId=random.nextLong();
            textMessage.setJMSMessageID("MSG_"+Long.toHexString(messageId));
            Topic topic = session.createTopic(REPLYTOPIC+meta.getSubject());
            topicWriter = session.createProducer(topic);
            topicWriter.setDeliveryMode(DeliveryMode.PERSISTENT);
            topicWriter.send(textMessage);
            isReplied = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isReplied;
    }

    /**
     * Handles one message per call and returns false, so the step ends after one pass. No message,
     * an unreadable message or an empty ID leaves inputFile empty and makes the pass throw. The
     * thrown KettleException carries the original stack trace but not its message.
     */
    @Override
    public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException
    {
        meta = (MQReaderMeta) smi;
        data = (MQReaderData) sdi;
        String inputFile="";
        try
        {
            initConns();
            Message message = reveiveMessage();
            if(message!=null)
            {
	            incrementLinesInput();
	            inputFile=processMessage(message);
            }
            // The reply goes out before the connection is closed, since it uses the same session.
            if(meta.getConfirm()==1 && !"".equals(inputFile))
            {
            	sendReply(inputFile);
            }
            stopConns();
            if("".equals(inputFile))
            {
            	// Thrown inside the try, so the catch below logs it and wraps it again.
            	throw new KettleException();
            }
            setOutputDone();
            return false;
        }
        catch (Exception e)
        {
        	logError(Const.getStackTracker(e));
            KettleException ke = new KettleException();
            ke.setStackTrace(e.getStackTrace());
            throw ke;
        }
        finally
        {
        	// stopConns has already run on the success path; this second call covers the failure
        	// paths.
        	try
        	{
        		stopConns();
        		
        	}
        	catch(Exception e)
        	{
        		setOutputDone();
        		logError(Const.getStackTracker(e));
                KettleException ke = new KettleException();
                ke.setStackTrace(e.getStackTrace());
                throw ke;
        	}
        }

    }

    /**
     * Casts the step settings and data before the base class init, so processRow and run can use
     * them.
     */
    @Override
    public boolean init(StepMetaInterface smi, StepDataInterface sdi)
    {
        meta = (MQReaderMeta) smi;
        data = (MQReaderData) sdi;

        return super.init(smi, sdi);
    }

    /** Processes rows until the step is done or stopped */
    @Override
    public void run()
    {
        try
        {

            logBasic(Messages.getString("MQReader.Log.StartingToRun"));

            // processRow returns false or throws on its first call, so this loop body runs at most
            // once.
            while (processRow(meta, data) && !isStopped())
                ;
        }
        catch (Exception e)
        {
            logError(Messages.getString("MQReader.Log.UnexpectedError") + " : " + e.toString());
            logError(Const.getStackTracker(e));
            // A failure marks the step with one error and stops the whole transformation.
            setErrors(1);
            stopAll();
        }
        finally
        {
            // Cleanup and the summary run whether the pass succeeded or failed.
            dispose(meta, data);
            logSummary();
            markStop();
        }

    }
    
    
    /**
     * Standalone check: connects to the broker named by the mq.url system property and drains
     * topic test through a durable subscription, using 123 as both client ID and subscriber name.
     * It prints the first element of the list carried by each object message and stops after 500
     * ms without a message.
     */
    public static void main(String[] args)
	{
		try
		{
			ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(System.getProperty("mq.url", "tcp://192.168.1.231:61616"));
			Connection connection = connectionFactory.createConnection();
            connection.setClientID("123");
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session.createTopic("test");
			MessageConsumer topicReader = session.createDurableSubscriber(topic, "123");
			Message selectmessage=null;
			 while (true)
	            {

	                selectmessage = topicReader.receive(500);
	                if(selectmessage==null)
	                {
	                	break;
	                }
	                else
	                {
	                	if(selectmessage instanceof ObjectMessage)
	                	{
	                		ObjectMessage obj = (ObjectMessage)selectmessage;
	                		ArrayList<?> list=(ArrayList)obj.getObject();
	                		System.out.println(list.get(0));
	                	}
	                }
	            }
			 topicReader.close();
			session.close();
			connection.close();
		}
		catch (JMSException e)
		{
			e.printStackTrace();
		}
	}
	
}
