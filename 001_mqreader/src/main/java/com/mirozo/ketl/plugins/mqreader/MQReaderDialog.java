/*
 * Builds and runs the settings dialog for a message-queue reader step. open() lays out SWT widgets
 * with a FormLayout, getData() copies the values held by MQReaderMeta into them, and ok() writes
 * them back before the shell is disposed. The message-type combo decides which extra rows are
 * shown: index 0 hides the file and FTP rows, 1 shows only the file path, and 2 shows the file
 * path plus FTP host, port, user and password, with the subject row moved below the last visible
 * row. The test button runs get(), which checks the broker and, for type 2, the FTP login, then
 * reports the result in a message box.
 */
package com.mirozo.ketl.plugins.mqreader;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPReply;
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

/**
 * The shell, props, step name widgets, the OK, Get and Cancel buttons and their listeners come
 * from BaseStepDialog; the fields below keep the widgets and their FormData so listeners and
 * getData() can reach them after open() builds them.
 */
public class MQReaderDialog extends BaseStepDialog implements StepDialogInterface
{
	/**
	 * Step settings edited in place: getData() reads them, the shared modify listener marks them
	 * changed, and only ok() stores widget values back into them.
	 */
	private MQReaderMeta input;

	//输入域
	private Label IP,port;

	//mq IP
	private Text IPText;
	
	private FormData IPldata,IPdata;

	//mq port
	private Text portText;
	
	private FormData portldata,portdata;
	
	//ftp ip 常用默认port号 ftp 21 SSH 22 telnet 23 smtp 25 dns 53
	//                      http 80 snmp 161 pop3 110 vnc 5900
	private Label ftpIP,ftpPort;
	
	//ftp IP
	private Text ftpIPText;
	
	private FormData ftpIPldata,ftpIPdata;
	
	//ftp port
	private Text ftpPortText;
	
	private FormData ftpPortldata,ftpPortdata;
	
	//ftp username
	private Label ftpUsername,ftpPassword;
	
	private Text ftpUsernameText;
	
	private FormData ftpUsernameldata,ftpUsernamedata;
	
	//ftp password
	private Text ftpPasswordText;
	
	private FormData ftpPasswordldata,ftpPassworddata;
	
	//mq subject
	private Label subject;

	private Text subjectText;

	/**
	 * Layout data of the subject label; it is the same object set as the label's layout data, so
	 * the message-type listener and getData() move the row by replacing its top attachment.
	 */
	private FormData sublFields;
	
	/**
	 * Layout data of the subject text, moved together with sublFields so label and field stay on
	 * one row.
	 */
	private FormData subFields;
	
	//是否确认mq
	private Label confirm;

	/**
	 * Two entries, no then yes; ok() stores the selection index 0 or 1 as the confirm setting and
	 * getData() selects it again.
	 */
	private CCombo cconfirm;

	private FormData lconfirmData;
	
	private FormData confirmData;

	//mq消息类型
	private Label messageType;

	/**
	 * Three entries in a fixed order; the index 0, 1 or 2 picks which rows are visible and, at 2,
	 * makes get() test the FTP login as well.
	 */
	private CCombo cMessageType;

	private FormData lmessageData;
	
	private FormData messageData;
	
	//文件读取路径(mq消息类型为文件时)
	private Button fileButton;

	/**
	 * Read-only, so its text changes only through the browse button or getData(); ok() saves the
	 * path whatever message type is chosen.
	 */
	private Text fileName;
	
	private FormData filePath,butttonName;

	//Timeout
	private Label timeout;
	
	private Text timeoutText;
	
	private FormData timeoutldata,timeoutdata;

	// mq type
	private Label wlType;

	/**
	 * Holds a single entry, so its selection index is 0 unless more entries are added; ok() saves
	 * that index as the queue type.
	 */
	private CCombo wType;

	private FormData fdlType, fdType;
	
	//subscriberName
	private Label subname;
	
	private Text subnameText;
	
	private FormData subnameldata,subnamedata; 
	
	private ColumnInfo[] colinf;

	private Map<String, Integer> inputFields;

	/**
	 * The object passed in must be an MQReaderMeta, because it is cast to BaseStepMeta for the
	 * base dialog and to MQReaderMeta here; any other type fails with ClassCastException.
	 */
	public MQReaderDialog(Shell parent, Object in, TransMeta transMeta, String sname)
	{
		super(parent, (BaseStepMeta) in, transMeta, sname);
		input = (MQReaderMeta) in;
		
		inputFields = new HashMap<String, Integer>();
	}

	/**
	 * Builds every widget, fills them from the meta, then runs the SWT event loop until ok() or
	 * cancel() disposes the shell; the result is the step name, or null after cancel().
	 */
	public String open()
	{
		Shell parent = getParent();
		Display display = parent.getDisplay();

		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.MIN);
		props.setLook(shell);
		setShellImage(shell, input);

		// Every editable widget shares this listener, so any text or selection change marks the
		// meta as changed.
		ModifyListener lsMod = new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				input.setChanged();
			}
		};
		// The changed flag is captured before any widget exists, because getData() later sets text
		// on the widgets and the resulting modify events would mark the meta changed.
		changed = input.hasChanged();

		FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = 6;
		formLayout.marginHeight = 5;
		shell.setLayout(formLayout);
		shell.setText(Messages.getString("MQReaderDialog.Shell.Title"));

		// middle is the percentage of the shell width where labels end and inputs begin: labels
		// attach their right edge to middle minus margin, inputs their left edge to middle.
		int middle = props.getMiddlePct();
		int margin = 4;

		// Stepname line
		wlStepname = new Label(shell, SWT.RIGHT);
		wlStepname.setText(Messages.getString("MQReaderDialog.Stepname.Label")); //$NON-NLS-1$
		props.setLook(wlStepname);
		fdlStepname = new FormData();
		fdlStepname.left = new FormAttachment(0, 0);
		fdlStepname.right = new FormAttachment(middle, -margin);
		fdlStepname.top = new FormAttachment(0, margin);
		wlStepname.setLayoutData(fdlStepname);
		wStepname = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		wStepname.setText(stepname);
		props.setLook(wStepname);
		wStepname.addModifyListener(lsMod);
		fdStepname = new FormData();
		fdStepname.left = new FormAttachment(middle, 0);
		fdStepname.top = new FormAttachment(0, margin);
		fdStepname.right = new FormAttachment(100, 0);
		wStepname.setLayoutData(fdStepname);

		wlType = new Label(shell, SWT.RIGHT);
		wlType.setText(Messages.getString("MQReaderDialog.Type.Label")); //$NON-NLS-1$ 
		props.setLook(wlType);
		fdlType = new FormData();
		fdlType.left = new FormAttachment(0, 0);
		fdlType.right = new FormAttachment(middle, -margin);
		fdlType.top = new FormAttachment(wStepname, margin);
		wlType.setLayoutData(fdlType);
		// Read-only so only listed entries can be chosen; its index is saved, not its label text.
		wType = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		wType.add(Messages.getString("MQReaderDialog.Type.active")); //$NON-NLS-1$ 
		wType.select(0);
		props.setLook(wType);
		wType.addModifyListener(lsMod);
		fdType = new FormData();
		fdType.left = new FormAttachment(middle, 0);
		fdType.top = new FormAttachment(wStepname, margin);
		fdType.right = new FormAttachment(100, 0);
		wType.setLayoutData(fdType);
		
		//mq IP
		IP = new Label(shell, SWT.RIGHT);
		IP.setText(Messages.getString("MQReaderDialog.IP.Label"));
		props.setLook(IP);
		IPldata = new FormData();
		IPldata.left = new FormAttachment(0, 0);
		IPldata.right = new FormAttachment(middle, -margin);
		IPldata.top = new FormAttachment(wType,  margin);
		IP.setLayoutData(IPldata);
		IPText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(IPText);
		IPText.addModifyListener(lsMod);
		IPdata = new FormData();
		IPdata.left = new FormAttachment(middle, 0);
		IPdata.top = new FormAttachment(wType, margin);
		IPdata.right = new FormAttachment(100, 0);
		IPText.setLayoutData(IPdata);
		
		//mq port
		port = new Label(shell, SWT.RIGHT);
		port.setText(Messages.getString("MQReaderDialog.Port.Label"));
		props.setLook(port);
		portldata = new FormData();
		portldata.left = new FormAttachment(0, 0);
		portldata.right = new FormAttachment(middle, -margin);
		// Rows are chained by top attachments to the widget above, so inserting a row means
		// re-pointing the next row's top attachment to the new widget.
		portldata.top = new FormAttachment(IPText, margin * 2);
		port.setLayoutData(portldata);
		portText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(portText);
		portText.addModifyListener(lsMod);
		portdata = new FormData();
		portdata.left = new FormAttachment(middle, 0);
		portdata.top = new FormAttachment(IPText, margin * 2);
		portdata.right = new FormAttachment(100, 0);
		portText.setLayoutData(portdata);
		
		//mq 消息类型
		messageType = new Label(shell, SWT.RIGHT);
		messageType.setText(Messages.getString("MQReaderDialog.messagesType.Label"));
		props.setLook(messageType);
		lmessageData = new FormData();
		lmessageData.left = new FormAttachment(0, 0);
		lmessageData.right = new FormAttachment(middle, -margin);
		lmessageData.top = new FormAttachment(portText,  margin * 3);
		messageType.setLayoutData(lmessageData);
		
		cMessageType = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		cMessageType.add(Messages.getString("MQReaderDialog.Type.bytesMessages")); //$NON-NLS-1$ 
		cMessageType.add(Messages.getString("MQReaderDialog.Type.objectMessages"));
		cMessageType.add(Messages.getString("MQReaderDialog.Type.ftpMessages"));
		cMessageType.select(0);
		props.setLook(cMessageType);
		cMessageType.addModifyListener(lsMod);
		messageData = new FormData();
		messageData.left = new FormAttachment(middle, 0);
		messageData.top = new FormAttachment(portText,  margin);
		messageData.right = new FormAttachment(100, 0);
		cMessageType.setLayoutData(messageData);
		
		
		//文件保存路径
		filePath = new FormData();
		fileName = new Text(shell, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		props.setLook(fileName);
		fileName.addModifyListener(lsMod);
		filePath.left = new FormAttachment(middle, 0);
		filePath.right = new FormAttachment(90, 0);
		filePath.top = new FormAttachment(cMessageType, 2 * margin);
		fileName.setLayoutData(filePath);
					
		fileButton = new Button(shell, SWT.PUSH | SWT.CENTER);
		fileButton.setText(Messages.getString("MQReaderDialog.file.browse"));
		butttonName = new FormData();
		butttonName.top = new FormAttachment(cMessageType, 2 * margin);
		butttonName.right = new FormAttachment(100, margin);
		butttonName.left = new FormAttachment(fileName, margin);
		fileButton.setLayoutData(butttonName);
		
		//ftpIP
		ftpIP = new Label(shell, SWT.RIGHT);
		ftpIP.setText(Messages.getString("MQReaderDialog.FtpIP.Label"));
		props.setLook(ftpIP);
		ftpIPldata = new FormData();
		ftpIPldata.left = new FormAttachment(0, 0);
		ftpIPldata.right = new FormAttachment(middle, -margin);
		// The FTP rows hang below the file path row, so they move with it; the message type
		// toggles their visibility, not their position.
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
		ftpPort.setText(Messages.getString("MQReaderDialog.FtpPort.Label"));
		props.setLook(ftpPort);
		ftpPortldata = new FormData();
		ftpPortldata.left = new FormAttachment(0, 0);
		ftpPortldata.right = new FormAttachment(middle, -margin);
		ftpPortldata.top = new FormAttachment(ftpIPText, margin * 2);
		ftpPort.setLayoutData(ftpPortldata);
		ftpPortText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(ftpPortText);
		ftpPortText.addModifyListener(lsMod);
		ftpPortdata = new FormData();
		ftpPortdata.left = new FormAttachment(middle, 0);
		ftpPortdata.top = new FormAttachment(ftpIPText, margin * 2);
		ftpPortdata.right = new FormAttachment(100, 0);
		ftpPortText.setLayoutData(ftpPortdata);
				
		//ftpUsername
		ftpUsername = new Label(shell, SWT.RIGHT);
		ftpUsername.setText(Messages.getString("MQReaderDialog.FtpUsername.Label"));
		props.setLook(ftpUsername);
		ftpUsernameldata = new FormData();
		ftpUsernameldata.left = new FormAttachment(0, 0);
		ftpUsernameldata.right = new FormAttachment(middle, -margin);
		ftpUsernameldata.top = new FormAttachment(ftpPortText, margin * 2);
		ftpUsername.setLayoutData(ftpUsernameldata);
		ftpUsernameText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(ftpUsernameText);
		ftpUsernameText.addModifyListener(lsMod);
		ftpUsernamedata = new FormData();
		ftpUsernamedata.left = new FormAttachment(middle, 0);
		ftpUsernamedata.top = new FormAttachment(ftpPortText, margin * 2);
		ftpUsernamedata.right = new FormAttachment(100, 0);
		ftpUsernameText.setLayoutData(ftpUsernamedata);	
		
		//FtpPassword   SWT.PASSWORD
		ftpPassword = new Label(shell, SWT.RIGHT);
		ftpPassword.setText(Messages.getString("MQReaderDialog.FtpPassword.Label"));
		props.setLook(ftpPassword);
		ftpPasswordldata = new FormData();
		ftpPasswordldata.left = new FormAttachment(0, 0);
		ftpPasswordldata.right = new FormAttachment(middle, -margin);
		ftpPasswordldata.top = new FormAttachment(ftpUsernameText, margin * 2);
		ftpPassword.setLayoutData(ftpPasswordldata);
		// SWT.PASSWORD masks the typed characters; getText() still returns the plain text, which
		// ok() stores and get() uses to log in.
		ftpPasswordText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER | SWT.PASSWORD);
		props.setLook(ftpPasswordText);
		ftpPasswordText.addModifyListener(lsMod);
		ftpPassworddata = new FormData();
		ftpPassworddata.left = new FormAttachment(middle, 0);
		ftpPassworddata.top = new FormAttachment(ftpUsernameText, margin * 2);
		ftpPassworddata.right = new FormAttachment(100, 0);
		ftpPasswordText.setLayoutData(ftpPassworddata);
		
		//浏览文件按钮
		fileButton.addSelectionListener(new SelectionAdapter() {  
            public void widgetSelected(SelectionEvent e) {  
               
                FileDialog fileDialog = new FileDialog(shell, SWT.NONE);  
                fileDialog.setFilterPath(fileName.getText());

                String fileurl = fileDialog.open();  
                if (fileurl != null) {  
                    fileName.setText(fileurl);  
                } 
                
            }  
        }); 
			
		//mq type 监听事件
		wType.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (wType.getSelectionIndex() == 0)
				{
					portText.setText("61616");
				}
				else
				{
					portText.setText("9009");
				}
			}
		});


		//mq Subject
		subject = new Label(shell, SWT.RIGHT);
		subject.setText(Messages.getString("MQReaderDialog.Subject.Label"));
		props.setLook(subject);
		sublFields = new FormData();
		sublFields.left = new FormAttachment(0, 0);
		sublFields.right = new FormAttachment(middle, -margin);
		sublFields.top = new FormAttachment(cMessageType, 2 * margin);
		subject.setLayoutData(sublFields);

		subjectText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(subjectText);
		subjectText.addModifyListener(lsMod);
		subFields = new FormData();
		subFields.left = new FormAttachment(middle, 0);
		subFields.top = new FormAttachment(cMessageType, 2 * margin);
		subFields.right = new FormAttachment(100, 0);
		subjectText.setLayoutData(subFields);
		
		
		//subcriberName
		subname = new Label(shell, SWT.RIGHT);
		subname.setText(Messages.getString("MQReaderDialog.subscribername.Label"));
		props.setLook(subname);
		subnameldata = new FormData();
		subnameldata.left = new FormAttachment(0, 0);
		subnameldata.right = new FormAttachment(middle, -margin);
		subnameldata.top = new FormAttachment(subject, 2 * margin);
		subname.setLayoutData(subnameldata);

		subnameText = new Text(shell, SWT.SINGLE | SWT.LEFT | SWT.BORDER);
		props.setLook(subnameText);
		subnameText.addModifyListener(lsMod);
		subnamedata = new FormData();
		subnamedata.left = new FormAttachment(middle, 0);
		subnamedata.top = new FormAttachment(subject, 2 * margin);
		subnamedata.right = new FormAttachment(100, 0);
		subnameText.setLayoutData(subnamedata);
		
		//消息是否确认
		confirm = new Label(shell, SWT.RIGHT);
		confirm.setText(Messages.getString("MQReaderDialog.confirm.label"));
		props.setLook(confirm);
		lconfirmData = new FormData();
		lconfirmData.left = new FormAttachment(0, 0);
		lconfirmData.right = new FormAttachment(middle, -margin);
		// The confirm row sits under the subscriber text, so it and the timeout row below shift
		// along with the subject row.
		lconfirmData.top = new FormAttachment(subnameText,  margin);
		confirm.setLayoutData(lconfirmData);
		
		cconfirm = new CCombo(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		cconfirm.add(Messages.getString("MQReaderDialog.Type.no")); //$NON-NLS-1$ 
		cconfirm.add(Messages.getString("MQReaderDialog.Type.yes"));
		cconfirm.select(0);
		props.setLook(cconfirm);
		cconfirm.addModifyListener(lsMod);
		confirmData = new FormData();
		confirmData.left = new FormAttachment(middle, 0);
		confirmData.top = new FormAttachment(subnameText,  margin);
		confirmData.right = new FormAttachment(100, 0);
		cconfirm.setLayoutData(confirmData);

		// Timeout
		timeout = new Label(shell, SWT.RIGHT);
		timeout.setText(Messages.getString("MQReaderDialog.Timeout.Label"));
		props.setLook(timeout);
		timeoutldata = new FormData();
		timeoutldata.left = new FormAttachment(0, 0);
		timeoutldata.right = new FormAttachment(middle, -margin);
		// Attached under the confirm label, keeping the timeout row last before the buttons.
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
		
		//添加 监听事件
		cMessageType.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (cMessageType.getSelectionIndex() == 0)
				{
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
					
					// Nothing extra is shown below the combo, so the subject row sits 10 pixels
					// under the message-type label.
					sublFields.top = new FormAttachment(messageType, 10);
					subFields.top = new FormAttachment(messageType, 10);
					
					shell.layout();  
				}
				else if(cMessageType.getSelectionIndex() == 1){
					// The file path row is the last visible row for this type, so the subject row
					// goes under it.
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
				}
				else if(cMessageType.getSelectionIndex() == 2){
					// The password row is the last FTP row, so the subject row goes under it and
					// all four FTP rows stay above it.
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

		// Some buttons
		wOK = new Button(shell, SWT.PUSH);
		wOK.setText(Messages.getString("System.Button.OK")); //$NON-NLS-1$
		wGet = new Button(shell, SWT.PUSH);
		wGet.setText(Messages.getString("MQReaderDialog.test")); //$NON-NLS-1$
		wCancel = new Button(shell, SWT.PUSH);
		wCancel.setText(Messages.getString("System.Button.Cancel")); //$NON-NLS-1$

		setButtonPositions(new Button[]
		{ wOK,wGet , wCancel }, margin, null);
		

		// Add listeners
		lsCancel = new Listener()
		{
			public void handleEvent(Event e)
			{
				cancel();
			}
		};
		lsGet = new Listener()
		{
			public void handleEvent(Event e)
			{
				get();
			}
		};
		
		lsOK = new Listener()
		{
			public void handleEvent(Event e)
			{
				ok();
			} 
		};

		wCancel.addListener(SWT.Selection, lsCancel);
		wOK.addListener(SWT.Selection, lsOK);
		wGet.addListener(SWT.Selection, lsGet);

		// Pressing Enter in the step name field acts like OK.
		lsDef = new SelectionAdapter()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				ok();
			}
		};

		wStepname.addSelectionListener(lsDef);
		

		// Detect X or ALT-F4 or something that kills this window...
		shell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				cancel();
			}
		});

		// Set the shell size, based upon previous time...
		setSize();

		// Runs only after every widget exists, since it sets text and visibility on all of them
		// and re-runs the layout.
		getData();
		// Puts back the flag captured before the widgets were filled, so merely opening the dialog
		// does not mark the step as changed.
		input.setChanged(changed);

		shell.open();
		// Blocks here dispatching events until ok() or cancel() disposes the shell; stepname then
		// holds what that method left in it.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return stepname;
	}

	/**
	 * Tests the current settings without saving them: it opens and at once closes an ActiveMQ
	 * connection, then for message type 2 it connects and logs in to the FTP server. Any exception
	 * clears both flags, so a broker failure is also reported as an FTP failure; the FTP flag only
	 * counts when the message type is 2.
	 */
	private void get()
	{
		// Both flags start true; only a thrown exception or a login that returns false makes them
		// false.
		boolean isFtpLink = true;
		boolean isValidLink = true;
		
		String urlString = "";
		int ftpConnPort;

		
		try {   
            urlString = "tcp://" + IPText.getText() + ":" + portText.getText();   
            ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(urlString); 
            // Only proves the broker accepts a connection; no session or destination is created,
            // so the subject and subscriber name are not checked.
            connectionFactory.createConnection().close();
            if(2 == cMessageType.getSelectionIndex()){
            	
            	 FTPClient ftpClient = new FTPClient();  
                 FTPClientConfig config = new FTPClientConfig();  
                 // The server time zone is set to this machine's default zone, and UTF-8 is used
                 // on the control channel so commands such as the user name are sent in that
                 // encoding.
                 config.setServerTimeZoneId(TimeZone.getDefault().getID());  
                 ftpClient.setControlEncoding("UTF-8");  
                 ftpClient.configure(config);  
                 int reply; 
                 // An empty port becomes 0, and any value not above 0 uses the connect overload
                 // with the default FTP port; for example "2121" connects to port 2121, "" to the
                 // default. Non-numeric text throws NumberFormatException, which the generic catch
                 // counts as failure.
                 ftpConnPort =  "".equals(ftpPortText.getText())?0:Integer.parseInt(ftpPortText.getText());

                 if (ftpConnPort > 0) {
                	 ftpClient.connect(ftpIPText.getText(), ftpConnPort);  
                 } else {  
                	 ftpClient.connect(ftpIPText.getText());  
                 }  

                 reply = ftpClient.getReplyCode();
                 if (!FTPReply.isPositiveCompletion(reply)) {
                     ftpClient.disconnect();
                 }
                 
                 // login() returns false for rejected credentials instead of throwing, which is
                 // how isFtpLink becomes false; the finally block disconnects whether login
                 // succeeds, fails or throws.
                 try {
                	 isFtpLink = ftpClient.login(ftpUsernameText.getText(), ftpPasswordText.getText()); 
                	 ftpClient.enterLocalPassiveMode();
                	 ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                 } finally {
                	 ftpClient.disconnect();  
                 }
            	
                
            }

        } catch (JMSException e) {
        	// JMSException comes from the broker connection; any other exception, such as FTP I/O
        	// errors or port parsing, lands in the next block with the same effect.
        	isValidLink = false;

        	isFtpLink = false;
            
            e.printStackTrace();

        }catch (Exception e) {
        	isValidLink = false;

        	isFtpLink = false;
            
            e.printStackTrace();

        }  
		
		
		// Both outcomes use an information icon and the same title key; only the message key
		// differs. Example: type 0 with a reachable broker shows messageQeue.OK, while type 2 with
		// a reachable broker but a wrong password shows messageQeue.error.
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK); 
		
		if(isValidLink){
			if(2 == cMessageType.getSelectionIndex()){
				if(isFtpLink){
					box.setText(Messages.getString("messageQeue.Connected"));
					box.setMessage(Messages.getString("messageQeue.OK"));
					box.open();
				}
				else{
					box.setText(Messages.getString("messageQeue.Connected"));
					box.setMessage(Messages.getString("messageQeue.error"));
					box.open();
				}
				
			}else{
				box.setText(Messages.getString("messageQeue.Connected"));
				box.setMessage(Messages.getString("messageQeue.OK"));
				box.open();
			}
		}else{
			box.setText(Messages.getString("messageQeue.Connected"));
			box.setMessage(Messages.getString("messageQeue.error"));
			box.open();
		}
	}

	

	/**
	 * Copies the meta into the widgets, skipping null strings so those fields keep their current
	 * text, then applies the visibility and subject placement that matches the stored message
	 * type.
	 */
	public void getData()
	{
		if (input.getIP()!=null ){ 
			IPText.setText(input.getIP());
		}

		if (input.getPort()!=null ){ 
			portText.setText(input.getPort());
		}
		
		if (input.getFtpIP()!=null ){ 
			ftpIPText.setText(input.getFtpIP());
		}
		
		if (input.getFtpPort()!=null ){ 
			ftpPortText.setText(input.getFtpPort());
		}
		
		if (input.getFtpUsername()!=null ){ 
			ftpUsernameText.setText(input.getFtpUsername());
		}
		
		if (input.getFtpPassword()!=null ){ 
			ftpPasswordText.setText(input.getFtpPassword());
		}
		
		if (input.getSubject()!=null){ 
			subjectText.setText(input.getSubject()); 
		}

		if (input.getSubcriberName()!=null){ 
			subnameText.setText(input.getSubcriberName());
		}
		// The timeout is always written, converted with Integer.toString, so a stored 30 appears
		// as "30".
		timeoutText.setText(Integer.toString(input.getTimeout()));
		
		// Stored values are used directly as combo indexes, so the order of the add() calls in
		// open() must match the saved values.
		wType.select(input.getMqType());
		cconfirm.select(input.getConfirm());
		// Selecting by code does not fire the selection listener, so the visibility logic for the
		// stored type is repeated below.
		cMessageType.select(input.getMessageType());
		
		
		if (input.getFilePath()!=null){ 
			fileName.setText(input.getFilePath());
		}
		
		// A stored message type outside 0 to 2 matches no branch, leaving every file and FTP row
		// visible and the subject row at its first anchor.
		if(input.getMessageType() == 0){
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
		}else if(input.getMessageType() == 1){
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
		}else if(input.getMessageType() == 2){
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

	/**
	 * A null step name tells the caller nothing was accepted, and the changed flag returns to its
	 * value from before the dialog opened, dropping marks made by edits.
	 */
	private void cancel()
	{
		stepname = null;
		input.setChanged(changed);
		dispose();
	}

	/**
	 * The timeout is parsed before anything is written, so a bad value leaves the meta untouched;
	 * otherwise every field is copied, including file and FTP values that the chosen message type
	 * hides.
	 */
	private void ok()
	{
		// An empty step name, or a timeout that is no number, makes OK do nothing, and the dialog
		// stays open.
		if (Const.isEmpty(wStepname.getText()))
			return;
		int timeoutValue;
		try {
			// Surrounding spaces also fail to parse, so " 30" stops the save just like "30s"; "30"
			// gives 30.
			timeoutValue = Integer.parseInt(timeoutText.getText());
		} catch (NumberFormatException e) {
			return;
		}

		stepname = wStepname.getText();
		input.setIP(IPText.getText());
		input.setSubject(subjectText.getText());
		input.setPort(portText.getText());
		input.setFtpIP(ftpIPText.getText());
		input.setFtpPort(ftpPortText.getText());
		input.setFtpUsername(ftpUsernameText.getText());
		input.setFtpPassword(ftpPasswordText.getText());
		// Combo indexes, not labels, are stored, so the saved values depend on the order of the
		// add() calls in open().
		input.setMqType(wType.getSelectionIndex());
		input.setSubcriberName(subnameText.getText());
		input.setConfirm(cconfirm.getSelectionIndex());
		input.setTimeout(timeoutValue);
		input.setMessageType(cMessageType.getSelectionIndex());
		input.setFilePath(fileName.getText());
		
		// Disposing the shell ends the event loop in open(), which then returns the new step name.
		dispose();
	}

	
}
