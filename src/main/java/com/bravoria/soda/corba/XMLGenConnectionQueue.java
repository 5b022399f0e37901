package com.bravoria.soda.corba;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.services.factory;
import com.bravoria.services.factoryHelper;
import com.bravoria.soda.fileSystemService;
import com.bravoria.soda.xml.XMLGenerate;
import com.bravoria.soda.xml.XMLGenerateHelper;

import java.io.File;
import java.io.IOException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.UNKNOWN;

/**
*  This class is a layer that handles all of the XMLGenerate clients.  It starts the
*  XML agent process, creates the clients at startup and provides a mechanism to renew
*  the clients if the agent crashes.
*/
public class XMLGenConnectionQueue 
{
	/**
	 * Static, so every queue instance shares one agent process, one factory and one connection
	 * array.
	 */
	private static Process myProc = null;
	private static final String 
		ANCESTORCOMMERROR = "Lost communication with XML Agent during getAncestor Request",
		USECOMMERROR = "Lost communication with XML Agent during generation Request",
		CONNECTCOMMERROR = "Unable to connect with XML Agent",
		STARTCOMMERROR = "Could not contact XMLAgent";
	private static boolean stable = true;
	private static XMLGenerate[] internalStack;
	private int stackSize, nextElement = 0, stackCount = 0, unique = 0;
	private Object stackCountObj = new Object(), createProcObj = new Object(), XMLObj = new Object();
	private static factory myFactory;
	private boolean initialized = false;
	private static String ior = "", iorpath;
    private static ORB orb;
	private static boolean rebuilt = false;
	private sync syncer;
	/*
	 * Constructor
	 */
	public XMLGenConnectionQueue(int startingStack, String iorFile, ORB anOrb) {
		// The pool always holds two connections; startingStack is not read.
		stackSize = 2;
		iorpath = iorFile;
		orb = anOrb;
		if (myProc==null)
			createProc(true);
		try {	Thread.sleep(2000); }
		catch (Exception e) {}
		internalStack = new XMLGenerate[stackSize];
		startStack();
		syncer = new sync(this);
		syncer.setDaemon(true);
		syncer.start();
	}
	/*
	 * Starts the XML agent process and, if asked, connects to it
	 * through the ior file it writes
	 */
	private static void createProc(boolean launchPing) {
		// Removes any earlier ior file so connect() only reads the one written by the process
		// started here.
		fileSystemService.deleteFile(iorpath);
		String exeName = "./xmlagents.exe";
		String[] exeString = {exeName, "dir", ".", "file", "ior.dat", "pjc"};
		try {	myProc = Runtime.getRuntime().exec(exeString); }
		catch (IOException ioe) {
			// An agent that cannot be started ends the whole JVM, as one that cannot be reached does.
			System.out.println(STARTCOMMERROR);
			System.out.println(ioe.toString());
			System.exit(1);
		}
		if (launchPing)
			connect();
	}
	private static void connect()
	{
		File iortemp = new File(iorpath);
		while (iortemp.exists()==false) {}	//continues until ior file created
		ior = fileSystemService.getFile(iorpath);
		fileSystemService.deleteFile(iorpath);
		// Whitespace around the stored reference is trimmed before string_to_object parses it.
		try {	myFactory = factoryHelper.narrow(orb.string_to_object(ior.trim())); }
		catch (org.omg.CORBA.DATA_CONVERSION dce) {
			System.out.println(CONNECTCOMMERROR);
			System.out.println(dce.toString());
			try	{	myProc.destroy();}
			catch (Exception e) {}
			// An unreadable reference stops the agent and ends the whole JVM.
			System.exit(1);
		}
		catch (org.omg.CORBA.INV_OBJREF invr) {}
	}
	private void startStack() {
		if (!initialized) {
			// Fills the pool once; reconnect clears initialized so the pool is refilled after a
			// restart.
			for (int c=0;c<stackSize;c++)
				addConnection(c);
			initialized = true;
		}
	}
	/*
	 * Manages the queue of connections
	 * Synchronized because multiple threads will be asking for a
	 * connection at once
	 */
	private XMLGenerate get() {
		XMLGenerate toReturn = null;
		synchronized (stackCountObj)	{
			// Round robin over the slots: with two slots, calls return slot 0, 1, 0, 1 and so on.
			toReturn = internalStack[nextElement];
			if (nextElement==(internalStack.length-1))
				nextElement = 0;
			else nextElement++;
		}
		return toReturn;
	}
	/*
	 * Destroys the process and restarts
	 */
	private void reconnect() {
		// Restart order: stop the old agent, start a new one and wait for its factory, then drop
		// the old references and refill.
		myProc.destroy();
		createProc(true);
		try {
			cleanAll();
		}
		catch (Exception r) {}
		catch (Error r){}
		stackCount = 0;
		initialized = false;
		startStack();
	}
	/*
	 * Asks a connection for the ancestors, restarting the agent once
	 * if communication is lost
	 */
	public synchronized String getAncestors(String compName, nv_type[] parmList) 
		{
		String toReturn = "";
		if (!stable)
			return toReturn;
		XMLGenerate connection = get();
		boolean errorNeedsChecking = true;
		// rebuilt is static and shared with use(). A success clears it, so a later failure may
		// restart the agent again; a second failure in a row sets stable to false.
		while (errorNeedsChecking) {
			try {
				boolean finished = false;
				int tries = 0;
				// UNKNOWN repeats the call on the same connection rather than restarting the
				// agent, up to three calls; the third UNKNOWN goes to the caller.
				while (!finished) {
					try {	toReturn = connection.getAncestors(compName, parmList);
							finished = true;	}
					catch (UNKNOWN u) { if (++tries == 3) throw u; }
				}
				errorNeedsChecking = false;
				rebuilt = false;
			}
			catch (COMM_FAILURE c) {
				synchronized (createProcObj) {
					if (!rebuilt) {	// lets only rebuild it once, 
						// make new stack, so rebuilt is a new one
						reconnect();
						connection = get();
						rebuilt = true;
					}
					else {	// already rebuilt once, give up
						errorNeedsChecking = false;
						// Once stable is false, every later getAncestors returns "" and every
						// later use returns 0 at once.
						stable = false;
					}
				}
				System.out.println(ANCESTORCOMMERROR);
			}
			catch (INV_OBJREF invr) { errorNeedsChecking = false; }
		}
		return toReturn;
	}

	public int generateUsingParametersFile(
			String fileName,
			String templateLocation,
			String serverName,
			String xmlFileName,
			nv_type[] parmList,
			StringHolder rc
	) throws COMM_FAILURE {
		XMLGenerate connection = get();
		String parKeys = "";
		String parValues = "";
		String breaker = "";
		// Names and values are joined with commas in the same order; for example, pairs (a,1) and
		// (b,2) give PASSWORD_NAME=a,b and PASSWORD_VALUE=1,2.
		for (int c=0; c<parmList.length; c++) {
			if (c!=0)
			{				breaker = ",";			}
			parKeys = parKeys + breaker + singleLine(parmList[c].name);
			parValues = parValues + breaker + singleLine(parmList[c].value);
		}
		// Write the parameters passed by the client to the parameter file
		String parameters =
			"FILE_NAME="+singleLine(fileName)
				+"\r\nARTIFACT_LOCATOR="+singleLine(templateLocation)
				+"\r\nSERVER_URL="+singleLine(serverName)
				+"\r\nPASSWORD_NAME="+parKeys
				+"\r\nPASSWORD_VALUE="+parValues
				+"\r\nTEMPLATE_ID="+singleLine(xmlFileName);
		// The parameter and output files have fixed paths. use() is synchronized, so calls made
		// through one queue cannot overwrite each other's files.
		fileSystemService.writeFile(parameters, "../ParameterFile.txt");
		int rval = connection.generateFromLinkWithAParameterFile();
		// get return value and return
		rc.value = fileSystemService.getFile("../Output.txt");
		return rval;
	}
	/*
	 * Keeps a parameter value on one line of the parameter file
	 */
	private static String singleLine(String value) {
		// null is returned unchanged, and string concatenation then writes it as "null".
		if (value == null)
			return value;
		StringBuffer sb = new StringBuffer(value.length());
		// CR and LF are dropped so that a value cannot begin a new key line in the parameter file.
		for (int i=0; i<value.length(); i++) {
			char ch = value.charAt(i);
			if (ch != '\r' && ch != '\n')
				sb.append(ch);
		}
		return sb.toString();
	}
	public synchronized int use(
		String fileName,
		String templateLocation,
		String serverName,
		String xmlFileName,
		nv_type[] parmList,
		StringHolder rc
	) throws Exception, java.lang.Error {
		if (!stable)
			return 0;
		get();
		boolean errorNeedsChecking = true;
		int rval=1;
		while (errorNeedsChecking) {
			try {
				rval = generateUsingParametersFile(
					fileName,
					templateLocation,
					serverName,
					xmlFileName,
					parmList,
					rc
				);
				errorNeedsChecking = false;
				rebuilt = false;
			}
			catch (UNKNOWN u) {
				synchronized (createProcObj) {
					if (!rebuilt) {	//lets only rebuild it once
						// make new stack, so rebuilt is a new one
						reconnect();
						get();
						rebuilt = true;
					}
					else {	// already rebuilt once, give up
						errorNeedsChecking = false;
						System.out.println("1 Setting stability: bad");
						stable = false;
					}
				}
				System.out.println(USECOMMERROR);
			}
			catch (COMM_FAILURE c) {
				synchronized (createProcObj) {
					if (!rebuilt) {	//lets only rebuild it once
						// make new stack, so rebuilt is a new one
						reconnect();
						get();
						rebuilt = true;
					}
					else {	// already rebuilt once, give up
						errorNeedsChecking = false;
						System.out.println("2 Setting stability: bad");
						stable = false;
					}
				}
				System.out.println(USECOMMERROR);
			}
			catch (NullPointerException e) {
				synchronized (createProcObj) {
					if (!rebuilt) {	//lets only rebuild it once
						// make new stack, so rebuilt is a new one
						reconnect();
						get();
						rebuilt = true;
					}
					else {	// already rebuilt once, give up
						errorNeedsChecking = false;
						System.out.println("3 Setting stability: bad");
						stable = false;
					}
				}
			}
			catch (INV_OBJREF invr) { errorNeedsChecking = false; }
		}
		return rval;
	}
	private void addConnection(int index) {
		// unique keeps counting across restarts, so each instance gets a new name: XML_name0 and
		// XML_name1 first, then XML_name2 and XML_name3 after one rebuild.
		String xmlName = "XML_name" + unique++;
		try {
			myFactory.newInstance(xmlName);
			internalStack[index] = XMLGenerateHelper.narrow(myFactory.locate(xmlName));
		}
		catch (org.omg.CORBA.INV_OBJREF invr) {}
		catch (Exception h) {
			System.out.println(STARTCOMMERROR);
			try	{	myProc.destroy();}
			catch (Exception e) {}
			System.exit(1);
		}
		catch (java.lang.Error e) {}
	}
	public void cleanAll() throws Exception, java.lang.Error {
		for (int c=0;c<stackSize;c++) {
			internalStack[c] = null;
		}
	}
	public void retreat() {
		myProc.destroy();
	}
	protected void finalize() {
		myProc.destroy();
	}
	/*
	 * Pings the factory every two minutes
	 */
	static class sync extends Thread
	{
		private final XMLGenConnectionQueue p;
		sync (XMLGenConnectionQueue ping) {	p = ping;	}
		public void run()
		{
			while (true)
			{
				// Locates an empty name every 120000 ms (two minutes), for as long as the JVM
				// runs.
				myFactory.locate("");
				try {	Thread.sleep(120000);}
				catch(InterruptedException ec){}
			}
		}
	}
}
