package com.bravoria.soda;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The file operations of the server: text and binary files, read, written and removed by name.
 */
public class fileSystemService
{
	public static String fileSeperator = File.separator;

	/**
	 * Reads a text file; for a file that cannot be read, its name followed by ":notfound".
	 */
	public static String getFile(String name){
		try{return new String(Files.readAllBytes(new File(name).toPath()),StandardCharsets.UTF_8);}
		catch(Exception e){return name + ":notfound";}
	}

	public static boolean fileExists(String name){
		return new File(name).exists();
	}

	public static void writeFile(String data,String name){
		try{Files.write(new File(name).toPath(),data.getBytes(StandardCharsets.UTF_8));}
		catch(Exception e){System.out.println(e);}
	}

	//Removes a file or an emptied folder.
	public static void deleteFile(String name){
		new File(name).delete();
	}

	public static long fileLength(String name){
		return new File(name).length();
	}

	public static byte[] openBinFile(String name){
		try{return Files.readAllBytes(new File(name).toPath());}
		catch(Exception e){System.out.println(e);return new byte[0];}
	}

	//Makes the folders above path.
	public static void ensurePath(String path){
		new File(path).getParentFile().mkdirs();
	}

	public static void writeBinFile(String folder,String name,byte[] data){
		try{Files.write(new File(folder,name).toPath(),data);}
		catch(Exception e){System.out.println(e);}
	}
}
