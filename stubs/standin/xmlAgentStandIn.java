// Stand-in for the XML agent (xmlagents.exe), the maker's other program, which can't be had:
// it serves the factory and the XMLGenerate instances that XMLGenConnectionQueue calls, fetches
// an artifact's XML by URL and fills the work file with it. Not the real agent.
package standin;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.services.factoryHelper;
import com.bravoria.services.scriptIO;
import com.bravoria.soda.fileSystemService;
import com.bravoria.soda.xml.XMLGeneratePOA;
import com.bravoria.utilities.stringUtilities;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class xmlAgentStandIn extends XMLGeneratePOA
{
	//The parts of the artifact name between its tree name and its own last part, top down.
	public String getAncestors(String artifact,nv_type[] userFields){
		String[] parts = artifact.split(":");
		StringBuffer ancestors = new StringBuffer();
		for(int scan0 = 2;scan0 < parts.length - 1;scan0++){
			ancestors.append(scan0 > 2 ? ":" : "").append(parts[scan0]);
		}
		return ancestors.toString();
	}

	//Answers 1 on a read timeout, else 0; a failure is written to the work file's ERR.htm.
	public int generateFromLinkWithAParameterFile(){
		Hashtable<String,String> parameters = new Hashtable<String,String>();
		for(nv_type parameter : new scriptIO().readScript("ParameterFile.txt","../")){
			parameters.put(parameter.name,parameter.value);
		}
		String fileName = parameters.get("FILE_NAME");
		String error;
		try{
			URLConnection link = new URL(parameters.get("SERVER_URL") + "/" + parameters.get("ARTIFACT_LOCATOR").replace(':','/') + ".xml").openConnection();
			link.setConnectTimeout(3000);
			link.setReadTimeout(3000);
			int code = link instanceof HttpURLConnection ? ((HttpURLConnection)link).getResponseCode() : 200;
			if(code == 401){error = "loginRequired";}
			else if(code == 403){error = "accessDenied";}
			else{
				Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(link.getInputStream());
				NodeList elements = xml.getElementsByTagName("*");
				nv_type[] values = new nv_type[elements.getLength()];
				for(int scan0 = 0;scan0 < values.length;scan0++){
					values[scan0] = new nv_type(elements.item(scan0).getNodeName(),elements.item(scan0).getTextContent());
				}
				fileSystemService.writeFile(stringUtilities.fillTemplate(fileSystemService.getFile(fileName),values,"<!--~!",">"),fileName);
				NodeList title = xml.getElementsByTagName("title");
				fileSystemService.writeFile(title.getLength() > 0 ? title.item(0).getTextContent() : "","../Output.txt");
				return 0;
			}
		}
		catch(SocketTimeoutException e){return 1;}
		catch(Exception e){error = e.getMessage();}
		fileSystemService.writeFile("error:" + error,fileName.substring(0,fileName.length() - 4) + "ERR.htm");
		return 0;
	}

	//The factory that _factoryStub calls: newInstance, locate (nil for a name it doesn't hold) and remove.
	static class factoryServant extends Servant implements InvokeHandler
	{
		private final POA poa;
		private final Hashtable<String,org.omg.CORBA.Object> instances = new Hashtable<String,org.omg.CORBA.Object>();
		factoryServant(POA poa){this.poa = poa;}

		public String[] _all_interfaces(POA poa,byte[] objectId){return new String[]{factoryHelper.id()};}

		public OutputStream _invoke(String method,InputStream in,ResponseHandler rh){
			String name = in.read_string();
			OutputStream out = rh.createReply();
			try{
				if(method.equals("newInstance")){instances.put(name,poa.servant_to_reference(new xmlAgentStandIn()));}
				else if(method.equals("locate")){out.write_Object(instances.get(name));}
				else if(method.equals("remove")){instances.remove(name);}
				else{throw new BAD_OPERATION(method);}
			}
			catch(org.omg.CORBA.UserException e){throw new org.omg.CORBA.UNKNOWN(e.toString());}
			return out;
		}
	}

	//Arguments as the server passes them: dir <folder> file <name> pjc.
	public static void main(String[] args) throws Exception{
		ORB orb = ORB.init(new String[0],null);
		POA poa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		poa.the_POAManager().activate();
		String dir = ".",file = "ior.dat";
		for(int scan0 = 0;scan0 + 1 < args.length;scan0 += 2){
			if(args[scan0].equals("dir")){dir = args[scan0 + 1];}
			else if(args[scan0].equals("file")){file = args[scan0 + 1];}
		}
		//Written under another name, then renamed: the server reads the file as soon as it exists.
		File temp = new File(dir,file + ".tmp");
		fileSystemService.writeFile(orb.object_to_string(poa.servant_to_reference(new factoryServant(poa))),temp.getPath());
		temp.renameTo(new File(dir,file));
		//Ends with the server that started it: its standard input closes then.
		while(System.in.read() >= 0){}
		System.exit(0);
	}
}
