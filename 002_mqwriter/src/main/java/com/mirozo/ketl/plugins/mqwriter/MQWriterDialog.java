/*
 * Builds and runs the settings dialog for a message-queue writer step, copying values between an
 * MQWriterMeta and SWT widgets. open() creates every widget and listener, calls getData() to fill
 * them from the meta, then runs the event loop until ok() or cancel() disposes the shell, and
 * returns the step name, or null after cancel. The message-type combo decides which of the file
 * and FTP rows are shown, and it re-attaches the subject row below the lowest visible row, so the
 * rows chained under the subject move with it. The test button runs get(), which tries a broker
 * connection and, for the FTP type, an FTP login, and then reports the result in a message box.
 * ok() writes the widget values back to the meta only when the step name is filled and both
 * numeric fields parse.
 */
package com.mirozo.ketl.plugins.mqwriter;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pentaho.di.core.Const;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepDialogInterface;
import org.pentaho.di.ui.core.widget.ColumnInfo;
import org.pentaho.di.ui.trans.step.BaseStepDialog;

import org.apache.commons.net.ftp.FTPClient;

public class MQWriterDialog  extends BaseStepDialog  implements StepDialogInterface{
	/**
	 * Item indices of the confirm combo: open() adds the no entry first and the yes entry second,
	 * and the meta's confirm value is stored and restored as this index.
	 */
	private static final int NO_CONFIRM = 0;//不保证； 
	private static final int CONFIRM = 1;//保证 
	/**
	 * 0, 1 and 2 follow the add order in open(): rows as an object message, a file as a bytes
	 * message, a file as an FTP blob. Inserting a combo item shifts the meaning of every stored
	 * message type.
	 */
	private static final int MESSAGE_TYPE_OBJECT = 0;//对象消息 
	private static final int MESSAGE_TYPE_FILE = 1;//文件消息 
	private static final int MESSAGE_TYPE_FTP = 2;//FTP消息 
	/**
	 * Step settings shared with the caller: getData() reads them, ok() writes them, and every
	 * widget edit marks them as changed.
	 */
	private MQWriterMeta input;

	private Label IP ;
	private Text IPText ;
	private FormData IPldata, IPdata ;
	
	private Label port ;
	private Text portText ;
	private FormData portldata, portdata ;
	
	private Label ftpIP ;
	private Text ftpIPText ;
	private FormData ftpIPldata, ftpIPdata ;
	
	private Label ftpPort ;
	private Text ftpPortText ;
	private FormData ftpPortldata, ftpPortdata ;
	
	private Label ftpUsername ;
	private Text ftpUsernameText ;
	private FormData ftpUsernameldata, ftpUsernamedata ;
	
	private Label ftpPassword ;
	private Text ftpPasswordText ;
	private FormData ftpPasswordldata, ftpPassworddata ;
	
	private Label subject ;
	private Text subjectText ;
	/**
	 * Kept as fields because the message-type listener and getData() replace their top attachment
	 * to move the subject row, and with it the node, confirm and timeout rows below it.
	 */
	private FormData sublFields, subFields ;
	
	private Label jiedian ;
	private Text jiedianText ;
	private FormData ljiedianData, jiedianData ;
	
	private Label messageType ;
	private CCombo  cMessageType;
	private FormData lmessageData, messageData;
	
	
	private Button fileButton;
	private Text fileName;
	/**
	 * The file row has no label: the path text spans from the middle to 90% of the width, and the
	 * browse button fills the rest.
	 */
	private FormData filePath,butttonName;
	
	
	private Label wlType;
	private CCombo wType;
	private FormData fdlType, fdType;

	private Label confirm;
	private CCombo cconfirm;
	private FormData lconfirmData, confirmData;
	
	private Label timeout ;
	private Text timeoutText;
	private FormData timeoutldata, timeoutdata;
	
	private ColumnInfo[] colinf;
	private Map<String, Integer> inputFields;

	/**
	 * The same object is cast to BaseStepMeta for the base dialog and to MQWriterMeta here, so the
	 * caller must pass an MQWriterMeta.
	 */
	public MQWriterDialog(Shell parent, Object in, TransMeta tr, String sname) {
		super(parent, (BaseStepMeta) in, tr, sname);
		input = (MQWriterMeta) in;
		inputFields = new HashMap<String, Integer>();
	}	
	
	public String open() {
		Shell parent = getParent();
		Display display = parent.getDisplay();
		shell = new Shell(parent,  SWT.DIALOG_TRIM |  SWT.MIN | SWT.MAX | SWT.RESIZE);
		props.setLook(shell);
		setShellImage(shell, input);
		// Shared by every input, so any text or combo change marks the meta as changed, including
		// the setText and select calls that getData() makes while loading.
		ModifyListener lsMod = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				input.setChanged();
			}
		};
		// Saved before any widget is filled, because loading fires lsMod; the saved flag is put
		// back after getData() and again on cancel.
		changed = input.hasChanged();
		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 5;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText(Messages.getString("MQWriterDialog.Shell.Title"));
		// Percentage of the shell width where the label column ends and the input column starts.
		int middle = props.getMiddlePct();
		int margin = 4;

		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(Messages.getString("MQWriterDialog.Stepname.Label"));
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		// Starts with the current step name held by the base dialog; ok() copies the edited name
		// back into stepname.
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);
		
		wlType = new Label(shell, SWT.RIGHT);
		wlType.setText(Messages.getString("MQWriterDialog.Type.Label"));
		props.setLook(wlType);
		fdlType = new FormData();
		fdlType.left = new FormAttachment(0, 0);
		fdlType.right = new FormAttachment(middle, -margin);
		// Each row is attached below the row above it, so the rows stack in the order they are
		// created here, except where a listener later moves the subject row.
		fdlType.top = new FormAttachment(wStepname, margin);
		wlType.setLayoutData(fdlType);
		wType = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		// This is the only broker type offered; index 0 is also the index the type listener maps
		// to port 61616.
		wType.add(Messages.getString("MQWriterDialog.Type.active"));
		wType.select(0); 
		props.setLook(wType);
		wType.addModifyListener(lsMod);
		fdType = new FormData();
		fdType.left = new FormAttachment(middle, 0);
		fdType.top = new FormAttachment(wStepname, margin);
		fdType.right = new FormAttachment(100, 0);
		wType.setLayoutData(fdType);
		
		//表单
		//IP
		IP = new Label(shell, SWT.RIGHT);
		IP.setText(Messages.getString("MQWriterDialog.IP.Label"));
 		 props.setLook(IP);
 		 IPldata = new FormData();
 		IPldata.left = new FormAttachment(0, 0);
 		IPldata.right = new FormAttachment(middle, -margin);
 		IPldata.top = new FormAttachment(wType, margin);
 		IP.setLayoutData(IPldata);
 		IPText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(IPText);
 		IPText.addModifyListener(lsMod);
 		IPdata = new FormData();
 		IPdata.left = new FormAttachment(middle, 0);
 		IPdata.top = new FormAttachment(wType, margin);
 		IPdata.right = new FormAttachment(100, 0);
 		IPText.setLayoutData(IPdata);
 		
 		//port
 		port = new Label(shell, SWT.RIGHT);
 		port.setText(Messages.getString("MQWriterDialog.Port.Label"));
 		 props.setLook(port);
 		portldata = new FormData();
 		portldata.left = new FormAttachment(0, 0);
 		portldata.right = new FormAttachment(middle, -margin);
 		portldata.top = new FormAttachment(IPText, margin*2);
 		port.setLayoutData(portldata);
 		portText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(portText);
 		portText.addModifyListener(lsMod);
 		portdata = new FormData();
 		portdata.left = new FormAttachment(middle, 0);
 		portdata.top = new FormAttachment(IPText, margin*2);
 		portdata.right = new FormAttachment(100, 0);
 		portText.setLayoutData(portdata);
 		
 		//messgeType
 		messageType = new Label(shell, SWT.RIGHT);
 		messageType.setText(Messages.getString("MQWriterDialog.messagesType.Label"));
 		 props.setLook(messageType);
 		lmessageData = new FormData();
 		lmessageData.left = new FormAttachment(0, 0);
 		lmessageData.right = new FormAttachment(middle, -margin);
 		lmessageData.top = new FormAttachment(port, margin*3);
 		messageType.setLayoutData(lmessageData);
 		cMessageType = new CCombo(shell,SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
 		// The add order fixes the indices that are compared with the MESSAGE_TYPE constants and
 		// saved to the meta; index 0 stays selected until getData() selects the stored type.
 		cMessageType.add(Messages.getString("MQWriterDialog.Type.bytesMessages"));
 		cMessageType.add(Messages.getString("MQWriterDialog.Type.objectMessages"));
 		cMessageType.add(Messages.getString("MQWriterDialog.Type.ftpMessages"));
 		cMessageType.select(MESSAGE_TYPE_OBJECT);
 		props.setLook(cMessageType);
 		cMessageType.addModifyListener(lsMod);
 		messageData = new FormData();
 		messageData.left = new FormAttachment(middle, 0);
 		messageData.top = new FormAttachment(portText, margin);
 		messageData.right = new FormAttachment(100, 0);
 		cMessageType.setLayoutData(messageData);
 		

		// Read-only, so the path changes only through the browse button or getData().
		fileName = new Text(shell, SWT.SINGLE | SWT.BORDER  | SWT.READ_ONLY );
		 props.setLook(fileName);
		 fileName.addModifyListener(lsMod);
		filePath = new FormData();
		filePath.left = new FormAttachment(middle, 0);
		filePath.right = new FormAttachment(90, 0);
		filePath.top = new FormAttachment(cMessageType, margin*2);
		fileName.setLayoutData(filePath);
		
		// Sits to the right of the path text in the same row, taking the remaining width.
		fileButton = new Button(shell, SWT.PUSH | SWT.CENTER);
		fileButton.setText(Messages.getString("MQWriterDialog.file.browse"));
		butttonName = new FormData();
		butttonName.top = new FormAttachment(cMessageType, margin*2);
		butttonName.right = new FormAttachment(100, 0);
		butttonName.left = new FormAttachment(fileName, margin);
		fileButton.setLayoutData(butttonName);
		
		
		//比上面表单多的一些
		//ftpIP
		ftpIP = new Label(shell, SWT.RIGHT);
		ftpIP.setText(Messages.getString("MQWriterDialog.FtpIP.Label"));
 		 props.setLook(ftpIP);
		ftpIPldata = new FormData();
		ftpIPldata.left = new FormAttachment(0, 0);
		ftpIPldata.right = new FormAttachment(middle, -margin);
		// The FTP rows start below the path text, so in FTP mode the path row stays visible above
		// them.
		ftpIPldata.top = new FormAttachment(fileName, margin);
		ftpIP.setLayoutData(ftpIPldata);
		ftpIPText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(ftpIPText);
 		ftpIPText.addModifyListener(lsMod);
		ftpIPdata = new FormData();
		ftpIPdata.left = new FormAttachment(middle, 0);
		ftpIPdata.top = new FormAttachment(fileName, margin);
		ftpIPdata.right = new FormAttachment(100, 0);
		ftpIPText.setLayoutData(ftpIPdata);
		
 		
		//ftpPort
 		ftpPort = new Label(shell, SWT.RIGHT);
 		ftpPort.setText(Messages.getString("MQWriterDialog.FtpPort.Label"));
 		 props.setLook(ftpPort);
		ftpPortldata = new FormData();
		ftpPortldata.left = new FormAttachment(0, 0);
		ftpPortldata.right = new FormAttachment(middle, -margin);
		ftpPortldata.top = new FormAttachment(ftpIPText, margin*2);
		ftpPort.setLayoutData(ftpPortldata);
		ftpPortText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(ftpPortText);
 		ftpPortText.addModifyListener(lsMod);
		ftpPortdata = new FormData();
		ftpPortdata.left = new FormAttachment(middle, 0);
		ftpPortdata.top = new FormAttachment(ftpIPText, margin*2);
		ftpPortdata.right = new FormAttachment(100, 0);
		ftpPortText.setLayoutData(ftpPortdata);
		
		
		//ftpUsername
 		ftpUsername = new Label(shell, SWT.RIGHT);
		ftpUsername.setText(Messages.getString("MQWriterDialog.FtpUsername.Label"));
 		 props.setLook(ftpUsername);
		ftpUsernameldata = new FormData();
		ftpUsernameldata.left = new FormAttachment(0, 0);
		ftpUsernameldata.right = new FormAttachment(middle, -margin);
		ftpUsernameldata.top = new FormAttachment(ftpPortText, margin*2);
		ftpUsername.setLayoutData(ftpUsernameldata);
		ftpUsernameText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(ftpUsernameText);
 		ftpUsernameText.addModifyListener(lsMod);
		ftpUsernamedata = new FormData();
		ftpUsernamedata.left = new FormAttachment(middle, 0);
		ftpUsernamedata.top =new FormAttachment(ftpPortText, margin*2);
		ftpUsernamedata.right = new FormAttachment(100, 0);
		ftpUsernameText.setLayoutData(ftpUsernamedata);
		
		//ftpPassword
 		ftpPassword = new Label(shell, SWT.RIGHT);
 		ftpPassword.setText(Messages.getString("MQWriterDialog.FtpPassword.Label"));
 		 props.setLook(ftpPassword);
		ftpPasswordldata = new FormData();
		ftpPasswordldata.left = new FormAttachment(0, 0);
		ftpPasswordldata.right = new FormAttachment(middle, -margin);
		ftpPasswordldata.top = new FormAttachment(ftpUsernameText, margin*2);
		ftpPassword.setLayoutData(ftpPasswordldata);
		// Only masks what is shown on screen; get() and ok() still read the plain text.
		ftpPasswordText = new Text(shell, SWT.SINGLE | SWT.LEFT  | SWT.PASSWORD |  SWT.BORDER);
 		 props.setLook(ftpPasswordText);
 		ftpPasswordText.addModifyListener(lsMod);
		ftpPassworddata = new FormData();
		ftpPassworddata.left = new FormAttachment(middle, 0);
		ftpPassworddata.top = new FormAttachment(ftpUsernameText, margin*2);
		ftpPassworddata.right = new FormAttachment(100, 0);
		ftpPasswordText.setLayoutData(ftpPassworddata);
		
		//file监听事件
		fileButton.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {  
            	// The browser starts from the current path text; a cancelled browse returns null
            	// and leaves the path unchanged.
            	FileDialog dialog = new FileDialog(shell, SWT.NONE);  
            	dialog.setFilterPath(fileName.getText()); 
                String file = dialog.open();  
                if (file != null) {  
                	fileName.setText(file);  
                }  
            }  
        });  
		
		//类型，默认61616 有变化的时候 默认9009
		wType.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {  
            	// Runs only when the user picks an item, not when getData() calls select(), so a
            	// loaded port is kept until a type is picked; picking one overwrites any typed
            	// port, with 61616 for index 0 and 9009 for any other index.
            	if( wType.getSelectionIndex()==0){
            		portText.setText("61616"); 
            	}else{
            		portText.setText("9009");  
            	}
            }  
        });  

		
 		
 		//subject
 		subject = new Label(shell, SWT.RIGHT);
 		subject.setText(Messages.getString("MQWriterDialog.Subject.Label"));
  		props.setLook(subject);
 		sublFields = new FormData();
 		sublFields.left = new FormAttachment(0, 0);
 		sublFields.right = new FormAttachment(middle, -margin);
 		// Initial attachment, directly below the message type; the message-type listener and
 		// getData() replace it when file or FTP rows are shown, so that the subject does not cover
 		// them.
 		sublFields.top = new FormAttachment(messageType, margin*2);
 		subject.setLayoutData(sublFields);
 		subjectText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(subjectText);
 		subjectText.addModifyListener(lsMod);
 		subFields = new FormData();
 		subFields.left = new FormAttachment(middle, 0);
 		subFields.top = new FormAttachment(messageType, margin*2);
 		subFields.right = new FormAttachment(100, 0);
 		subjectText.setLayoutData(subFields);
 		
 		//几个节点
 		jiedian = new Label(shell, SWT.RIGHT);
 		jiedian.setText(Messages.getString("MQWriterDialog.jiedian.Label"));
 		props.setLook(jiedian);
 		ljiedianData = new FormData();
 		ljiedianData.left = new FormAttachment(0, 0);
 		ljiedianData.right = new FormAttachment(middle, -margin);
 		// The node, confirm and timeout rows all hang off the subject text, so moving the subject
 		// moves all three.
 		ljiedianData.top = new FormAttachment(subjectText, margin*2);
 		jiedian.setLayoutData(ljiedianData);
 		jiedianText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		props.setLook(jiedianText);
 		jiedianText.addModifyListener(lsMod);
 		jiedianData = new FormData();
 		jiedianData.left = new FormAttachment(middle, 0);
 		jiedianData.top = new FormAttachment(subjectText, margin*2);
 		jiedianData.right = new FormAttachment(100, 0);
 		jiedianText.setLayoutData(jiedianData);
 		
 		//是否确认
 		confirm = new Label(shell, SWT.RIGHT);		
 		confirm.setText(Messages.getString("MQWriterDialog.confirm.label"));
 		 props.setLook(confirm);
		lconfirmData = new FormData();
		lconfirmData.left = new FormAttachment(0, 0);
		lconfirmData.right = new FormAttachment(middle, -margin);
		lconfirmData.top = new FormAttachment(jiedianText, margin);
		confirm.setLayoutData(lconfirmData);
		cconfirm = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		cconfirm.add(Messages.getString("MQWriterDialog.Type.no"));
		cconfirm.add(Messages.getString("MQWriterDialog.Type.yes"));
		cconfirm.select(NO_CONFIRM);
		 props.setLook(cconfirm);
		cconfirm.addModifyListener(lsMod);
		confirmData = new FormData();
		confirmData.left = new FormAttachment(middle, 0);
		confirmData.top = new FormAttachment(jiedianText, margin);
		confirmData.right = new FormAttachment(100, 0);
		cconfirm.setLayoutData(confirmData);
		
		
		// Index 0 hides the timeout row and 1 shows it; getData does the same for the stored
		// index.
		cconfirm.addSelectionListener(new SelectionAdapter() {  
            // The timeout label and text are assigned further down in open(); this works because
            // the handler only runs on a later user selection, after open() has created them.
            public void widgetSelected(SelectionEvent e) {  
            	if(cconfirm.getSelectionIndex() == NO_CONFIRM){
            		timeout.setVisible(false);
            		timeoutText.setVisible(false);
            	}else if(cconfirm.getSelectionIndex() == CONFIRM){
            		timeout.setVisible(true);
            		timeoutText.setVisible(true);
            	}
            }  
        });  
		
	
		
		//超时
 		timeout = new Label(shell, SWT.RIGHT);
 		timeout.setText(Messages.getString("MQWriterDialog.Timeout.Label"));
  		props.setLook(timeout);
 		timeoutldata = new FormData();
 		timeoutldata.left = new FormAttachment(0, 0);
 		timeoutldata.right = new FormAttachment(middle, -margin);
 		// Nothing else is attached to the timeout row, so hiding it leaves no other row out of
 		// place.
 		timeoutldata.top = new FormAttachment(confirm, margin*2);
 		timeout.setLayoutData(timeoutldata);
 		timeoutText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
 		 props.setLook(timeoutText);
 		timeoutText.addModifyListener(lsMod);
 		timeoutdata = new FormData();
 		timeoutdata.left = new FormAttachment(middle, 0);
 		timeoutdata.top = new FormAttachment(confirm, margin*2);
 		timeoutdata.right = new FormAttachment(100, 0);
 		timeoutText.setLayoutData(timeoutdata);
 		// Hidden until getData or the confirm combo shows it. The timeout text still holds the
 		// loaded value, and ok() saves it whether or not it is visible.
 		timeout.setVisible(false);
 		timeoutText.setVisible(false);
		
 		
 		//监听事件
 		cMessageType.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {  
            	// Object type hides the file and FTP rows and puts the subject back under the
            	// message type; shell.layout() is needed because changing a FormData does not lay
            	// out the shell again by itself.
            	if(cMessageType.getSelectionIndex()==MESSAGE_TYPE_OBJECT){//hide
            		fileName.setVisible(false);
            		fileButton.setVisible(false);
            		ftpIP.setVisible(false);
            		ftpIPText.setVisible(false);
            		ftpPort.setVisible(false);
            		ftpPortText.setVisible(false);
            		ftpUsername.setVisible(false);
            		ftpUsernameText.setVisible(false);
            		ftpPassword.setVisible(false);
            		ftpPasswordText.setVisible(false);
            		
            		sublFields.top = new FormAttachment(messageType, 10);
            		subFields.top = new FormAttachment(messageType, 10);
            		shell.layout();
            	}else if(cMessageType.getSelectionIndex()==MESSAGE_TYPE_FILE){//show file 
            		// File type moves the subject below the path row and hides the FTP rows.
            		sublFields.top = new FormAttachment(fileName, 10);
            		subFields.top = new FormAttachment(fileName, 10);
            		fileName.setVisible(true);
            		fileButton.setVisible(true);
            		ftpIP.setVisible(false);
            		ftpIPText.setVisible(false);
            		ftpPort.setVisible(false);
            		ftpPortText.setVisible(false);
            		ftpUsername.setVisible(false);
            		ftpUsernameText.setVisible(false);
            		ftpPassword.setVisible(false);
            		ftpPasswordText.setVisible(false);
            		shell.layout();
            	}else if(cMessageType.getSelectionIndex()==MESSAGE_TYPE_FTP){//show ftp
            		// FTP type moves the subject below the password label, the last FTP row, and
            		// shows every file and FTP row.
            		sublFields.top = new FormAttachment(ftpPassword, 10);
            		subFields.top = new FormAttachment(ftpPassword, 10);
            		fileName.setVisible(true);
            		fileButton.setVisible(true);
            		ftpIP.setVisible(true);
            		ftpIPText.setVisible(true);
            		ftpPort.setVisible(true);
            		ftpPortText.setVisible(true);
            		ftpUsername.setVisible(true);
            		ftpUsernameText.setVisible(true);
            		ftpPassword.setVisible(true);
            		ftpPasswordText.setVisible(true);
            		shell.layout();
            	}
            }  
        });  
		
		// buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(Messages.getString("System.Button.OK")); //$NON-NLS-1$
		wGet = new Button(shell, SWT.PUSH);
		wGet.setText(Messages.getString("MQWriterDialog.test")); //$NON-NLS-1$
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(Messages.getString("System.Button.Cancel")); //$NON-NLS-1$

		// The base class's wGet slot holds the connection-test button, and its handler calls
		// get().
		setButtonPositions(new Button[] { wOK, wGet, wCancel }, margin, null);

		// Add listeners
		lsCancel = new Listener() {
			public void handleEvent(Event e) {
				cancel();
			}
		};
		
		lsGet = new Listener() {
			public void handleEvent(Event e) {
				get();
			}
		};
		
		
		lsOK = new Listener() {
			public void handleEvent(Event e) {
				ok();
			}
		};
		
		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);
		wGet.addListener(SWT.Selection, lsGet);
		
		// Pressing Enter in the step name field acts like OK.
		lsDef = new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				ok();
			}
		};
		wStepname.addSelectionListener(lsDef);
		
		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter() {
			// Closing the window counts as cancel, so the changed flag is restored and open()
			// returns null.
			public void shellClosed(ShellEvent e) {
				cancel();
			}
		});
		setSize();
		// Fills the widgets from the meta; its setText calls fire lsMod and mark the meta as
		// changed, so the next line puts back the flag saved before loading.
		getData();
		input.setChanged(changed);
		shell.open();
		// Modal loop: it dispatches events until ok() or cancel() disposes the shell, and only
		// then does open() return.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Set to the entered name by ok(), or to null by cancel() or a window close.
		return stepname;
	}
/**
 * 测试连接功能
 */
	private void get() {
		// The result starts true and becomes false on any exception, including a non-numeric FTP
		// port, or on a rejected FTP login; the stack trace goes to standard error, and the user
		// sees only the OK or error message.
		boolean result = true;
		try {
			String url = "tcp://" + IPText.getText() + ":" + portText.getText();
			
			ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
					url);
			// Creating the connection is what contacts the broker; no session or message is made,
			// and the connection is closed right away.
			Connection connection = connectionFactory.createConnection();
			connection.close();
			
			// The FTP check runs only if the broker check succeeded, because a broker failure
			// jumps straight to a catch block.
			if (cMessageType.getSelectionIndex() == MESSAGE_TYPE_FTP) {
				FTPClient fc = new FTPClient();
				fc.connect(ftpIPText.getText(),Integer.parseInt(ftpPortText.getText()));//ftp地址和端口
				try {
					// login reports rejected credentials by returning false rather than throwing,
					// so result carries that outcome; the finally block disconnects whether login
					// succeeds, fails or throws.
					result = fc.login(ftpUsernameText.getText(), ftpPasswordText.getText());
				} finally {
					fc.disconnect();
				}
			}
			
		} catch (JMSException e1) {
			result = false;
			e1.printStackTrace();
		} catch (Exception e2) {
			result = false;
			e2.printStackTrace();
		}
		// Both outcomes use the same box and title; only the message text differs.
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText(Messages.getString("messageQeue.Connected"));
		if (result) {
			box.setMessage(Messages.getString("messageQeue.OK"));
			box.open();
		} else {
			box.setMessage(Messages.getString("messageQeue.error"));
			box.open();
		}
	}
	
	
	/**
	 * Copies the meta into the widgets and sets the visibility to match. Null strings leave a
	 * field empty as it was created, the two int values are always written, and the combos are
	 * selected by the stored index; because select() sends no selection event, the visibility that
	 * the listeners would set is repeated here.
	 */
	public void getData() {
		if (input.getIP() != null)
			IPText.setText(input.getIP());
		if (input.getPort() != null)
			portText.setText(input.getPort());
		if (input.getFtpIP() != null)
			ftpIPText.setText(input.getFtpIP());
		if (input.getFtpPort() != null)
			ftpPortText.setText(input.getFtpPort());
		if (input.getFtpUsername() != null)
			ftpUsernameText.setText(input.getFtpUsername());
		if (input.getFtpPassword() != null)
			ftpPasswordText.setText(input.getFtpPassword());
		if (input.getSubject() != null)
			subjectText.setText(input.getSubject());
		
		if (input.getFilePath() != null)
			fileName.setText(input.getFilePath());
		// Both int values are shown as decimal text, and ok() parses them back, so any value the
		// meta holds, including its default, round-trips unchanged.
		timeoutText.setText(Integer.toString(input.getTimeout()));
		jiedianText.setText(Integer.toString(input.getJiedian()));
		
		wType.select(input.getMqType());
		cconfirm.select(input.getConfirm());
		// Only a stored value of CONFIRM shows the timeout row; any other value hides it.
		timeout.setVisible(input.getConfirm() == CONFIRM);
		timeoutText.setVisible(input.getConfirm() == CONFIRM);
		cMessageType.select(input.getMessageType());
		// A stored message type other than 0, 1 or 2 changes nothing here, so every file and FTP
		// row stays visible as created and the subject stays under the message type label.
		if(input.getMessageType() == MESSAGE_TYPE_OBJECT){//hide
    		fileName.setVisible(false);
    		fileButton.setVisible(false);
    		ftpIP.setVisible(false);
    		ftpIPText.setVisible(false);
    		ftpPort.setVisible(false);
    		ftpPortText.setVisible(false);
    		ftpUsername.setVisible(false);
    		ftpUsernameText.setVisible(false);
    		ftpPassword.setVisible(false);
    		ftpPasswordText.setVisible(false);
    		
    		sublFields.top = new FormAttachment(cMessageType, 10);
    		subFields.top = new FormAttachment(cMessageType, 10);
    		shell.layout();
    	}else if(input.getMessageType()==MESSAGE_TYPE_FILE){//show file 
    		fileName.setVisible(true);
    		fileButton.setVisible(true);
    		ftpIP.setVisible(false);
    		ftpIPText.setVisible(false);
    		ftpPort.setVisible(false);
    		ftpPortText.setVisible(false);
    		ftpUsername.setVisible(false);
    		ftpUsernameText.setVisible(false);
    		ftpPassword.setVisible(false);
    		ftpPasswordText.setVisible(false);
    		sublFields.top = new FormAttachment(fileName, 10);
    		subFields.top = new FormAttachment(fileName, 10);
    		shell.layout();
    	}else if(input.getMessageType()==MESSAGE_TYPE_FTP){//show ftp
    	 
    		fileName.setVisible(true);
    		fileButton.setVisible(true);
    		ftpIP.setVisible(true);
    		ftpIPText.setVisible(true);
    		ftpPort.setVisible(true);
    		ftpPortText.setVisible(true);
    		ftpUsername.setVisible(true);
    		ftpUsernameText.setVisible(true);
    		ftpPassword.setVisible(true);
    		ftpPasswordText.setVisible(true);
    		sublFields.top = new FormAttachment(ftpPassword, 10);
    		subFields.top = new FormAttachment(ftpPassword, 10);
    		shell.layout();
    	}
	

	}

	/**
	 * Setting stepname to null makes open() return null; restoring the flag saved before loading
	 * leaves the meta flagged only if it was flagged before the dialog opened.
	 */
	private void cancel() {
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	private void ok() {
		// With an empty step name, or a node count or timeout that is no number, nothing is saved
		// and the dialog stays open.
		if (Const.isEmpty(wStepname.getText())) 	return; 
		int jiedianValue, timeoutValue;
		try {
			// An empty node count is stored as 0; any other text must parse as an int. Timeout
			// has no empty fallback, so its text must parse as an int even while the row is hidden.
			jiedianValue = Integer.parseInt(Const.isEmpty(jiedianText.getText())?"0":jiedianText.getText());
			timeoutValue = Integer.parseInt(timeoutText.getText());
		} catch (NumberFormatException e) {
			return;
		}
		
		// Nothing is written until both numbers have parsed, so a failed parse leaves the meta
		// untouched.
		stepname = wStepname.getText();
		input.setIP(IPText.getText());
		input.setSubject(subjectText.getText());
		input.setPort(portText.getText());
		// The FTP settings and file path are saved whatever message type is selected, so they are
		// kept when the type is switched.
		input.setFtpIP(ftpIPText.getText());
		input.setFtpPort(ftpPortText.getText());
		input.setFtpUsername(ftpUsernameText.getText());
		input.setFtpPassword(ftpPasswordText.getText());
		// The combos are saved as selection indices, which is the form getData() passes back to
		// select().
		input.setMqType(wType.getSelectionIndex());
	
		input.setConfirm(cconfirm.getSelectionIndex());
		input.setJiedian(jiedianValue);
		input.setTimeout(timeoutValue);
  
		input.setMessageType(cMessageType.getSelectionIndex());
		input.setFilePath(fileName.getText());
		// Disposing the shell ends the loop in open(), which then returns the new step name.
		dispose();
	}

 
}
