package com.mirozo.ketl.plugins.mqwriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfig;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FTPServer {
	/**
	 * The single listener is registered under this name on the server factory.
	 */
	private static final String ftpServerListenerName="default";
	private FtpServer server;
	
	public void start(){
		try{
			
			// The path is relative to the working directory, and mkdirs does nothing if the
			// directory already exists.
			File ftproot = new File("ftproot");
			ftproot.mkdirs();
			
			FtpServerFactory serverFactory = new FtpServerFactory();
			
			ListenerFactory factory = new ListenerFactory();
			
			ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
			
			connectionConfigFactory.setMaxLogins(100);
			
			ConnectionConfig connectionConfig = connectionConfigFactory.createConnectionConfig();
			
			UserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
			
			UserManager userManager = userManagerFactory.createUserManager();
			
			BaseUser user = new BaseUser();
			user.setName("admin");
			user.setPassword("admin");
			// The absolute path pins the user's home, so a later change of working directory does
			// not move it.
			user.setHomeDirectory(ftproot.getAbsolutePath());
			
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			userManager.save(user);
			
			serverFactory.setConnectionConfig(connectionConfig);
			serverFactory.setUserManager(userManager);
			factory.setServerAddress("127.0.0.1");
			factory.setPort(12345);
			serverFactory.addListener(ftpServerListenerName, factory.createListener());
			server=serverFactory.createServer();
			server.start();
			
			}catch (Exception e) {
				e.printStackTrace();
			}
		  }
	/**
	 * Starts the server when run on its own.
	 */
	public static void main(String args[]){
		FTPServer ftpServer = new FTPServer();
		ftpServer.start();
	}
}
