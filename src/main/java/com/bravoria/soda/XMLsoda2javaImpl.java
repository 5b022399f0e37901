package com.bravoria.soda;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.dataTypes.xmlResponse;
import com.bravoria.soda.corba.XMLGenConnectionQueue;
import com.bravoria.utilities.stringUtilities;

import java.io.File;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

/*************************************************************************************************
This is the core of the XML soda conversion server.
The process is as follows:
1) A template file is chosen by method [locateTemplate].
	a) if the template exists directly in the template directory, in the cluster directory,
	in the granular directory derived from the artifact name, or is named after the second
	part of the artifact name, then that path is used.
	b) if not then the system traces the ancestor(s) of the given artifactID and tries those successively.
		If none of them is found the path under the artifact's directory is returned anyway.
2) Once the template file is chosen it is copied to a work file named after the artifact ID
	passed in, together with any files in the template's associated "_files" directory.
3) XML is retrieved and inserted into the work file by the XML generator queue [use].
4) The work file is read back and returned together with the title, or an error or
	timeout page is built instead.

The request is formatted as follows
templatename`artifactname`...`url
optionally followed by ¤¤ and extra data which is passed back unchanged.
**************************************************************************************************/
public class XMLsoda2javaImpl extends _XMLsoda2javaImplBase
{
	private String templateDirectory;
	private String workDirectory;
	private int queSize;
	private static boolean debug = true;
	private static XMLGenConnectionQueue myXML = null;
	//Keeps track of the file lists.
	private Hashtable<String,fileElement> myFileList;
	private String[] templateSet;
	
	public XMLsoda2javaImpl(String templateDirectory,String workDirectory, int queSize, String locatorPath, ORB orb){
		super();
		this.queSize = queSize;
			try{
				if(myXML == null){
					myXML = new XMLGenConnectionQueue(this.queSize, locatorPath, orb);
				}
			}
			catch(Exception e){System.out.println(e);}
			catch(Error er){System.out.println(er);er.printStackTrace(System.out);}
		myFileList = new Hashtable<String,fileElement>();
		this.templateDirectory = templateDirectory + fileSystemService.fileSeperator;
		this.workDirectory = workDirectory;
	}

	public void setTemplateSet(String templateSet[]){
		this.templateSet = templateSet;
	}
	public void finalize(){
		try{myXML.cleanAll();}
		catch(Exception e){System.out.println(e);}
		catch(Error er){System.out.println(er);er.printStackTrace(System.out);}
	}
	
	//Not implemented; always returns null.
	public String[] Generate_file(String template,String fileName,String instance,nv_type[] userValues){return null;}

	public String[] Generate_parametersOnly(String request,String fullartifactIDRaw,nv_type userFields[],boolean xmltimeoutcheck){
		String extraData = "";
		int extraDataStart = request.indexOf("¤¤");
		if(extraDataStart > 0){extraData = request.substring(extraDataStart + 2,request.length());request = request.substring(0,extraDataStart);}
		int tempIDNameSep = request.indexOf("`");
		String templateName = request.substring(0,tempIDNameSep);
		String artifactName = request.substring(tempIDNameSep + 1,request.indexOf("`",tempIDNameSep + 1));
		if(artifactName.trim().equals("*")){
			artifactName = templateName.replace('\\','/').replace('/',':') + ":*";
		}
		String url = request.substring(request.lastIndexOf("`") + 1,request.length());
		if(url.indexOf("/manager") < 0){url = url + "/manager";}

		String fullTemplateName = locateTemplate(request,userFields);

		String artifactKey = getWorkFileLocation(fullartifactIDRaw);
		String workBase = this.workDirectory + fileSystemService.fileSeperator;
		if(!isWithin(this.templateDirectory,fullTemplateName) || !isWithin(workBase,artifactKey) || !isWithin(workBase,workBase + fullartifactIDRaw + "_files")){
			return new String[]{fileSystemService.getFile("../errabort.htm"),"back"};
		}
		String templateText = fileSystemService.getFile(fullTemplateName);
		StringHolder title = new StringHolder("");
		String[] rtn;
		
		if(templateText.indexOf("notfound") >= 0){
			return handleErrors(templateText,null,extraData,"","","",xmltimeoutcheck);
		}

		//For this to work there must be existing data or otherwise the function must be aborted.
		if(xmltimeoutcheck){
			if(!fileSystemService.fileExists(artifactKey)){System.out.println("Performing time out check but work file does not exist...");return new String[]{fileSystemService.getFile("../errabort.htm"),"back"};}
		}
		else{
			fileSystemService.writeFile(templateText,artifactKey);
			getAssociatedFiles(fullTemplateName,fullartifactIDRaw);
		}

		int status = 0;
		try{
			status = myXML.use(artifactKey,artifactName,url,templateName,userFields,title);
		}
		catch(Exception e){System.out.println(e);status = -1;}
		catch(Error er){System.out.println(er);er.printStackTrace(System.out);status = -1;}
		String data = "";
		if(status != 1){
			data = fileSystemService.getFile(artifactKey);
			fileSystemService.deleteFile(artifactKey);
		}
		String error = "";
		if(status == 1){
			error = "error:timeout";
		}
		else if(status == -1){
			error = "error:generation";
		}
		else{
			error = getMessages(artifactKey);
		}
		if(error.length() > 0){
			rtn = handleErrors(error,data,extraData,url,templateName,artifactName,xmltimeoutcheck);
		}
		else{
			data = replaceDangerous(data);
			rtn = new String[]{data,title.value};
		}
		return rtn;
	}

	private static boolean isWithin(String baseDirectory,String path){
		try{
			String base = new File(baseDirectory).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch(java.io.IOException e){
			return false;
		}
	}

	private String replaceDangerous(String data){
		data = data.replace('“','"').replace('”','"').replace('’','\'').replace('‘','\'').replace('–','-');
		return data;
	}
	
	private String[] handleErrors(String error,String data,String extraData,String url,String template,String artifactID,boolean xmltimeoutcheck){
		String[] rtn = new String[3];

		if(error.endsWith(":notfound")){
			rtn[0] = "templatenotfound:" + error.substring(0,error.indexOf(":"));
			rtn[1] = "error";
		}
		else if((error.indexOf("accessDenied") > 0) || (error.indexOf("loginRequired") > 0)){
			rtn[0] = error + (xmltimeoutcheck?"`timeoutcheck":"");
			rtn[1] = "error";
		}
		else if(error.indexOf("timeout") > 0){
			nv_type[] timeoutFields = new nv_type[2];
			timeoutFields[0] = new nv_type("url",url);
			timeoutFields[1] = new nv_type("request","templateID=" + template + "&artifactID=" + URLEncoder.encode(artifactID) + "&xmltimeoutcheck=1");
			rtn[0] = stringUtilities.fillTemplate(templateSet[0],timeoutFields,"<!--~!",">");
			rtn[1] = "timeout";
		}
		else{
			if(data == null){
				rtn[0] = error;
			}
			else{
				rtn[0] = data;
			}
			rtn[1] = "error";
		}
		rtn[2] = extraData;
		return rtn;
	}
	
	private String getMessages(String fileName){
		//the ".htm" extension is replaced with "ERR.htm".
		StringBuffer msgFileName = new StringBuffer(fileName.substring(0,fileName.length() - 4));
		msgFileName.append("ERR");
		msgFileName.append(".htm");
		if(fileSystemService.fileExists(msgFileName.toString())){
			String msgs = fileSystemService.getFile(msgFileName.toString());
			fileSystemService.deleteFile(msgFileName.toString());
			return msgs;
		}
		else{
			return "";
		}
	}

	private String locateTemplate(String request,nv_type userFields[]){
		StringTokenizer splitter = new StringTokenizer(request,"`");
		String templateName = splitter.nextToken() + ".htm";
		String artifactName = splitter.nextToken();

		// if the artifact name starts with a file path or a URL dev
		// then this section corrects that value so that accurate comparisons
		// can be made.
		int pos = artifactName.indexOf(":\\");
		if(pos == -1){
			pos = artifactName.indexOf("://");
		}
		if(pos != -1){artifactName = artifactName.substring(0,pos - 1);}

		//now we have either a virt name, an NT name or just a straight file path.
		if(artifactName.trim().equals("*")){
			artifactName = templateName.replace('\\','/').replace('/',':') + ":*";
		}
		
		//Need to drop the data name from it to get the first tree name...
		//e:database:tables:Cars:make - Parse into the second component.
		//A name with one colon, such as that of a template in the template folder itself, is all tree name.
		int treeEnd = artifactName.indexOf(":",artifactName.indexOf(":") + 1);
		String treeName = treeEnd < 0 ? artifactName : artifactName.substring(0,treeEnd);
		
		String part0 = treeName.substring(0,treeName.indexOf(":"));
		String part1 = treeName.substring(treeName.indexOf(":") + 1,treeName.length());
		String artifactFileBased = treeName.replace(':','/');
		StringBuffer cannonicalPath = new StringBuffer();
		cannonicalPath.append(this.templateDirectory);
		cannonicalPath.append(artifactFileBased);
		cannonicalPath.append(File.separator);
		//First check if just the file by itself.
		String rtn = this.templateDirectory + templateName;
		if(fileSystemService.fileExists(rtn)){
			return rtn;
		}
		
		//Now check if a cannonical cluster template.
		rtn = this.templateDirectory + part0 + '/' + templateName;
		if(fileSystemService.fileExists(rtn)){
			return rtn;
		}
		
		//Now check if a cannonical granular template.
		rtn = cannonicalPath.toString() + templateName;
		if(fileSystemService.fileExists(rtn)){
			return rtn;
		}
		//If all of those fail look for a non canonical cluster template.
		rtn = this.templateDirectory + part1 + ".htm";
		if(fileSystemService.fileExists(rtn)){
			return rtn;
		}
		
		String ancestors = "";
		//Ask the agent for the ancestors; if it fails there are none to try.
		try{
			ancestors = myXML.getAncestors(artifactName,userFields);	
		}
		catch(Exception e){System.out.println(e);}
		
		//look throught the ancestors in order - top down.
		int first;
		String cur = "";
		rtn = "";
		while(ancestors.length() > 0){
			first = ancestors.indexOf(":");
			if(first >= 0){
				//next colon...
				cur = ancestors.substring(0,first);
				ancestors = ancestors.substring(first + 1);
			}
			else{
				//last piece of data;
				cur = ancestors;
				ancestors="";
			}
			cur = cur + ".htm";
			rtn = cannonicalPath.toString() + cur;
			if(fileSystemService.fileExists(rtn)){
				return rtn;
			}
		}
		cannonicalPath = new StringBuffer();
		cannonicalPath.append(this.templateDirectory);
		cannonicalPath.append(artifactName.replace(':','/'));
		cannonicalPath.append(File.separator);
		cannonicalPath.append(templateName);
		return cannonicalPath.toString();
	}
		
	private String getWorkFileLocation(String name){
		StringBuffer buffer = new StringBuffer(name.length() * 2);
		buffer.append(this.workDirectory);
		buffer.append(fileSystemService.fileSeperator);
		buffer.append(name);
		buffer.append(".htm");
		return buffer.toString();
	}

	//The file lists are kept in a hashtable so that names are kept track of even when
	//iterating through files for multiple requests.
	public boolean hasMoreFiles(String artifactName){
		return this.hasMoreFiles(artifactName,this.workDirectory);
	}
	
	public boolean hasMoreFiles(String artifactName,String workDirectory){
		StringBuffer workingDirectory = new StringBuffer(artifactName.length() * 2);
		workingDirectory.append(workDirectory);
		workingDirectory.append(fileSystemService.fileSeperator);
		workingDirectory.append(artifactName);
		workingDirectory.append("_files");
		if(!isWithin(workDirectory + fileSystemService.fileSeperator,workingDirectory.toString())){
			return false;
		}
		File currentDirectory = new File(workingDirectory.toString());
		if(currentDirectory.isDirectory()){
			fileElement element = this.myFileList.get(artifactName);
			//If there is no file list, then just retrieve the list of file names.
			if(element == null){
				element = new fileElement(currentDirectory.list());
				this.myFileList.put(artifactName,element);
				return element.hasMoreFiles();
			}
			else{
				return element.hasMoreFiles();
			}
		}
		else{
			return false;
		}
	}

	public boolean artifact_exists(String artifactName){return true;}
	
	public void cleanUp(String key){
		this.cleanUp(key,this.workDirectory);
	}

	public void cleanUp(String key,String workDirectory){
		StringBuffer filesDirectory = new StringBuffer(key.length() * 2);
		filesDirectory.append(workDirectory);
		filesDirectory.append(fileSystemService.fileSeperator);
		filesDirectory.append(key);
		filesDirectory.append("_files");

		//Remove the file list for this key.
		fileElement element = this.myFileList.remove(key);
		if(element != null){
			for(int scan0 = 0;scan0 < element.list.length ;scan0++){
				StringBuffer sub = new StringBuffer(filesDirectory.toString());
				sub.append(fileSystemService.fileSeperator);
				sub.append(element.list[scan0]);
				fileSystemService.deleteFile(sub.toString());
			}
			//Now delete the files directory.
			fileSystemService.deleteFile(filesDirectory.toString());
		}
	}
	
	public xmlResponse getNextFile(String artifactName){
		return this.getNextFile(artifactName,this.workDirectory);
	}

	//Empty files are skipped and the next file in the list is returned instead; an empty last file is returned.
	public xmlResponse getNextFile(String artifactName,String workDirectory){
		StringBuffer name = new StringBuffer(workDirectory);
		fileElement element = this.myFileList.get(artifactName);
		String fileName = element.getNextFileName();
		name.append(File.separator);
		name.append(artifactName);
		name.append("_files");
		name.append(File.separator);
		name.append(fileName);
		if(fileSystemService.fileLength(name.toString()) < 1 && element.hasMoreFiles()){
			return getNextFile(artifactName,workDirectory);
		}
		byte[] binFile = fileSystemService.openBinFile(name.toString());
		return new xmlResponse(binFile,fileName);
	}
	
	private void getAssociatedFiles(String fullTemplateName,String artifactID){
		String filesDirectory = fullTemplateName.substring(0,fullTemplateName.length() - 4) + "_files";
		File shallIGet = new File(filesDirectory);
		if(shallIGet.isDirectory()){
			boolean directoryMade = false;
			int lastSeperator = fullTemplateName.lastIndexOf(File.separator);
			String templateName = fullTemplateName.substring(lastSeperator + 1,fullTemplateName.length() - 4);
			String sourceDirectory = fullTemplateName.substring(0,lastSeperator);
			StringBuffer destinationDirectory = new StringBuffer(this.workDirectory);
			destinationDirectory.append(File.separator);
			destinationDirectory.append(artifactID);
			destinationDirectory.append("_files");
			destinationDirectory.append(File.separator);
			while(this.hasMoreFiles(templateName,sourceDirectory)){
				if(!directoryMade){
					fileSystemService.ensurePath(destinationDirectory.toString() + "d");
					directoryMade = true;
				}
				xmlResponse myFile = getNextFile(templateName,sourceDirectory);
				fileSystemService.writeBinFile(destinationDirectory.toString(),myFile.name,myFile.file);
			}
			this.myFileList.remove(templateName);
		}
	}

	public String getAncestors(String fullArtifactIDRaw,nv_type[] userFields){
		return myXML.getAncestors(fullArtifactIDRaw,userFields);
	}

	public void retreat(){
		myXML.retreat();
	}

	/*****************************
	Every xml dataset may have associated with it
	a group of files that can be imaged and used.
	These will be stored in a hastable and retrieved
	as needed by the client.
	*****************************/
	class fileElement
	{
		public String[] list;
		public int numberElementsRetrieved = 0;
		public fileElement(String[] list){
			this.list = list;
		}

		public String getNextFileName(){
			return this.list[this.numberElementsRetrieved++];
		}

		public boolean hasMoreFiles(){
			return(this.list.length > this.numberElementsRetrieved);
		}
	}
}
