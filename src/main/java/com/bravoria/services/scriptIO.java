package com.bravoria.services;

import com.bravoria.dataTypes.nv_type;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads script files of name=value lines.
 */
public class scriptIO
{
	/**
	 * The name=value lines of the file in the folder; other lines are skipped.
	 */
	public nv_type[] readScript(String file,String folder){
		List<nv_type> values = new ArrayList<nv_type>();
		try{
			for(String line : Files.readAllLines(new File(folder + file).toPath())){
				int sep = line.indexOf("=");
				if(sep > 0){values.add(new nv_type(line.substring(0,sep),line.substring(sep + 1)));}
			}
		}
		catch(Exception e){System.out.println(e);}
		return values.toArray(new nv_type[0]);
	}
}
