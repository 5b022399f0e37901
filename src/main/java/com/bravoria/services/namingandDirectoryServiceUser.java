package com.bravoria.services;

import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Looks up entries in the CosNaming naming service at a location (host:port).
 */
public class namingandDirectoryServiceUser
{
	private static ORB orb;
	static{
		//A look-up that finds no naming service fails within a second, rather than retrying for a minute.
		Properties timeouts = new Properties();
		timeouts.setProperty("com.sun.corba.ee.transport.ORBTCPConnectTimeouts","100:1000:100");
		orb = ORB.init(new String[0],timeouts);
	}
	private String location;

	public namingandDirectoryServiceUser(String location){
		this.location = location;
	}

	/**
	 * The stringified reference of the entry (id, kind).
	 */
	public String locate(String id,String kind) throws NotFound, CannotProceed, InvalidName{
		org.omg.CORBA.Object root = orb.string_to_object("corbaloc::" + location + "/NameService");
		return orb.object_to_string(NamingContextHelper.narrow(root).resolve(new NameComponent[]{new NameComponent(id,kind)}));
	}
}
