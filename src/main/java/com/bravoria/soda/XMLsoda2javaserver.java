/*
 * Starts the XML conversion server. It reads options from the command line and optionally from an
 * ini file, initialises the ORB, finds the portal server through the naming service, then creates
 * the implementation object and registers it with the portal. The static fields carry state
 * between these steps, so getCommandLineValues must run before ORB.init and locatePortal, and
 * locatePortal must succeed before bindToPortal and getTemplate use myPortal. A failure to locate
 * or to bind ends the process with exit status 1.
 */
package com.bravoria.soda;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.portal.portalServer;
import com.bravoria.portal.portalServerHelper;
import com.bravoria.services.initiatorServiceUser;
import com.bravoria.services.namingandDirectoryServiceUser;
import com.bravoria.services.scriptIO;
import com.bravoria.utilities.wait;

import java.io.File;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class XMLsoda2javaserver{
	private final static String BIND = "Failure binding to server";
	private final static String LOCATE = "Failure locating server";
	private static String portalServerID = "PortalServer";
	private static String treeServerID = "PortalServertree";
	/**
	 * Default only; main replaces it with the local host name, which is the name the instance is
	 * bound under.
	 */
	private static String computerName = "SERVER1";
	private static String serverDescription = "";
	private static String nameServerName = "NameService";
	/**
	 * Queue size handed to the implementation's XML generator connection queue.
	 */
	private static int que = 5;
	
	public static String iorpath = "./ior.dat";
	private static String templateDir = "";
	private static String workDir = "";
	private static String location;
	private static String port = "";
	private static String path;
	/**
	 * argList has numberOfElementsPassedIn * 2 slots, one name and one value, so two slots here.
	 */
	private static int numberOfElementsPassedIn = 1;
	private static String[] argList;
	private static boolean getFromIni = false;
	private static String iniDirectory = "";
	private static String iniFile = "xmlserver.ini";
	private static portalServer myPortal;
	private static XMLsoda2javaImpl myImpl;
	public static ORB orb;
	
	public static void main(String args[]){
		try{
			computerName = InetAddress.getLocalHost().getHostName();
			getCommandLineValues(args);
			orb = ORB.init(argList,null);
			locatePortal(0);
			myImpl = new XMLsoda2javaImpl(templateDir,workDir,que,iorpath,orb);
			bindToPortal();
			//Set the template set...
			myImpl.setTemplateSet(myPortal.getTemplate());
			System.out.println("Ready for service...");
			wait.wait(0);
		}
		catch(Exception e){e.printStackTrace(System.out);}
	}
	
	/**
	 * Recursive retry: each failed lookup, or a result without "IOR", waits 3000 and calls again
	 * with attempt + 1, so lookups 0 through 30 are tried before the next call prints LOCATE and
	 * exits.
	 */
	private static void locatePortal(int attempt)throws CannotProceed, NotFound, InvalidName{
		if(attempt > 30){
			wait.wait(3000);
			System.out.println(LOCATE);
			System.exit(1);
		}
		try{
			namingandDirectoryServiceUser myLocate = new namingandDirectoryServiceUser(location);
			String portal = myLocate.locate(portalServerID,"");
			if(portal.indexOf("IOR") == -1){
				//keep trying and track the number of attempts.
				wait.wait(3000);
				locatePortal(attempt + 1);
			}
			else{
				myPortal = portalServerHelper.narrow(orb.string_to_object(portal));
			}
		}
		catch(Exception e){wait.wait(3000);locatePortal(attempt + 1);}
	}
	
	//Construct the objects and connect them back to the Portal Server...
	//Abort with a wait if cannot bind.
	private static void bindToPortal(){
		try{
			// On any failure the queue is told to retreat and the process exits.
			myPortal.rebindXMLInstance(computerName,myImpl,serverDescription);
		}
		catch(Exception e){
			wait.wait(5000);
			System.out.println(BIND);
			myImpl.retreat();
			System.exit(1);
		}
	}
	
	/**
	 * Flags come in name/value pairs: -Dir sets the ini directory to the given path plus a bin
	 * subdirectory, -Ini names the ini file and turns on ini reading, and any other argument skips
	 * two entries.
	 */
	private static void getCommandLineValues(String[] args){
		int count = 0;
		int param = args.length;
		int scan0 = 0;
		argList = new String[numberOfElementsPassedIn * 2];
		while(count < param){
			if(args[count].equalsIgnoreCase("-Dir")){iniDirectory = args[count + 1] +File.separator + "bin";count += 2;}
			else if(args[count].equalsIgnoreCase("-Ini")){iniFile = args[count + 1];getFromIni = true;count += 2;}
			else{count +=2;}
		}
		if(getFromIni){
			scan0 = readIni();
		}
		// Unfilled slots are set to empty strings so ORB.init gets no nulls; without -Ini, scan0
		// stays 0 and argList becomes two empty strings.
		if(scan0 < argList.length){
			for(int scan1=scan0;scan1 < argList.length;scan1++){
				argList[scan1] = "";
			}
		}
	}
	
	private static int readIni(){
		nv_type[] xmlScript;
		int scan = 0;
		int pnt = 0;
		scriptIO fileIO = new scriptIO();
		String iniPath = iniDirectory + File.separator;
		xmlScript = fileIO.readScript(iniFile,iniPath);
		argList = new String[numberOfElementsPassedIn * 2];
		// Only the first location entry is used; it goes into argList as name and value for
		// ORB.init and is kept for the service lookups.
		while(scan < xmlScript.length){
			xmlScript[scan].name = xmlScript[scan].name.trim();
			xmlScript[scan].value = xmlScript[scan].value.trim();
			if(xmlScript[scan].name.equalsIgnoreCase("location")){
				argList[pnt] = xmlScript[scan].name;
				pnt++;
				argList[pnt] = xmlScript[scan].value;
				pnt++;
				location = xmlScript[scan].value;
				break;
			}
			scan ++;
		}
		for(scan = 0;scan < xmlScript.length;scan++){
			xmlScript[scan].name = xmlScript[scan].name.trim();
			xmlScript[scan].value = xmlScript[scan].value.trim();
			if(xmlScript[scan].name.equalsIgnoreCase("templateDir")){
				templateDir = xmlScript[scan].value;
			}
			else if(xmlScript[scan].name.equalsIgnoreCase("workDir")){
				workDir = xmlScript[scan].value;
			}
		}
		// 2 if a location entry was found, otherwise 0.
		return pnt;
	}
	
	private static nv_type[] getValues(){
		try{
			initiatorServiceUser myLocate = new initiatorServiceUser(location);
			String values = myLocate.locate(computerName,"xmlServer");
			// The reply holds pairs separated by ¤, each split at its first "="; for example
			// "a=1¤b=2" gives (a,1) and (b,2). A pair without "=" throws, and null is returned.
			StringTokenizer pairs = new StringTokenizer(values,"¤");
			int paramCount = pairs.countTokens();
			nv_type results[] = new nv_type[paramCount];
			for(int scan0=0;scan0<paramCount;scan0++){
				String pair = pairs.nextToken();
				int sep = pair.indexOf("=");
				results[scan0] = new nv_type(pair.substring(0,sep),pair.substring(sep + 1,pair.length()));
			}
			return results;
		}
		catch(Exception e){System.out.println("Initiator failed");return null;}
	}
}
