/*
 * Publishes the rows of a Kettle transformation step to a JMS topic in one message, and can wait
 * for confirmations. processRow buffers every incoming row in memory, keeping each value
 * serialized and Base64-encoded. When input ends, it encodes the field metadata and then calls
 * initConns, reveiveUselessReplys, sendMessage and stopConns in that order. The message carries
 * either the buffered rows, the bytes of a file, or a blob uploaded over FTP. Only after a
 * successful send does it forward the buffered rows downstream. The buffers and JMS objects are
 * instance fields that these methods share.
 */
package com.mirozo.ketl.plugins.mqwriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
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

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.pentaho.di.compatibility.Value;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

import java.util.Base64;

@SuppressWarnings("deprecation")
public class MQWriter extends BaseStep implements StepInterface {
	private MQWriterMeta meta;
	private MQWriterData data;

	private static final int ACTIVEMQ = 0;//activemq
	private static final int WEBSPHEREMQ = 1;//websphere mq
	private static final int KINGDEEMQ = 2;//kingdee mq

	/**
	 * The reply topic is this prefix plus the subject; for subject "ORDERS" it becomes
	 * "REPLY_ORDERS".
	 */
	private static final String REPLYTOPIC="REPLY_";
	private static final String SUCCESS="1"; // this mean confirm's state is success

	/**
	 * This equals 30000 ms and is used only when the configured timeout is 0.
	 */
	private static final int DEFAULTTIMEOUT=1000*30;//ms

	private static final int OBJECTMESSAGE=0;
	private static final int BYTESMESSAGE=1;
	private static final int FTPMESSAGE=2;

	private static final int NEEDCONFIRM=1;

	/**
	 * This is replaced with a new map on each object-message send.
	 */
	private Map<String,Object> mapToSend=new HashMap<String,Object>();
	/**
	 * Holds one Base64 string per input field, filled once the input ends.
	 */
	private ArrayList<String> metaToSend=new ArrayList<String>();
	/**
	 * Holds one list of encoded values per buffered row, in arrival order.
	 */
	private ArrayList<ArrayList<String>> rowToSend=new ArrayList<ArrayList<String>>();
	/**
	 * Keeps the raw rows, which are forwarded unchanged after a successful send.
	 */
	private ArrayList<Object[]> rows=new ArrayList<Object[]>();

	/** Use in all MQ */
	private ConnectionFactory connectionFactory=null;
	private Connection connection=null;
	private Session session=null;
	private MessageProducer topicWriter=null;
	private MessageConsumer topicReader=null;

	public MQWriter(StepMeta stepMeta, StepDataInterface stepDataInterface,
			int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	/**
	 * Each field's metadata XML is written with Java serialization, then MIME-Base64 encoded; the
	 * MIME encoder inserts line breaks every 76 characters.
	 */
	private void setMetaToSend(RowMetaInterface rowmeta) throws Exception{
		for (int i = 0; i < rowmeta.size(); i++) {
			ValueMetaInterface valuemeta = rowmeta.getValueMeta(i);
			
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ObjectOutputStream objoos=new ObjectOutputStream(baos);
			objoos.writeObject(valuemeta.getMetaXML());
			
			byte[] array=baos.toByteArray();
			String sendmeta=Base64.getMimeEncoder().encodeToString(array);

			objoos.close();
			baos.close();

			metaToSend.add(sendmeta);
		}
	}

	//Tend to Put together the other args ,now it just contain the rows
	private void setBuffer(Object[] row) throws Exception{
		// Each value is encoded the same way as the metadata; a null value is serialized as a null
		// reference.
		ArrayList<String> rows=new ArrayList<String>();
		for (int i = 0; i < row.length; i++) {
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ObjectOutputStream objoos=new ObjectOutputStream(baos);
			objoos.writeObject(row[i]);

			byte[] array=baos.toByteArray();
			String sendrow=Base64.getMimeEncoder().encodeToString(array);
			
			objoos.close();
			baos.close();

			rows.add(sendrow);
		}
		// The raw row and its encoded form are added together, so both lists keep the same index
		// for each row.
		this.rows.add(row);
		rowToSend.add(rows);
	}

	private void initConns() throws KettleException {
		try {

			/* Config the URL String */
			String mqUrl="tcp://"+meta.getIP()+":"+meta.getPort();
			// For FTP messages, the blob upload URL carries the FTP credentials, host and port,
			// and createBlobMessage in sendMessage uses it.
			if(meta.getMessageType()==FTPMESSAGE){
				mqUrl+="?jms.blobTransferPolicy.defaultUploadUrl="+"ftp://"
					+meta.getFtpUsername()+":"
					+meta.getFtpPassword()+"@"
					+meta.getFtpIP()+":"
					+meta.getFtpPort()+"/";
			}

			/*Use a factory to create the connections factory*/
			if(ACTIVEMQ==meta.getMqType()){//ActiveMQ
				connectionFactory=new ActiveMQConnectionFactory(mqUrl);

			}else if(WEBSPHEREMQ==meta.getMqType()){//WebSphereMQ
				//TODO:needs implement
				connectionFactory=new ActiveMQConnectionFactory(mqUrl);

			}else if(KINGDEEMQ==meta.getMqType()){//KingDeeMQ
				//TODO:needs implement
				connectionFactory=new ActiveMQConnectionFactory(mqUrl);
			}else{
				connectionFactory=new ActiveMQConnectionFactory(mqUrl);
			}

			connection=connectionFactory.createConnection();
			// JMS requires a client ID for the durable subscriber made in reveiveUselessReplys,
			// and this must be set before start.
			connection.setClientID(meta.getSubject());
			connection.start();
			// The session is non-transacted with auto-acknowledge, so each received reply is
			// acknowledged when receive returns it.
			session=connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		}catch (Exception e) {
			e.printStackTrace();
			throw new KettleException(e);
		}
	}

	/**
	 * Closes the producer, consumer, session and connection in that order and prints any error, so
	 * it can be called from a finally block.
	 */
	private void stopConns(){
		try{
			//Its needed to close the receiver before close the session
			if(topicWriter!=null)topicWriter.close();
			if(topicReader!=null)topicReader.close();
			
			if(session!=null)session.close();
			if(connection!=null)connection.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reveiveUselessReplys(int timeout) throws KettleException{
		try{
			Message message=null;
			
			// The durable subscriber is always created here, because sendMessage reads
			// confirmations from topicReader.
			Topic topic=session.createTopic(REPLYTOPIC+meta.getSubject());
			//TODO:In WINDOWS MQ, we must confirm this operation is correct,we make no sure here.
			topicReader=session.createDurableSubscriber(topic, meta.getSubject());
			// Messages are discarded until none arrives within the timeout, so an old confirmation
			// cannot be counted for the new send.
			if(meta.getConfirm()==NEEDCONFIRM){
				// drain stale replies left over from earlier sends
				while((message=topicReader.receive(timeout))!=null);
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new KettleException(e);
		}
	}

	private boolean sendMessage(){
		Message message = null;
		boolean success=false;

		// A random id is attached to the message; only replies that echo it are counted.
		String receiveMessageId="MSG_"+Long.toHexString(new Random(System.currentTimeMillis()).nextLong());
		try {
			if(meta.getMessageType()==OBJECTMESSAGE){
				message=session.createObjectMessage();
			
				mapToSend=new HashMap<String,Object>();
				mapToSend.put("metaToSend", metaToSend);
				mapToSend.put("rowToSend", rowToSend);
				
				((ObjectMessage)message).setObject((Serializable) mapToSend);
			}else if(meta.getMessageType()==BYTESMESSAGE) {
				File file=new File(meta.getFilePath());
				// If the file does not exist, message stays null, nothing is sent, and the method
				// returns false.
				if(file.exists()){
					FileInputStream is=new FileInputStream(file);
					try {
						// The buffer is sized from available() and filled with a single read.
						byte[] content=new byte[is.available()];
						is.read(content);
							
						message=session.createBytesMessage();
						((BytesMessage)message).writeBytes(content);
					} finally {
						is.close();
					}
				}
				
			}else if(meta.getMessageType()==FTPMESSAGE) {					
				File file=new File(meta.getFilePath());
				// This cast requires the ActiveMQ session from initConns; the file is uploaded to
				// the URL set there.
				message=((ActiveMQSession)session).createBlobMessage(file);
			}
			
			
			if(message!=null){
				message.setStringProperty("RECEIVE_MESSAGEID", receiveMessageId);

				Topic topic=session.createTopic(meta.getSubject());
				// The producer is kept in a field so that stopConns closes it.
				topicWriter=session.createProducer(topic);
				topicWriter.setDeliveryMode(DeliveryMode.PERSISTENT);

				//send the message
				topicWriter.send(message);
				
				//wait the reply
				if(meta.getConfirm()==NEEDCONFIRM) {
					int count=0;
					message=null;
					String reply=null;
					String replyId=null;

					// The loop waits for getJiedian() matching confirmations; when that value is
					// 0, success comes without waiting.
					while(count!=meta.getJiedian()){
						//reuse the message
						if(meta.getTimeout() !=0){//set timeout
							// The timeout is configured in seconds, so 5 becomes 5000 ms.
							message=topicReader.receive(meta.getTimeout()*1000);
						}else{//Default Time
							message=topicReader.receive(DEFAULTTIMEOUT);
						}

						// A silent timeout ends the wait with false, even if some confirmations
						// have already been counted.
						if(message==null)return success;//if reach the TimeOut,stop the op,set the state false;
						
						if(message instanceof TextMessage) {
							reply=message.getStringProperty("SUCCESS");
							replyId=message.getStringProperty("RECEIVE_MESSAGEID");
							// Only text replies count, and only when SUCCESS is "1" and the id
							// matches; all other replies are consumed and ignored.
							if(SUCCESS.equals(reply) && receiveMessageId.equals(replyId)) {
								count++;
							}
						}
					}
					success=true;
				}else{
					success=true;
				}
			}
		} catch(Exception e){
			// Any JMS or I/O failure is printed and reported as false.
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Returns true while rows arrive. On the null end-of-input row, it sends everything in one
	 * message and then returns false to stop the run loop.
	 */
	@Override
	public boolean processRow(StepMetaInterface smi,StepDataInterface sdi) throws KettleException {
		meta=(MQWriterMeta)smi;
		data=(MQWriterData)sdi;
		boolean bReturn=false;

		Object[] r=getRow();
		try{
			if (r != null) {    //buffer the row
				setBuffer(r);
				incrementLinesInput();
				bReturn=true;

			}else{//All row has been complete
				// The input row metadata is null when no row ever arrived; an empty message is
				// still sent in that case.
				if (getInputRowMeta() != null) {
					setMetaToSend(getInputRowMeta());
				}
				initConns();
				// A 500 ms drain keeps the wait short before sending.
				reveiveUselessReplys(500);
				boolean sent = sendMessage();
				stopConns();
				// A failed send throws before any rows are passed on.
				if(!sent){
					throw new KettleException();
				}

				// Object messages forward every buffered row; the file-based types count a single
				// output line.
				if(meta.getMessageType() == OBJECTMESSAGE) {
					for(Object[] ro : rows){
						putRow(getInputRowMeta(), ro);
						incrementLinesOutput();
					}
				}else{
					incrementLinesOutput();
				}
				setOutputDone();
				bReturn=false;
			}

		}catch (Exception e) {
			logError(Const.getStackTracker(e));
			// The cause is logged first and then wrapped, keeping only its stack trace.
			KettleException ke = new KettleException();
			ke.setStackTrace(e.getStackTrace());
			throw ke;
		}finally{
			try {
				// Connections are closed again here, so they are released when an exception skips
				// the first stopConns.
				stopConns();
			}catch (Exception e) {
				setOutputDone();
				logError(Const.getStackTracker(e));
				KettleException ke = new KettleException();
				ke.setStackTrace(e.getStackTrace());
				throw ke;
			}
		}
		return bReturn;
	}

	@Override
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		// meta and data are set here so that run() can pass them to processRow.
		meta=(MQWriterMeta)smi;
		data=(MQWriterData)sdi;

		return super.init(smi, sdi);
	}

	/**
	 * Calls processRow until it returns false or the step is stopped; dispose, the summary and
	 * markStop always run.
	 */
	@Override
	public void run() {
		try{
			logBasic(Messages.getString("MQWriter.Log.StartingToRun")); //$NON-NLS-1$
			while (processRow(meta, data) && !isStopped());
		}catch(Exception e){
			logError(Messages.getString("MQWriter.Log.UnexpectedError")+" : "+e.toString()); //$NON-NLS-1$ //$NON-NLS-2$
			logError(Const.getStackTracker(e));
			setErrors(1);
			stopAll();
		}finally{
			dispose(meta, data);
			logSummary();
			markStop();
		}
	}

	/**
	 * Sends a test object message, a list holding one string Value, to topic "test". The broker
	 * URL comes from the mq.url system property, and the message lives for 300000 ms.
	 */
	public static void main(String[] args) {
		try {
			ConnectionFactory connectionFactory =new ActiveMQConnectionFactory(System.getProperty("mq.url", "tcp://192.168.1.231:61616"));
			Connection connection=connectionFactory.createConnection();
			String cid=Long.toHexString(new Random(System.currentTimeMillis()).nextLong());
			connection.setClientID(cid);

			connection.start();
			Session session=connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			ObjectMessage message=session.createObjectMessage();
			message.setJMSMessageID("MSG_"+cid);

			Value v=new Value("a","a");
			v.setType(Value.VALUE_TYPE_STRING);
			ArrayList<Value> list=new ArrayList<Value>();
			list.add(v);
			message.setObject(list);

			Topic topic=session.createTopic("test");
			MessageProducer mp=session.createProducer(topic);
			mp.setDeliveryMode(DeliveryMode.PERSISTENT);
			mp.setTimeToLive(1000 * 60 * 5);
			mp.send(message);
			mp.close();

			session.close();
			connection.close();
		} catch (JMSException e) {
			e.printStackTrace();
		}
	}
}
