// Stand-in for the portal server, the maker's other program, which can't be had: it registers
// itself as ("PortalServer","") in the naming service, answers its template set, keeps the XML
// server that binds to it, and sends that server one request at a time as the portal would for a
// browser. Not the real portal.
package standin;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.dataTypes.xmlResponse;
import com.bravoria.portal.portalServerHelper;
import com.bravoria.portal.portalServerPOA;
import com.bravoria.soda.XMLsoda2java;
import com.bravoria.soda.XMLsoda2javaHelper;
import com.bravoria.soda.fileSystemService;

import java.io.File;
import java.util.Arrays;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class portalStandIn extends portalServerPOA
{
	private final String[] templates;
	private final String keepFile;
	public XMLsoda2java instance;

	private portalStandIn(String[] templates,String keepFile){
		this.templates = templates;
		this.keepFile = keepFile;
	}

	public String[] getTemplate(){return templates;}

	//Keeps the instance, and its reference in keepFile for the request commands.
	public void rebindXMLInstance(String name,XMLsoda2java instance,String description){
		this.instance = instance;
		fileSystemService.writeFile(_orb().object_to_string(instance),keepFile);
	}

	//Serves the portal at the naming service's location (host:port), with the files of
	//templateFolder, in the order of their names, as its template set: the first is the timeout page.
	public static portalStandIn start(String location,String templateFolder,String keepFile) throws Exception{
		ORB orb = ORB.init(new String[0],null);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		String[] names = new File(templateFolder).list();
		Arrays.sort(names);
		String[] templates = new String[names.length];
		for(int scan0 = 0;scan0 < names.length;scan0++){
			templates[scan0] = fileSystemService.getFile(new File(templateFolder,names[scan0]).getPath());
		}
		portalStandIn portal = new portalStandIn(templates,keepFile);
		NamingContextHelper.narrow(orb.string_to_object("corbaloc::" + location + "/NameService"))
			.rebind(new NameComponent[]{new NameComponent("PortalServer","")},portalServerHelper.narrow(poa.servant_to_reference(portal)));
		return portal;
	}

	private static nv_type[] fields(String[] args,int from){
		nv_type[] fields = new nv_type[Math.max(0,args.length - from)];
		for(int scan0 = 0;scan0 < fields.length;scan0++){
			String field = args[from + scan0];
			fields[scan0] = new nv_type(field.substring(0,field.indexOf("=")),field.substring(field.indexOf("=") + 1));
		}
		return fields;
	}

	//keepFile serve <host:port> <templateFolder>
	//keepFile generate <request> <artifactID> <true|false: timeout check> [name=value ...]
	//keepFile files <artifactID> <folder>
	//keepFile ancestors <artifact> [name=value ...]
	//keepFile exists <artifact>
	public static void main(String[] args) throws Exception{
		if(args[1].equals("serve")){
			start(args[2],args[3],args[0]);
			System.out.println("Portal ready.");
			Thread.currentThread().join();
		}
		ORB orb = ORB.init(new String[0],null);
		XMLsoda2java xml = XMLsoda2javaHelper.narrow(orb.string_to_object(fileSystemService.getFile(args[0])));
		if(args[1].equals("generate")){
			for(String part : xml.Generate_parametersOnly(args[2],args[3],fields(args,5),Boolean.parseBoolean(args[4]))){
				System.out.println(part);
			}
		}
		else if(args[1].equals("files")){
			while(xml.hasMoreFiles(args[2])){
				xmlResponse file = xml.getNextFile(args[2]);
				fileSystemService.writeBinFile(args[3],file.name,file.file);
				System.out.println(file.name + " (" + file.file.length + " bytes)");
			}
			xml.cleanUp(args[2]);
		}
		else if(args[1].equals("ancestors")){System.out.println(xml.getAncestors(args[2],fields(args,3)));}
		else if(args[1].equals("exists")){System.out.println(xml.artifact_exists(args[2]));}
		orb.destroy();
	}
}
